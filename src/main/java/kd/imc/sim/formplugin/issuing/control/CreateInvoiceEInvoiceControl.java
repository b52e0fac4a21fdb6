/*
 * Sets field visibility for all-e and e-paper issuing and, on a new page, fills the issuing
 * account with the seller's default.
 */
package kd.imc.sim.formplugin.issuing.control;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.InvoiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 数电票的开票页面：无设备与终端，按销方的数电账号开具
 */
public class CreateInvoiceEInvoiceControl {

    /** 数电票隐藏设备与终端、显示数电账号；新开时账号取销方的默认数电账号 */
    public static void initAllEInvoice(AbstractFormPlugin plugin, boolean newInitView, Object copyIssueId, Object invoiceBatchFid) {
        // Either an all-e type or the e-paper flag switches the page to account-based issuing.
        boolean allE = InvoiceUtils.isAllEInvoice(plugin.getModel().getValue("invoicetype"))
                || AllEleAuthHelper.isElePaper(plugin.getModel().getValue("iselepaper"));
        plugin.getView().setVisible(!allE, "jqbh", "terminalno");
        plugin.getView().setVisible(allE, "account");
        // The account is filled only on a new page and only when none is set; a blank lookup
        // leaves the field empty.
        if (allE && newInitView && StringUtils.isBlank((String) plugin.getModel().getValue("account"))) {
            String account = AllEleAuthHelper.getEleAccount((String) plugin.getModel().getValue("salertaxno"), true);
            if (StringUtils.isNotBlank(account)) {
                plugin.getModel().setValue("account", account);
            }
        }
    }
}
