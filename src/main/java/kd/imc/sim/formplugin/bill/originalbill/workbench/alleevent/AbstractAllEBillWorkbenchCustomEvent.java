/*
 * Base for all-e workbench events. It adds setCurrentDisplay, which records the active tab and
 * step in the page cache and pushes the same pair to the custom control under
 * "common/currentDisplay".
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;

/**
 * 数电工作台自定义事件：事件分派、缓存与发回控件同工作台；页签为单据、正数（处理、预览）、负数（处理、预览）与开票结果
 */
public abstract class AbstractAllEBillWorkbenchCustomEvent extends AbstractBillWorkbenchCustomEvent {

    /** 切换到正数或负数流程的第 index 步（0 处理，1 预览，2 结果），记下当前页签 */
    public static void setCurrentDisplay(AbstractFormPlugin plugin, boolean positive, int index) {
        // The page cache keeps the step as a string, while the control receives it as a number.
        putPageCache(plugin, "currentTab", positive ? "positive" : "negative");
        putPageCache(plugin, "currentDisplay", String.valueOf(index));
        Map<String, Object> display = new HashMap<>(2);
        display.put("tab", positive ? "positive" : "negative");
        display.put("index", index);
        updateCustomControl(plugin, display, "common/currentDisplay");
    }
}
