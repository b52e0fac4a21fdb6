/*
 * Reacts to field changes on the invoicing page: an org change reloads the seller data and drawer,
 * and a special business type shows its own info panel.
 */
package kd.imc.sim.formplugin.issuing.control;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 开票页面的字段变化
 */
public class CreateInvoicePropertyChangeControl {

    /** 组织变了：销方与开票人随新组织的开票企业 */
    public static void changeOrg(AbstractFormPlugin plugin, PropertyChangedArgs e) {
        // Uses the first change's new value; a cleared org (0) changes nothing, not even the
        // cache.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(e.getChangeSet()[0].getNewValue());
        if (orgId == 0L) {
            return;
        }
        // Cached so that getOrgIdByView can fall back to it.
        plugin.getPageCache().put("invOrg", String.valueOf(orgId));
        CreateInvoiceBaseControl.initSellerData(plugin, CreateInvoiceBaseControl.getSaleInfoByOrg(orgId, plugin.getView()), false);
        // Runs after initSellerData, so a drawer from the seller info wins; the user name only
        // fills a drawer that is still blank.
        CreateInvoiceControl.initDrawer(plugin);
    }

    /** 特定业务：建筑服务(E03)、不动产(E05/E06)、货物运输(E04)、旅客运输(E09)各有其信息面板 */
    public static void changeSpecialType(AbstractFormPlugin plugin, PropertyChangedArgs e) {
        // Reads the model value rather than the event; any other code hides all four panels.
        Object specialType = plugin.getModel().getValue("specialtype");
        plugin.getView().setVisible("E03".equals(specialType), "buildflex");
        plugin.getView().setVisible("E05".equals(specialType) || "E06".equals(specialType), "estateflex");
        plugin.getView().setVisible("E04".equals(specialType), "freightflex");
        plugin.getView().setVisible("E09".equals(specialType), "travelerflex");
    }
}
