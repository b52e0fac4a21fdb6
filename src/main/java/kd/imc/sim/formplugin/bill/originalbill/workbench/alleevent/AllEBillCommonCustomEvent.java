/*
 * Handles the tab switch: any tab value other than "positive", a missing one included, goes to the
 * negative flow, always at step 0.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 数电工作台通用事件
 */
public class AllEBillCommonCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    /** 切换页签：参数 tab（positive 或 negative），转到该流程的第一步 */
    public void changeTab(AbstractFormPlugin plugin, String args) {
        setCurrentDisplay(plugin, "positive".equals(JSONObject.parseObject(args).getString("tab")), 0);
    }
}
