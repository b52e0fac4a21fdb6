/*
 * Groups static helpers used by invoice-application bill screens. It provides checks that block an
 * operation (an existing match relation, missing real-estate data, tax differences against red
 * confirmation forms), config lookups for bill status and batch limits, and navigation that opens
 * upstream or downstream lists. Several methods follow sim_bill_inv_relation, which links a source
 * bill (sbillid) to a target (tbillid), in one direction or the other. No state is kept between
 * calls. Each call reads current data through the query helpers and then throws KDBizException,
 * returns a value, or opens a view on the given plugin.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 发票申请单通用处理
 */
public class BillHelper {

    /**
     * 校验单据的关联关系：红字信息表、红字确认单和正数的单据都不能已生成红蓝匹配单（sim_matchbill_relation）
     */
    public static void checkRelation(List<Object> negativeBillIds, List<Object> positiveBillIds, List<Object> redConfirmBillIds) {
        // All three id lists go into one IN filter, because a relation on any of them blocks the
        // operation. A null list throws NullPointerException here.
        List<Object> ids = new ArrayList<>(negativeBillIds);
        ids.addAll(positiveBillIds);
        ids.addAll(redConfirmBillIds);
        // Only one relation row is read, so the error names a single bill even when several are
        // blocked.
        DynamicObject relation = QueryServiceHelper.queryOne("sim_matchbill_relation", "sbillid", new QFilter("sbillid", "in", ids).toArray());
        if (relation != null) {
            // Looks up the bill number to make the message readable. If the source is not found in
            // sim_original_bill, the raw sbillid is shown instead.
            DynamicObject bill = QueryServiceHelper.queryOne("sim_original_bill", "billno", new QFilter("id", "=", relation.get("sbillid")).toArray());
            throw new KDBizException(String.format(ResManager.loadKDString("单据:%s已生成红蓝匹配单，请先撤销匹配", "BillHelper_0", "imc-sim-common"),
                    bill == null ? relation.getString("sbillid") : bill.getString("billno")));
        }
    }

    /**
     * 新单据的单据状态：设置 表名.billstatus.来源（无则 表名.billstatus），未设置时为已审核
     */
    public static String getBillStatusByTableName(String tableName, String source) {
        // Tries the source-specific key first, then the plain billstatus key. A blank value at
        // both levels gives the audited code. With a null source, the first key is the literal
        // text billstatus.null.
        String status = ImcConfigUtil.getValue(tableName, "billstatus." + source);
        if (StringUtils.isBlank(status)) {
            status = ImcConfigUtil.getValue(tableName, "billstatus");
        }
        return StringUtils.isBlank(status) ? BillStatusEnum.AUDIT_SUCCESS.getCode() : status;
    }

    /**
     * 单据状态对应的综合状态：暂存 11，已提交 12，已审核或免审核 01
     */
    public static String getComprehensiveStatusByBillStatus(String billStatus) {
        // The constant is compared first, so a null billStatus does not throw. It falls through to
        // 01, as does any unknown code.
        if (BillStatusEnum.TEMP_SAVE.getCode().equals(billStatus)) {
            return "11";
        }
        if (BillStatusEnum.IN_AUDIT.getCode().equals(billStatus)) {
            return "12";
        }
        return "01";
    }

    /**
     * 上查：打开这些原始单据的列表
     */
    public static void trackupOriginalBill(kd.bos.form.plugin.AbstractFormPlugin plugin, String entity, java.util.Set<Object> billIds) {
        // Passes the same ids through to the list page of the given entity.
        kd.imc.bdm.common.util.ViewUtil.openTrackListPage(plugin, entity, billIds);
    }

