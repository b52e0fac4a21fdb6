/*
 * Shows the information panel for the form's selected special type and hides the rest. One
 * code-to-panel map drives both the panels and the enclosing special area.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 数电特定业务：按特殊票种（specialtype）显示该业务的信息面板，其余隐藏
 */
public class AllESpecialTypeControl {

    /** 特殊票种与其信息面板：建筑服务、货物运输、不动产销售、不动产租赁、旅客运输 */
    private static final Map<String, String> PANELS = new LinkedHashMap<>();

    static {
        PANELS.put("E03", "buildingflex");
        PANELS.put("E04", "freightflex");
        PANELS.put("E05", "estateflex");
        // E05 and E06 share estateflex, so that panel is set twice per pass, with the same result
        // each time.
        PANELS.put("E06", "estateflex");
        PANELS.put("E09", "travelerflex");
    }

    /** 数电发票时只显示所选特殊票种的面板；非数电发票都不显示 */
    public static void showOrHideFields(AbstractFormPlugin plugin, boolean isAllEle) {
        // An unmapped or empty type, or a bill that is not all-E, gives null, which matches no
        // panel, so every panel is hidden.
        String panel = isAllEle ? PANELS.get(String.valueOf(plugin.getModel().getValue("specialtype"))) : null;
        for (String one : PANELS.values()) {
            plugin.getView().setVisible(one.equals(panel), one);
        }
    }

    /** 特定业务区域：选了有面板的特殊票种时显示 */
    public static void dealShowOrHideSpecailAreaMethod(AbstractFormPlugin plugin) {
        plugin.getView().setVisible(PANELS.containsKey(String.valueOf(plugin.getModel().getValue("specialtype"))), "specialarea");
    }
}
