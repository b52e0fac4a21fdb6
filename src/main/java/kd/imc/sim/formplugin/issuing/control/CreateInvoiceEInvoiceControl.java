package kd.imc.sim.formplugin.issuing.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.InvoiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 数电票的开票页面：无设备与终端，按销方的数电账号开具
 */
public class CreateInvoiceEInvoiceControl {

    /** 数电票隐藏设备与终端、显示数电账号；新开时账号取销方的第一个数电账号（bdm_allele_account） */
    public static void initAllEInvoice(AbstractFormPlugin plugin, boolean newInitView, Object copyIssueId, Object invoiceBatchFid) {
        boolean allE = InvoiceUtils.isAllEInvoice(plugin.getModel().getValue("invoicetype"))
                || AllEleAuthHelper.isElePaper(plugin.getModel().getValue("iselepaper"));
        plugin.getView().setVisible(!allE, "jqbh", "terminalno");
        plugin.getView().setVisible(allE, "account");
        if (allE && newInitView && StringUtils.isBlank((String) plugin.getModel().getValue("account"))) {
            DynamicObject account = QueryServiceHelper.queryOne("bdm_allele_account", "account",
                    new QFilter("taxno", "=", plugin.getModel().getValue("salertaxno")).toArray());
            if (account != null) {
                plugin.getModel().setValue("account", account.getString("account"));
            }
        }
    }
}