    /**
     * 原始单据关联的下游单据按所在实体分开：已开发票、待开发票、红字信息表、红字确认单
     */
    public static void matchBillTrackDown(List<Object> billIds, java.util.Set<Object> successInvIds, java.util.Set<Object> unSuccessInvIds,
                                          java.util.Set<Object> redInfoIds, java.util.Set<Object> redConfirmBillIds) {
        // Collects the target ids of every relation whose source is one of the given bills.
        Object[] targetIds = QueryServiceHelper.query("sim_bill_inv_relation", "tbillid", new QFilter("sbillid", "in", billIds).toArray())
                .stream().map(relation -> relation.get("tbillid")).toArray();
        // Entities and sets are paired by index, so both must keep the same order and length. A
        // target found in sim_vatinvoice goes into successInvIds, one in sim_red_info goes into
        // redInfoIds, and so on. The four sets must be non-null and mutable, because they are
        // filled in place.
        String[] entities = {"sim_vatinvoice", "sim_invoice_wait", "sim_red_info", "sim_red_confirm_bill"};
        List<java.util.Set<Object>> sets = java.util.Arrays.asList(successInvIds, unSuccessInvIds, redInfoIds, redConfirmBillIds);
        for (int i = 0; i < entities.length; i++) {
            for (DynamicObject target : QueryServiceHelper.query(entities[i], "id", new QFilter("id", "in", targetIds).toArray())) {
                sets.get(i).add(target.get("id"));
            }
        }
    }

    /** 红字专票（税控，非影像版）：按红字信息表开具 */
    public static boolean isRedInfo(DynamicObject bill) {
        // The constant -1 is compared first, so a null billproperties returns false. All three
        // conditions must hold.
        return "-1".equals(bill.getString("billproperties")) && InvoiceUtils.isSpecialInvoice(bill.getString("invoicetype"))
                && !AllEleAuthHelper.isElePaper(bill.getString("iselepaper"));
    }

