/*
 * Routes form callback events to a companion class found by naming convention. Message box closes
 * dispatch as CONFIRM keyed by callBackId, and form closes dispatch as CLOSED keyed by actionId.
 * Within one dispatch, every public method whose CallBackAnnotation has the same kind and lists
 * the id is invoked with the plugin and event. The companion is instantiated lazily, at most once.
 */
package kd.imc.sim.common.helper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.EventObject;

import kd.bos.exception.KDException;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.annotation.CallBackAnnotation;
import kd.imc.bdm.common.constant.CallBackEnum;

/**
 * 回调分发：插件 XxxPlugin 的回调写在同包 callback 子包的 XxxCallBack 中，方法以 CallBackAnnotation 标明所处理的确认框或关闭动作标识
 */
public class SimCallBackHelper {

    /** 确认框回调 */
    public static void callBack(AbstractFormPlugin plugin, MessageBoxClosedEvent event) {
        dispatch(plugin, CallBackEnum.CONFIRM, event.getCallBackId(), event);
    }

    /** 界面关闭回调 */
    public static void callBack(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
        dispatch(plugin, CallBackEnum.CLOSED, event.getActionId(), event);
    }

    private static void dispatch(AbstractFormPlugin plugin, CallBackEnum kind, String id, EventObject event) {
        Class<?> pluginClass = plugin.getClass();
        // Only a trailing "Plugin" is replaced; for example, a.b.InvoicePlugin resolves to
        // a.b.callback.InvoiceCallBack.
        String name = pluginClass.getPackage().getName() + ".callback." + pluginClass.getSimpleName().replaceAll("Plugin$", "CallBack");
        Class<?> callBackClass;
        try {
            callBackClass = Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A plugin without a companion class ignores the event silently.
            return;
        }
        try {
            Object callBack = null;
            // getMethods returns public methods, inherited ones included, in no guaranteed order,
            // so several matching handlers run in unspecified order.
            for (Method method : callBackClass.getMethods()) {
                CallBackAnnotation annotation = method.getAnnotation(CallBackAnnotation.class);
                if (annotation != null && annotation.callback() == kind && Arrays.asList(annotation.value()).contains(id)) {
                    // Created only when a method matches, which requires an accessible no-arg
                    // constructor.
                    callBack = callBack == null ? callBackClass.getDeclaredConstructor().newInstance() : callBack;
                    // Each handler must take exactly the plugin and the event as parameters.
                    method.invoke(callBack, plugin, event);
                }
            }
        } catch (InvocationTargetException e) {
            // A KDException thrown by a handler is rethrown unwrapped so its business message
            // reaches the caller; other causes are wrapped in IllegalStateException.
            if (e.getCause() instanceof KDException) {
                throw (KDException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
