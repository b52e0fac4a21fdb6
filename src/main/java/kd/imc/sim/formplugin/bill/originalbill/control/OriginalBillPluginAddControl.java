/*
 * Fills the header of a new invoice request bill. initNewBill sets the organization, a generated
 * bill number, the date, fixed status codes and defaults for a bill made by hand. initBotpBill
 * fills only the seller part, and only for pushed-down bills without a seller tax number. Both use
 * fillSaler for the seller, drawer, payee and reviewer, while getAddrAndPayee separately assembles
 * seller text from enterprise base data.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.helper.DrawerStrategyWithFilterHelper;

/**
 * 新增原始单据
 */
public class OriginalBillPluginAddControl {

    /**
     * 销方的名称、税号、地址电话与开户行及账号（取销方企业的 address、phone、bank、account）
     */
    public static SaleAddrAndPayeeDTO getAddrAndPayee(SaleInfo saleInfo, DynamicObject bill) {
        DynamicObject enterprise = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "address,phone,bank,account",
                new QFilter("number", "=", saleInfo.getSaleTaxNo()).toArray());
        SaleAddrAndPayeeDTO dto = new SaleAddrAndPayeeDTO();
        dto.setSaleName(saleInfo.getSaleName());
        dto.setSaleTaxNo(saleInfo.getSaleTaxNo());
        if (enterprise != null) {
            // Address and phone, and bank and account, are each joined with a space and trimmed,
            // so a missing second part leaves no trailing space. With no enterprise row, both stay
            // unset.
            dto.setInvoiceAddr((enterprise.getString("address") + " " + enterprise.getString("phone")).trim());
            dto.setOpenUserBank((enterprise.getString("bank") + " " + enterprise.getString("account")).trim());
        }
        return dto;
    }

    /**
     * 手工新增的单据：组织（未填时为当前组织）、单据编号、日期和状态，销方名称、税号取组织的开票企业，
     * 销方地址电话、银行账号取该税号的默认开票设置（sim_invoice_setting），开票人等取开票策略
     */
    public static void initNewBill(AbstractFormPlugin plugin, IFormView view) {
        IDataModel model = view.getModel();
        // Defaults to the organization of the current request before the id is read below.
        if (StringUtils.isBlank(model.getValue("orgid"))) {
            model.setValue("orgid", RequestContext.get().getOrgId());
        }
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(model.getValue("orgid"));
        Date today = new Date();
        if (StringUtils.isBlank(model.getValue("billno"))) {
            String prefix = "KPSQ" + new SimpleDateFormat("yyyyMMdd").format(today);
            long max = 0;
            // Finds the largest numeric suffix among bill numbers with today's prefix. Suffixes of
            // up to 18 digits always fit in a long; any other suffix is skipped. With the prefix
            // followed by 0007 and 0012 present, the next number is 0013, and with none it is
            // 0001.
            for (DynamicObject row : QueryServiceHelper.query("sim_original_bill", "billno", new QFilter("billno", "like", prefix + "%").toArray())) {
                String suffix = row.getString("billno").substring(prefix.length());
                if (suffix.matches("\\d{1,18}")) {
                    max = Math.max(max, Long.parseLong(suffix));
                }
            }
            // %04d pads to four digits but does not cut, so 10000 stays five digits.
            model.setValue("billno", prefix + String.format("%04d", max + 1));
        }
        // The date and these status codes are overwritten on every call, even if already filled;
        // only orgid, billno and billproperties keep an existing value.
        model.setValue("billdate", today);
        model.setValue("billsource", "3");
        model.setValue("billsourcetype", "A");
        model.setValue("billstatus", "A");
        model.setValue("validstate", "0");
        model.setValue("confirmstate", "0");
        model.setValue("closestatus", "0");
        if (StringUtils.isBlank(model.getValue("billproperties"))) {
            model.setValue("billproperties", "1");
        }
        fillSaler(view, orgId);
    }

    /** 下推生成的单据：只补销方信息中未填的部分 */
    public static void initBotpBill(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getModel();
        // If a seller tax number is already present, the seller, drawer, payee and reviewer are
        // all left untouched.
        if (StringUtils.isBlank(model.getValue("salertaxno"))) {
            fillSaler(plugin.getView(), DynamicObjectUtil.getDynamicObjectLongValue(model.getValue("orgid")));
        }
    }

    private static void fillSaler(IFormView view, long orgId) {
        IDataModel model = view.getModel();
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        model.setValue("salername", saleInfo.getSaleName());
        model.setValue("salertaxno", saleInfo.getSaleTaxNo());
        DynamicObject setting = QueryServiceHelper.queryOne("sim_invoice_setting", "saleraddr,salerbank",
                new QFilter("taxno", "=", saleInfo.getSaleTaxNo()).and("isdefault", "=", "1").toArray());
        // Without a default invoice setting for the tax number, saleraddr and salerbank keep their
        // values.
        if (setting != null) {
            model.setValue("saleraddr", setting.getString("saleraddr"));
            model.setValue("salerbank", setting.getString("salerbank"));
        }
        // Read after the seller fields are set, so the strategy sees this bill's new seller name
        // and tax number in the data entity.
        DrawerInfo drawer = DrawerStrategyWithFilterHelper.getOriginalBillDrawerStrategy(model.getValue("jqbh"), model.getDataEntity());
        model.setValue("drawer", drawer.getDrawer());
        model.setValue("payee", drawer.getPayee());
        model.setValue("reviewer", drawer.getReviewer());
    }
}
