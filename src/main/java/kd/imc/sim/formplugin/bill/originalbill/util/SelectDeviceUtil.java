/*
 * Backs the device-selection form. initSelectDeviceView copies opening parameters into the page
 * cache and shows the device and terminal fields for tax-control invoices, or the account field
 * for all-e invoices, with defaults. setCreditQuota checks the account's credit quota against an
 * amount and returns the quota to the parent form. setAccount fills a blank account.
 */
package kd.imc.sim.formplugin.bill.originalbill.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * 选择开票设备界面：税控发票选设备和终端，数电发票选开票账号（bdm_allele_account：taxno、account、creditquota 授信额度）
 */
public class SelectDeviceUtil {

    /**
     * Opening parameters that are copied into the page cache as strings.
     */
    private static final String[] CACHED = {"orgid", "invoicetype", "salertaxno", "iselepaper", "confirmAmount"};

    /** 把打开参数记入页面缓存，按发票种类显示设备或账号并带出默认值 */
    public static void initSelectDeviceView(AbstractFormPlugin plugin) {
        Map<String, Object> params = plugin.getView().getFormShowParameter().getCustomParams();
        for (String key : CACHED) {
            // Absent parameters are skipped, so nothing already cached under that key is
            // overwritten.
            if (params.get(key) != null) {
                plugin.getPageCache().put(key, String.valueOf(params.get(key)));
            }
        }
        String taxNo = (String) params.get("salertaxno");
        // The same all-e test as the invoice-type edit handler: all-e type, or the all-e paper
        // flag.
        boolean allEle = InvoiceUtils.isAllEInvoice((String) params.get("invoicetype")) || AllEleAuthHelper.isElePaper(params.get("iselepaper"));
        plugin.getView().setVisible(!allEle, "jqbh", "terminalno");
        plugin.getView().setVisible(allEle, "account");
        if (allEle) {
            // Uses the account record matched by the seller tax number; when none is found the
            // field is left as it is.
            DynamicObject account = QueryServiceHelper.queryOne("bdm_allele_account", "account", new QFilter("taxno", "=", taxNo).toArray());
            if (account != null) {
                plugin.getModel().setValue("account", account.getString("account"));
            }
            return;
        }
        // A device number passed in is put on the model before the equipment and terminal init
        // runs.
        if (params.get("jqbh") != null && !"".equals(params.get("jqbh"))) {
            plugin.getModel().setValue("jqbh", params.get("jqbh"));
        }
        // A missing orgid becomes 0.
        long orgId = params.get("orgid") == null ? 0L : Long.parseLong(String.valueOf(params.get("orgid")));
        EquipmentUtil.initEquipmentAndTerminal(plugin, orgId, taxNo, "jqbh", "terminalno", true);
    }

    /** 数电账号的授信额度须够开本次的金额：够时带回额度并关闭，不够时提示 */
    public static void setCreditQuota(AbstractFormPlugin plugin, String taxNo, BigDecimal amount, boolean closeView) {
        DynamicObject account = QueryServiceHelper.queryOne("bdm_allele_account", "creditquota", new QFilter("taxno", "=", taxNo).toArray());
        // With no account the quota is zero, so any positive amount fails.
        BigDecimal quota = account == null ? BigDecimal.ZERO : account.getBigDecimal("creditquota");
        // An equal amount passes: a quota of 1000 covers an amount of 1000.
        if (quota.compareTo(amount) < 0) {
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("授信额度%1$s不足以开具%2$s", "SelectDeviceUtil_0",
                    "imc-sim-formplugin"), quota.toPlainString(), amount.toPlainString()));
            return;
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("creditquota", quota);
        // The quota is only returned when it is enough. With closeView false the form stays open
        // after returning it.
        plugin.getView().returnDataToParent(result);
        if (closeView) {
            plugin.getView().close();
        }
    }

    /**
     * 数电账号：未填时取销方的默认账号（给定的账号优先）
     */
    public static void setAccount(AbstractFormPlugin plugin, String taxNo, String account) {
        // Only a blank account is filled. The given account wins, otherwise getEleAccount(taxNo,
        // true) supplies one.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(plugin.getModel().getValue("account"))) {
            plugin.getModel().setValue("account", kd.bos.dataentity.utils.StringUtils.isBlank(account)
                    ? kd.imc.bdm.common.helper.AllEleAuthHelper.getEleAccount(taxNo, true) : account);
        }
    }
}
