/*
 * Sends data to the item-entry control "customcontrolap" as events keyed by eventkey (init,
 * itemenable, settitle, setitem) and answers the control's changeitem event. The init payload
 * carries hsbz, the taxation style and the items; bindInvoice and the red flow use it to load
 * items.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 开票页面的自定义控件（明细录入）：初始化、状态与控件发来的事件
 */
public class CreateInvoiceCustomViewControl {

    private static final String CUSTOM_CONTROL = "customcontrolap";

    /** 控件的初始数据：含税标志、征税方式与明细 */
    public static void initCustomViewData(AbstractFormPlugin plugin, String hsbz, String zsfs, JSONArray items) {
        Map<String, Object> showData = new HashMap<>(4);
        showData.put("eventkey", "init");
        showData.put("hsbz", hsbz);
        showData.put("zsfs", zsfs);
        // A null list is sent as an empty array, so the control always gets an items array.
        showData.put("items", items == null ? new JSONArray() : items);
        ViewUtil.bindDataToHtml(plugin, showData, CUSTOM_CONTROL);
    }

    /** 明细是否可改：随特定业务与票种 */
    public static void updateItemEnable(AbstractFormPlugin plugin) {
        Map<String, Object> showData = new HashMap<>(4);
        showData.put("eventkey", "itemenable");
        // Raw model values are sent; the control works out enablement from them.
        showData.put("specialtype", plugin.getModel().getValue("specialtype"));
        showData.put("invoicetype", plugin.getModel().getValue("invoicetype"));
        ViewUtil.bindDataToHtml(plugin, showData, CUSTOM_CONTROL);
    }

    public static void updateTitleToCustomView(AbstractFormPlugin plugin, String key, String value) {
        Map<String, Object> showData = new HashMap<>(4);
        showData.put("eventkey", "settitle");
        showData.put("key", key);
        showData.put("value", value);
        ViewUtil.bindDataToHtml(plugin, showData, CUSTOM_CONTROL);
    }

    /**
     * 控件发来的事件："changeitem"（录入一行：按含税标志算出金额、单价与税额，以 setitem 送回该行）；其余不处理
     */
    public static void handleCustomViewEvent(AbstractFormPlugin plugin, String event, String ars) {
        if ("changeitem".equals(event)) {
            JSONObject line = JSONObject.parseObject(ars);
            // row comes from the control and is zero-based; the error message uses row + 1, while
            // the reply uses row as received so the control updates the same line.
            int row = line.getIntValue("row");
            // Here only hsbz "1" counts as tax-included, so a blank hsbz computes tax on top of
            // the amount. An invalid line throws from deriveItem, and no reply is sent.
            JSONObject item = CreateInvoiceBaseControl.deriveItem(line, "1".equals(plugin.getModel().getValue("hsbz")), row + 1);
            Map<String, Object> showData = new HashMap<>(4);
            showData.put("eventkey", "setitem");
            showData.put("row", row);
            showData.put("item", item);
            ViewUtil.bindDataToHtml(plugin, showData, CUSTOM_CONTROL);
        }
    }
}
