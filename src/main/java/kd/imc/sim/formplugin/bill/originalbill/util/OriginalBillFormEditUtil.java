/*
 * Static checks and field-edit handlers for the invoice application bill. The check methods run
 * over whole bills: they either gather messages into a CheckResult or throw KDBizException on the
 * first problem, and some query red confirmation, red info and invoice records. The edit handlers
 * take a field's new value, show a tip when it is malformed, and write back an empty, cut or
 * previous value through silently.
 */
package kd.imc.sim.formplugin.bill.originalbill.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.RelationHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginControl;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;

/**
 * 发票申请单编辑校验工具
 */
public class OriginalBillFormEditUtil {

    /**
     * 红字普票（税控普票）校验：冲红原因、蓝票号码必填；按蓝票号码找到蓝票时补全蓝票代码、种类和开票日期
     *
     * @param bills        申请单
     * @param isBatch      批量时校验全部单据，否则遇到第一张有错的单据即停止
     * @param fillBlueInfo 是否从蓝票补全蓝票信息
     */
    public static CheckResult checkNormalRedReasonInfo(DynamicObject[] bills, Boolean isBatch, Boolean fillBlueInfo) {
        // One result collects the messages for every bill checked.
        CheckResult result = new CheckResult();
        for (DynamicObject bill : bills) {
            // Only red bills (billproperties "-1") of normal invoice type are checked. Every other
            // bill is skipped without touching the result.
            if (!"-1".equals(bill.getString("billproperties")) || !InvoiceUtils.isNormalInvoice(bill.getString("invoicetype"))) {
                continue;
            }
            String billNo = bill.getString("billno");
            // The message count before this bill lets non-batch mode tell whether this bill added
            // an error.
            int errors = result.getErrMsgList().size();
            if (StringUtils.isBlank(bill.get("redreason"))) {
                result.getErrMsgList().add(String.format(ResManager.loadKDString("单据:%s红字普票的冲红原因不能为空", "OriginalBillFormEditUtil_0", "imc-sim-service"), billNo));
            }
            String blueNo = bill.getString("blueinvoiceno");
            if (StringUtils.isBlank(blueNo)) {
                result.getErrMsgList().add(String.format(ResManager.loadKDString("单据:%s红字普票的蓝票号码不能为空", "OriginalBillFormEditUtil_1", "imc-sim-service"), billNo));
            } else if (Boolean.TRUE.equals(fillBlueInfo)) {
                // The invoice is looked up by number, narrowed by blue invoice code when the bill
                // already has one.
                QFilter filter = new QFilter("invoiceno", "=", blueNo);
                if (StringUtils.isNotBlank(bill.get("blueinvoicecode"))) {
                    filter.and("invoicecode", "=", bill.getString("blueinvoicecode"));
                }
                DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "invoicecode,invoicetype,issuetime", filter.toArray());
                if (invoice != null) {
                    // Fields are only filled when blank, so values already on the bill win. The
                    // bill is changed in memory only.
                    fill(bill, "blueinvoicecode", invoice.get("invoicecode"));
                    fill(bill, "blueinvoicetype", invoice.get("invoicetype"));
                    fill(bill, "originalissuetime", invoice.get("issuetime"));
                }
            }
            // Non-batch mode stops after the first bill that added a message; a null isBatch acts
            // like false. For example, with isBatch false and the first red bill lacking a reason,
            // later bills are not examined.
            if (!Boolean.TRUE.equals(isBatch) && result.getErrMsgList().size() > errors) {
                break;
            }
        }
        return result;
    }

    private static void fill(DynamicObject bill, String field, Object value) {
        if (StringUtils.isBlank(bill.get(field))) {
            bill.set(field, value);
        }
    }

    /**
     * 纸质红字专票：红字信息表编号须为16位数字
     */
    public static void checkBillRedInfoDO(DynamicObject bill) {
        String infoCode = bill.getString("infocode");
        // Only red bills are checked. The pattern accepts one or more 16-digit codes joined by
        // commas with no spaces. A blue bill passes whatever infocode it holds.
        if ("-1".equals(bill.getString("billproperties")) && (StringUtils.isBlank(infoCode) || !infoCode.matches("\\d{16}(,\\d{16})*"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据:%s红字信息表编号须为16位数字", "OriginalBillFormEditUtil_2", "imc-sim-service"), bill.getString("billno")));
        }
    }

    /**
     * 红字确认单校验：数电红字单据的红字确认单须存在；正数单据开具的发票已有红字确认单时不能再操作
     */
    public static void checkBillRedConfirmBillDO(DynamicObject bill) {
        String billNo = bill.getString("billno");
        String infoCode = bill.getString("infocode");
        // A red bill is checked only when it is an all-e invoice with a non-blank infocode, and it
        // returns here either way. The invoice lookup below therefore runs only for blue bills.
        if ("-1".equals(bill.getString("billproperties"))) {
            if (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) && StringUtils.isNotBlank(infoCode)
                    && !QueryServiceHelper.exists("sim_red_confirm_bill", new QFilter("number", "=", infoCode).toArray())) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据:%1$s的红字确认单%2$s不存在", "OriginalBillFormEditUtil_3", "imc-sim-service"), billNo, infoCode));
            }
            return;
        }
        // Invoices issued from this blue bill; with none there is nothing that could have been
        // reversed.
        DynamicObject[] invoices = RelationHelper.loadInvoiceByBills(new DynamicObject[]{bill});
        if (invoices.length == 0) {
            return;
        }
        Object[] invoiceNos = Arrays.stream(invoices).map(i -> i.getString("invoiceno")).toArray();
        // Any red confirmation whose original invoice number matches any of these invoices blocks
        // the bill, and its number is shown.
        DynamicObject confirm = QueryServiceHelper.queryOne("sim_red_confirm_bill", "number", new QFilter("originalinvoiceno", "in", invoiceNos).toArray());
        if (confirm != null) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据:%1$s开具的发票已有红字确认单%2$s", "OriginalBillFormEditUtil_4", "imc-sim-service"), billNo, confirm.getString("number")));
        }
    }

    /**
     * 来源系统保存的数据校验：每行金额与税额之和须等于含税金额
     */
    public static void systemSourceSaveDataCheck(DynamicObject bill) {
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        // Rows are checked in order and the first mismatch throws, reporting a 1-based row number
        // (i + 1).
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            BigDecimal sum = item.getBigDecimal("amount").add(item.getBigDecimal("tax"));
            // compareTo ignores scale, so 100.00 + 13.0 matches a taxamount of 113.
            if (sum.compareTo(item.getBigDecimal("taxamount")) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s第%2$s行金额与税额之和不等于含税金额", "OriginalBillFormEditUtil_5", "imc-sim-service"), bill.getString("billno"), i + 1));
            }
        }
    }

    /** 手机号（1 开头的11位数字）或固定电话（区号-号码） */
    private static final String PHONE = "^(1\\d{10}|0\\d{2,3}-?\\d{7,8})$";
    /**
     * Local part of word characters, dots, plus and hyphen; domain of one or more dot-separated
     * labels after the first.
     */
    private static final String EMAIL = "^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$";

    /** 发票种类变化：税控发票才选开票设备；非数电发票购方只能是企业 */
    public static void editINVOICETYPE(AbstractFormPlugin plugin, Object newValue, Object oldValue) {
        IDataModel model = plugin.getModel();
        // Treated as all-e when the new type is all-e or the bill is flagged as all-e paper.
        // Device fields are hidden then and buyerproperty can be edited. Otherwise buyerproperty
        // is forced to "0".
        boolean allEle = InvoiceUtils.isAllEInvoice(newValue) || AllEleAuthHelper.isElePaper(model.getValue("iselepaper"));
        plugin.getView().setVisible(!allEle, "jqbh", "terminalno");
        plugin.getView().setEnable(allEle, "buyerproperty");
        if (!allEle) {
            silently(plugin, "buyerproperty", "0");
        }
    }

    /** 购方电话须为手机号或固定电话，否则提示并清空 */
    public static void editBUYERPHONE(AbstractFormPlugin plugin, Object newValue) {
        // The trimmed value must be 11 digits starting with 1, or 0 plus a 2–3 digit area code, an
        // optional hyphen and 7–8 digits. Blank values pass.
        if (StringUtils.isNotBlank(newValue) && !newValue.toString().trim().matches(PHONE)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("购方电话格式不正确，请输入手机号或固定电话", "OriginalBillFormEditUtil_6", "imc-sim-formplugin"));
            silently(plugin, "buyerphone", "");
        }
    }

    /** 购方邮箱（多个以逗号或分号分隔）须都是邮箱地址，否则提示并清空 */
    public static void editBUYEREMAIL(AbstractFormPlugin plugin, Object newValue) {
        if (StringUtils.isBlank(newValue)) {
            return;
        }
        // Splits on ASCII and full-width commas and semicolons. An empty part between two
        // separators fails the pattern, while trailing separators are dropped by split. The first
        // bad part clears the whole field, not just that part.
        for (String email : newValue.toString().split("[,;，；]")) {
            if (!email.trim().matches(EMAIL)) {
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString("购方邮箱%s格式不正确", "OriginalBillFormEditUtil_7", "imc-sim-formplugin"), email.trim()));
                silently(plugin, "buyeremail", "");
                return;
            }
        }
    }

    /** 购方开户行及账号不超过100字节（GBK），超长时提示并截取 */
    public static void editBUYERBANK(AbstractFormPlugin plugin, Object newValue) {
        cutTo100(plugin, "buyerbank", newValue, ResManager.loadKDString("购方开户行及账号", "OriginalBillFormEditUtil_8", "imc-sim-formplugin"));
    }

    /** 购方地址电话不超过100字节（GBK），超长时提示并截取 */
    public static void editBUYERADDR(AbstractFormPlugin plugin, Object newValue) {
        cutTo100(plugin, "buyeraddr", newValue, ResManager.loadKDString("购方地址电话", "OriginalBillFormEditUtil_9", "imc-sim-formplugin"));
    }

    private static void cutTo100(AbstractFormPlugin plugin, String field, Object newValue, String name) {
        // The limit applies to GBK length as computed by GBKUtils, not to the character count. The
        // value is cut to 100 and written back quietly.
        if (newValue != null && GBKUtils.getGBKLength(newValue.toString()) > 100) {
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("%s超过100个字节，已截取", "OriginalBillFormEditUtil_10", "imc-sim-formplugin"), name));
            silently(plugin, field, GBKUtils.cutGBKString(newValue.toString(), 100));
        }
    }

    /** 红字信息表申请方：销方申请（0）须填原蓝票，购方申请不填 */
    public static void editAPPLICANT(AbstractFormPlugin plugin, Object newValue) {
        // Only the seller applicant code enables the blue invoice fields. Any other value, null
        // included, disables them and clears both.
        boolean saler = RedInfoConstant.ApplicantEnum.SALER.getCode().equals(newValue);
        plugin.getView().setEnable(saler, "blueinvoicecode", "blueinvoiceno");
        if (!saler) {
            silently(plugin, "blueinvoicecode", "");
            silently(plugin, "blueinvoiceno", "");
        }
    }

    /** 红字确认单编号：清空时清空原蓝票信息；填写的编号须都是已有的红字确认单，否则提示并恢复 */
    public static void editRedConfirmBill(AbstractFormPlugin plugin, Object newValue, Object oldValue) {
        // Clearing the confirmation number also clears the blue invoice fields and the reason
        // filled for it.
        if (StringUtils.isBlank(newValue)) {
            for (String field : new String[]{"blueinvoiceno", "blueinvoicetype", "originalissuetime", "redreason"}) {
                silently(plugin, field, null);
            }
            return;
        }
        // Each comma-separated number costs one query. The first missing one restores the whole
        // previous infocode and stops.
        for (String number : newValue.toString().split(",")) {
            if (!QueryServiceHelper.exists("sim_red_confirm_bill", new QFilter("number", "=", number).toArray())) {
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString("红字确认单%s不存在", "OriginalBillFormEditUtil_11", "imc-sim-formplugin"), number));
                silently(plugin, "infocode", oldValue);
                return;
            }
        }
    }

    /** 红字信息表编号（多个以逗号分隔）须为16位数字，否则提示并恢复 */
    public static void editINFOCODE(AbstractFormPlugin plugin, Object billNo, Object newValue, Object oldValue) {
        if (StringUtils.isBlank(newValue)) {
            return;
        }
        for (String infoCode : newValue.toString().split(",")) {
            // Each part must be exactly 16 digits. The first bad part restores the whole previous
            // value.
            if (!infoCode.matches("\\d{16}")) {
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString("红字信息表编号%s须为16位数字", "OriginalBillFormEditUtil_12", "imc-sim-formplugin"), infoCode));
                silently(plugin, "infocode", oldValue);
                return;
            }
        }
    }

    /** 原蓝票代码为10位或12位数字 */
    public static void editBLUEINVOICECODE(AbstractFormPlugin plugin, Object newValue) {
        // Blank passes; otherwise exactly 10 or 12 digits, so an 11-digit code is cleared.
        if (StringUtils.isNotBlank(newValue) && !newValue.toString().matches("\\d{10}|\\d{12}")) {
            plugin.getView().showTipNotification(ResManager.loadKDString("原蓝票代码须为10位或12位数字", "OriginalBillFormEditUtil_13", "imc-sim-formplugin"));
            silently(plugin, "blueinvoicecode", "");
        }
    }

    /** 原蓝票号码：税控发票8位数字，数电发票20位数字 */
    public static void editBLUEINVOICECONO(AbstractFormPlugin plugin, Object newValue) {
        // Blank passes; otherwise exactly 8 or 20 digits.
        if (StringUtils.isNotBlank(newValue) && !newValue.toString().matches("\\d{8}|\\d{20}")) {
            plugin.getView().showTipNotification(ResManager.loadKDString("原蓝票号码须为8位或20位数字", "OriginalBillFormEditUtil_14", "imc-sim-formplugin"));
            silently(plugin, "blueinvoiceno", "");
        }
    }

    /** 原蓝票开票日期不能晚于今天 */
    public static void editORIGINALISSUETIME(AbstractFormPlugin plugin, Object newValue) {
        // Compared with the current moment, so any non-Date value, null included, passes. The
        // field is cleared when the date is later than now.
        if (newValue instanceof Date && ((Date) newValue).after(new Date())) {
            plugin.getView().showTipNotification(ResManager.loadKDString("原蓝票开票日期不能晚于今天", "OriginalBillFormEditUtil_15", "imc-sim-formplugin"));
            silently(plugin, "originalissuetime", null);
        }
    }

    /** 清除编辑时缓存的原金额 */
    public static void removeCacheHelperEditAmount(String billNo) {
        // Keys are the bill number followed by a suffix, so they must match the keys used when the
        // amounts were cached.
        for (String key : new String[]{"needCheckTotalAmount", "invoiceamount", "totalamount", "totaltax"}) {
            CacheHelper.remove(billNo + key);
        }
    }

    /** 数电纸票（影像版）不用税控设备：清空设备和终端 */
    public static void clearElePaperOtherData(IDataModel model) {
        model.setValue("jqbh", null);
        model.setValue("terminalno", null);
    }

    /**
     * 单据的红字信息表（编号以逗号分隔）须都是本组织已审核（status 为 1）的，且未被其他单据使用
     */
    public static void checkInfoCode(String infoCodes, String billNo, DynamicObject bill, long orgId) {
        // infoCodes must not be null. Each code must exist for the given org with status "1", or
        // this throws.
        for (String infoCode : infoCodes.split(",")) {
            DynamicObject redInfo = QueryServiceHelper.queryOne("sim_red_info", "status",
                    new QFilter("infocode", "=", infoCode).and("org", "=", orgId).toArray());
            if (redInfo == null || !"1".equals(redInfo.getString("status"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s的红字信息表%2$s未审核通过", "OriginalBillFormEditUtil_16", "imc-sim-service"), billNo, infoCode));
            }
            // A substring match, since a bill can hold several comma-joined codes. This bill is
            // excluded, and only bills with validstate "0" count as using the code.
            QFilter used = new QFilter("infocode", "like", "%" + infoCode + "%").and("billno", "!=", billNo).and("validstate", "=", "0");
            if (QueryServiceHelper.exists("sim_original_bill", used.toArray())) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字信息表%s已被其他单据使用", "OriginalBillFormEditUtil_17", "imc-sim-service"), infoCode));
            }
        }
    }

    /** 写回字段而不引起联动 */
    private static void silently(AbstractFormPlugin plugin, String field, Object value) {
        // Row -1 is passed for every field written here.
        OriginalBillPluginControl.setQuietly(plugin.getView(), field, value, -1);
    }
}