    /** 已填原蓝票：有蓝票号码，税控发票还须有蓝票代码 */
    public static boolean isFilledBlue(DynamicObject bill) {
        // For example, an all-electronic invoice with a number and no code counts as filled, while
        // a tax-control invoice with the same number but a blank code does not.
        return StringUtils.isNotBlank(bill.get("blueinvoiceno"))
                && (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) || StringUtils.isNotBlank(bill.get("blueinvoicecode")));
    }

    /** 一次处理的单据数上限（设置 sim.bill_limit_count，默认200） */
    public static int getBillLimitCount() {
        return limit("bill_limit_count", 200);
    }

    /** 一次处理的明细行数上限（设置 sim.bill_item_limit_count，默认2000） */
    public static int getBillItemLimitCount() {
        return limit("bill_item_limit_count", 2000);
    }

    private static int limit(String key, int defaultValue) {
        String value = ImcConfigUtil.getValue("sim", key);
        // A blank value gives the default, and surrounding spaces are trimmed, so " 500 " yields
        // 500. Non-numeric text such as "500 rows" throws NumberFormatException from parseInt.
        return StringUtils.isBlank(value) ? defaultValue : Integer.parseInt(value.trim());
    }

    /** 未取消的回填记录 */
    public static QFilter notCancelFilter() {
        // Uses != rather than =, so a row passes whenever its iscancel holds any value other than
        // 1.
        return new QFilter("iscancel", "!=", "1");
    }

    /**
     * 红字确认单单据与所选确认单的税额尾差：税额不同（差额不超过参数 negativebilldiff）的单据逐行列出
     */
    public static StringBuilder getNegativeBillDiffError(DynamicObject[] bills) {
        StringBuilder errors = new StringBuilder();
        for (DynamicObject bill : bills) {
            // Bills that are not red confirmation bills, or that have no infocode, are skipped
            // without any error.
            if (!RedConfirmHelper.isRedConfirmBill(bill) || StringUtils.isBlank(bill.get("infocode"))) {
                continue;
            }
            // The bill's infocode is matched against the confirmation form number. If no form is
            // found, the bill is skipped rather than reported.
            DynamicObject confirm = QueryServiceHelper.queryOne("sim_red_confirm_bill", "totaltax",
                    new QFilter("number", "=", bill.getString("infocode")).toArray());
            if (confirm == null) {
                continue;
            }
            // The difference is bill tax minus form tax. For example, a bill at -100.03 against a
            // form at -100.00 gives -0.03, which is listed. signum ignores scale, so -100.00 and
            // -100.0 count as equal.
            BigDecimal diff = bill.getBigDecimal("totaltax").subtract(confirm.getBigDecimal("totaltax"));
            if (diff.signum() != 0) {
                errors.append(String.format(ResManager.loadKDString("单据编号%1$s与红字确认单%2$s税额尾差%3$s", "BillHelper_1", "imc-sim-common"),
                        bill.getString("billno"), bill.getString("infocode"), diff.toPlainString())).append("\r\n");
            }
        }
        // Returns an empty builder when nothing differs, so callers can test length() against
        // zero.
        return errors;
    }

    /**
     * 开票前校验并选择开票设备：数电特定业务（不动产）须有不动产明细；通过后打开选择设备界面（sim_select_device），关闭后回调 btn_clickopeninvoice
     */
    public static void checkIssuePushSpecialCodeRemark(AbstractFormPlugin plugin, DynamicObject[] bills, Set<Object> typeSet) {
        // The real-estate check runs over every bill before anything opens, so one failing bill
        // aborts the whole batch and its number appears in the message.
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject bill : bills) {
            String specialType = bill.getString("specialtype");
            if (("E05".equals(specialType) || "E06".equals(specialType)) && bill.getDynamicObjectCollection("estatesales").isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s为不动产特定业务，请补充不动产信息", "BillHelper_2", "imc-sim-common"),
                        bill.getString("billno")));
            }
            // Sums totalamount over all bills to get confirmAmount. For example, 100.00 and 250.50
            // give 350.50.
            amount = amount.add(bill.getBigDecimal("totalamount"));
        }
        // Org, invoice type, seller, paper flag and jqbh are taken from the first bill only, so
        // the batch must share them. An empty bills array throws ArrayIndexOutOfBoundsException
        // here.
        DynamicObject first = bills[0];
        Map<String, Object> params = new HashMap<>();
        params.put("pks", new JSONArray(Arrays.stream(bills).map(DynamicObject::getPkValue).collect(Collectors.toList())));
        params.put("orgid", DynamicObjectUtil.getDynamicObjectLongValue(first.get("orgid")));
        params.put("invoicetype", first.getString("invoicetype"));
        params.put("salertaxno", first.getString("salertaxno"));
        params.put("iselepaper", first.getString("iselepaper"));
        params.put("jqbh", first.getString("jqbh"));
        // issuetype is -1 if any selected type is -1, otherwise 1. typeSet must hold String
        // values, because contains compares against the String "-1".
        params.put("issuetype", typeSet.contains("-1") ? "-1" : "1");
        params.put("confirmAmount", amount.toPlainString());
        ViewUtil.openDialog(plugin, params, "sim_select_device", "btn_clickopeninvoice");
    }

    /** 清除单据在开票工作台的暂存数据（sim_bill_workbench） */
    public static void clearWorkbench(Object[] billIds) {
        // An empty id array skips the delete call entirely, so no IN filter with zero values is
        // built.
        if (billIds.length > 0) {
            DeleteServiceHelper.delete("sim_bill_workbench", new QFilter("billid", "in", billIds).toArray());
        }
    }

    public static void clearWorkbench(ListSelectedRowCollection rows) {
        // Delegates using the primary keys of the selected rows.
        clearWorkbench(rows.getPrimaryKeyValues());
    }

    /** 下查：打开单据已开的发票列表 */
    public static void nextQuery(AbstractFormPlugin plugin, Object[] billIds) {
        // Each relation row whose source is one of the bills contributes its tbillid as an id to
        // show.
        Object[] invoiceIds = Arrays.stream(BusinessDataServiceHelper.load("sim_bill_inv_relation", "tbillid",
                new QFilter("sbillid", "in", billIds).toArray())).map(r -> r.get("tbillid")).toArray();
        // With no relation rows, the user gets a tip and the method returns early instead of
        // opening an empty list.
        if (invoiceIds.length == 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有下游单据", "BillHelper_3", "imc-sim-common"));
            return;
        }
        ViewUtil.openListPage(plugin, new QFilter("id", "in", invoiceIds), "sim_vatinvoice", "nextquery");
    }

    /** 上查：打开单据的来源单据（sourcebilltype 的 sourcebillid）；没有来源时提示并返回 false */
    public static boolean originalBillTrackup(AbstractFormPlugin plugin, String entityId, Object[] billIds) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityId, "sourcebilltype,sourcebillid", new QFilter("id", "in", billIds).toArray());
        // Bills without a sourcebilltype are dropped. If none remain, the user gets a tip and the
        // method returns false.
        List<DynamicObject> sourced = Arrays.stream(bills).filter(b -> StringUtils.isNotBlank(b.get("sourcebilltype"))).collect(Collectors.toList());
        if (sourced.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有上游单据", "BillHelper_4", "imc-sim-common"));
            return false;
        }
        Object[] sourceIds = sourced.stream().map(b -> b.get("sourcebillid")).toArray();
        // Only the first sourced bill's sourcebilltype chooses the list entity. Ids of bills
        // sourced from another entity stay in the filter but are looked up in that one entity.
        ViewUtil.openListPage(plugin, new QFilter("id", "in", sourceIds), sourced.get(0).getString("sourcebilltype"), "trackup");
        return true;
    }

    /** 列表上查所选单据 */
    public static void originalBillTrackup(AbstractListPlugin plugin) {
        // Casts the view to IListView to read the selected rows, so the plugin's view must be a
        // list view or the cast throws ClassCastException.
        originalBillTrackup(plugin, "sim_original_bill", ((IListView) plugin.getView()).getSelectedRows().getPrimaryKeyValues());
    }

    /**
     * 指定了红字确认单的匹配单（matchtarget 2）与所指定确认单的税额尾差：不为零的逐张列出
     */
    public static StringBuilder getMatchNegativeBillDiffError(java.util.Collection<DynamicObject> matchBills) {
        StringBuilder errors = new StringBuilder();
        Set<Object> done = new java.util.HashSet<>();
        for (DynamicObject row : matchBills) {
            // Skips rows whose matchtarget is not 2. done.add runs only for the remaining rows and
            // returns false on a repeat id, so a match bill that appears in several rows is
            // checked once.
            if (!"2".equals(row.getString("matchtarget")) || !done.add(row.get("id"))) {
                continue;
            }
            // Loads the full match bill so its lines and each line's confirm sub-entries can be
            // walked.
            DynamicObject matchBill = BusinessDataServiceHelper.loadSingle(row.get("id"), "sim_match_bill");
            Set<Object> confirmIds = new java.util.HashSet<>();
            // confirmIds is a set, so a form referenced by several lines is added once and its tax
            // is counted once.
            matchBill.getDynamicObjectCollection("sim_original_bill_item").forEach(item ->
                    item.getDynamicObjectCollection("confirmsubentryentity").forEach(sub -> confirmIds.add(sub.get("redconfirmpk"))));
            BigDecimal tax = BigDecimal.ZERO;
            for (DynamicObject confirm : BusinessDataServiceHelper.load("sim_red_confirm_bill", "totaltax",
                    new QFilter("id", "in", confirmIds).toArray())) {
                tax = tax.add(confirm.getBigDecimal("totaltax"));
            }
            // Uses applytax from the incoming row, not from the loaded bill. For example, applytax
            // -300.05 against forms of -200.00 and -100.00 gives -0.05, which is listed.
            BigDecimal diff = row.getBigDecimal("applytax").subtract(tax);
            if (diff.signum() != 0) {
                errors.append(String.format(ResManager.loadKDString("单据编号%1$s与红字确认单税额尾差%2$s", "BillHelper_5", "imc-sim-common"),
                        row.getString("billno"), diff.toPlainString())).append("\r\n");
            }
        }
        return errors;
    }

    /** 上查：打开这些单据（单据关系 sim_bill_inv_relation 的下游 tbillid）的来源原始单据；没有时提示 */
    public static void trackup(AbstractFormPlugin plugin, String entity, Object[] billIds) {
        // Follows relations backwards: the given ids are matched as targets, and their sources are
        // collected into a set, which drops repeats.
        java.util.Set<Object> sourceIds = QueryServiceHelper.query("sim_bill_inv_relation", "sbillid", new QFilter("tbillid", "in", billIds).toArray())
                .stream().map(relation -> relation.get("sbillid")).collect(Collectors.toSet());
        if (sourceIds.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有上游单据", "BillHelper_4", "imc-sim-common"));
            return;
        }
        // Opens the collected sources in the sim_original_bill list.
        trackupOriginalBill(plugin, "sim_original_bill", sourceIds);
    }
}
