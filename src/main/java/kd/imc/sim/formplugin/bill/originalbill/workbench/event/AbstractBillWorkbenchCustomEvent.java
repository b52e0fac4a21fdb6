/*
 * Routes custom-control events from the workbench form to handler methods found by reflection, and
 * sends each handler's result back to the control. customEvent takes the part of the event name
 * after the last slash and invokes the public method of that name on the runtime subclass.
 * Handlers reply through updateCustomControl, which also caches the data under "control:" plus the
 * event name so getControlData can read it back later. The static helpers share page-cache access
 * and reshape bills and relations into maps.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 工作台自定义事件：前端控件（customcontrolap）发来的事件“页签/动作”由子类中与动作同名、参数为（插件，事件参数 JSON）的公共方法处理；
 * 结果经 updateCustomControl 发回控件（同时按事件名缓存，后续无参数的事件据此取数），业务异常提示并回报控件
 */
public abstract class AbstractBillWorkbenchCustomEvent {

    /**
     * Key of the form control that receives every payload built by send.
     */
    public static final String CUSTOM_CONTROL = "customcontrolap";

    /** 正在处理的事件名 */
    protected String eventName;

    /**
     * Example: "preview/issue" gives action "issue"; a name without a slash is used whole, because
     * lastIndexOf returns -1 and substring starts at 0. Null or empty arguments become "{}", so
     * handlers can always parse an object.
     */
    public void customEvent(AbstractFormPlugin plugin, CustomEventArgs e) {
        String event = e.getEventName();
        // Set before the invoke, so a handler can read the event it is running under; each call
        // overwrites it.
        eventName = event;
        String action = event.substring(event.lastIndexOf('/') + 1);
        String args = e.getEventArgs() == null || e.getEventArgs().isEmpty() ? "{}" : e.getEventArgs();
        try {
            // getMethod also finds inherited public methods, so subclass tabs answer tip,
            // show_confirm and their parent tab's events; the parameter types must match exactly.
            Method method = getClass().getMethod(action, AbstractFormPlugin.class, String.class);
            method.invoke(this, plugin, args);
        } catch (NoSuchMethodException ex) {
            fail(plugin, event, String.format(ResManager.loadKDString("工作台不支持事件%s", "AbstractBillWorkbenchCustomEvent_0",
                    "imc-sim-formplugin"), event));
        } catch (InvocationTargetException ex) {
            // Only KDException causes become an error notice and a failure reply; any other cause
            // is rethrown inside IllegalStateException.
            if (!(ex.getCause() instanceof KDException)) {
                throw new IllegalStateException(ex.getCause());
            }
            fail(plugin, event, ex.getCause().getMessage());
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The full event name is sent, so the control can match the failure to its request.
     */
    private static void fail(AbstractFormPlugin plugin, String event, String message) {
        plugin.getView().showErrorNotification(message);
        updateCustomControlError(plugin, message, event);
    }

    /** 通用提示：参数 msg */
    public void tip(AbstractFormPlugin plugin, String args) {
        // Arguments must be a JSON object; a missing msg gives a null message.
        plugin.getView().showTipNotification(JSONObject.parseObject(args).getString("msg"));
    }

    /** 通用确认：参数 msg，回答经 common/show_confirm 回调发回控件 */
    public void show_confirm(AbstractFormPlugin plugin, String args) {
        ViewUtil.openNormalConfirm(plugin, JSONObject.parseObject(args).getString("msg"), "common/show_confirm");
    }

    public static String getPageCacheVal(AbstractFormPlugin plugin, String key) {
        return plugin.getPageCache().get(key);
    }

    public static void putPageCache(AbstractFormPlugin plugin, String key, String value) {
        plugin.getPageCache().put(key, value);
    }

    /** 把事件的处理结果发给前端控件 */
    public static void updateCustomControl(AbstractFormPlugin plugin, Object data, String event) {
        send(plugin, data, event, true);
    }

    /** 告诉前端控件事件处理失败（data 为原因） */
    public static void updateCustomControlError(AbstractFormPlugin plugin, Object data, String event) {
        send(plugin, data, event, false);
    }

    /**
     * Data is cached only when it is not null, so a null message leaves the earlier cached data
     * for that event. Error messages are cached under the same key as successful results.
     */
    private static void send(AbstractFormPlugin plugin, Object data, String event, boolean success) {
        Map<String, Object> sent = new LinkedHashMap<>(4);
        sent.put("event", event);
        sent.put("success", success);
        sent.put("data", data);
        Control control = plugin.getView().getControl(CUSTOM_CONTROL);
        control.setData(sent);
        if (data != null) {
            plugin.getPageCache().put("control:" + event, JSON.toJSONString(data));
        }
    }

    /** 控件最近一次收到的该事件数据，没有时为空对象 */
    public static JSONObject getControlData(AbstractFormPlugin plugin, String event) {
        String data = plugin.getPageCache().get("control:" + event);
        // OrderedField keeps the cached key order, such as the grouping order of invoice lists.
        return data == null ? new JSONObject() : JSONObject.parseObject(data, com.alibaba.fastjson.parser.Feature.OrderedField);
    }

    /** 数电票没有税控设备与发票代码，纸质/电子标识随单据 */
    public static void allEleSpecialData(DynamicObject bill, List<Map<String, Object>> invoiceList) {
        // Changes bills only when they are fully digital or when the helper reports them as
        // paper/electronic; otherwise the list is left untouched.
        if (!InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) && !AllEleAuthHelper.isElePaper(bill.getString("iselepaper"))) {
            return;
        }
        // Maps are changed in place, so the caller's list carries the blanked values.
        for (Map<String, Object> invoice : invoiceList) {
            invoice.put("jqbh", "");
            invoice.put("invoicecode", "");
            invoice.put("iselepaper", bill.getString("iselepaper"));
        }
    }

    /** 明细关系转为 sbillid、sbillno、sdetailid、tbillid、tdetailid、amount、tax、num、price */
    public static List<Map<String, Object>> relations2ListMap(List<BillRelationDTO> relations) {
        List<Map<String, Object>> maps = new java.util.ArrayList<>(relations.size());
        for (BillRelationDTO relation : relations) {
            Map<String, Object> map = new LinkedHashMap<>(12);
            map.put("sbillid", relation.getsBillId());
            map.put("sbillno", relation.getSbillno());
            map.put("sdetailid", relation.getSdetailid());
            map.put("tbillid", relation.gettBillId());
            map.put("tdetailid", relation.getTdetailid());
            map.put("amount", relation.getAmount());
            map.put("tax", relation.getTax());
            map.put("num", relation.getNum());
            map.put("price", relation.getPrice());
            maps.add(map);
        }
        return maps;
    }

    /** 合并单据的税差：各税率明细税额合计与（金额合计×税率）的差，按单据 id 返回不为零的差 */
    public static Map<String, BigDecimal> queryMergeDeviation(DynamicObject bill) {
        // Sums amount and tax per tax rate. BigDecimal keys use equals, so 0.13 and 0.130 form
        // separate groups.
        Map<BigDecimal, BigDecimal[]> byRate = new HashMap<>(4);
        for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
            BigDecimal[] sums = byRate.computeIfAbsent(item.getBigDecimal("taxrate"), r -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            sums[0] = sums[0].add(item.getBigDecimal("amount"));
            sums[1] = sums[1].add(item.getBigDecimal("tax"));
        }
        BigDecimal deviation = BigDecimal.ZERO;
        for (Map.Entry<BigDecimal, BigDecimal[]> e : byRate.entrySet()) {
            // Example: amounts 100.05 and 200.00 at 0.13 with taxes 13.00 and 26.00 give 39.00 −
            // round(39.0065) = 39.00 − 39.01 = −0.01.
            deviation = deviation.add(e.getValue()[1].subtract(e.getValue()[0].multiply(e.getKey()).setScale(2, RoundingMode.HALF_UP)));
        }
        Map<String, BigDecimal> result = new HashMap<>(2);
        // An empty map means no deviation; otherwise there is one entry, keyed by this bill's id.
        if (deviation.signum() != 0) {
            result.put(bill.getString("id"), deviation);
        }
        return result;
    }
}
