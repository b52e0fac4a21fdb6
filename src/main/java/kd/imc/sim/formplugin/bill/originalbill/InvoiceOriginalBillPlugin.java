/*
 * Drives the invoice-application bill list (sim_original_bill). It narrows the list to bill
 * numbers passed in when the page opens, and sends toolbar clicks to flows that validate first and
 * then open a dialog, for one-click issuing, processing, preview, voiding, invoice back-fill,
 * withdrawal, closing and manual write-off. Most flows load the selected rows by primary key and
 * check state codes, organisation permission and that the selection agrees with itself, then
 * either show a tip and stop or open a dialog or confirm box. The confirm box's callback id picks
 * the follow-up in confirmCallBack. The page cache carries one-shot filter flags and the red or
 * blue type of the last checked selection. checkSpecialBill is the shared gate that loads bills
 * and applies the count, detail, red-confirmation and device rules of issuing operations.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.table.OriginalBillConstant;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.CurrencyHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.helper.SynchronizationQuotaHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.SimCommonConstant;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;
import kd.imc.sim.common.helper.FiArFinArBillHelper;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.common.helper.SimCallBackHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginSelectInvoiceControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginIssueControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginPreviewIssueControl;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

public class InvoiceOriginalBillPlugin extends AbstractInvoiceOriginalBillWorkbenchPlugin implements SimFormPluginConstellationUntrans {

    private static final Log LOGGER = LogFactory.getLog(InvoiceOriginalBillPlugin.class);

    /**
     * Used both as the form id and as the callback key of the invoice-selection dialog opened
     * after a successful reverse operation.
     */
    public static final String SIM_ORIGIN_SELECT = "sim_origin_select";

    /**
     * Page-cache key that is also stored as its own value. Once it is present, filterContainerInit
     * returns at once, so a page opened with billNos clears its filter defaults a single time.
     */
    private static final String SIM_ORIGIN_BILL_FILTER = "sim_origin_bill_filter";

    /**
     * Page-cache flag for setFilter. The scheme QFilters are cleared only on the first setFilter
     * call of the page; later calls keep what the user chose and only add the billno filter.
     */
    private static final String SIM_ORIGIN_BILL_SCHEME_FILTER = "sim_origin_bill_scheme_filter";

    /**
     * When the page is opened with billNos, or with preoriginal set to true, this clears the
     * default value of every common filter column, so saved defaults do not narrow the list
     * further. Only the billNos path writes SIM_ORIGIN_BILL_FILTER. The early return therefore
     * stops both paths once billNos has been handled, while a preoriginal-only page clears the
     * defaults on every call.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        String filter = getPageCache().get(SIM_ORIGIN_BILL_FILTER);
        if (StringUtils.isNotBlank(filter)) {
            return;
        }
        String billNos = (String) getView().getFormShowParameter().getCustomParam("billNos");
        if (StringUtils.isNotBlank(billNos)) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                commonFilterColumn.setDefaultValue(null);
            }
            getPageCache().put(SIM_ORIGIN_BILL_FILTER, SIM_ORIGIN_BILL_FILTER);
        }

        Boolean preoriginal = (Boolean) getView().getFormShowParameter().getCustomParam("preoriginal");
        // The isNotBlank test comes first, so a missing preoriginal parameter fails the condition
        // before the Boolean is unboxed by the second operand.
        if (StringUtils.isNotBlank(preoriginal) && preoriginal) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                commonFilterColumn.setDefaultValue(null);
            }
        }
    }

    /**
     * Restricts the list to the comma-separated billNos custom parameter. For example, "A001,A002"
     * becomes billno in [A001, A002]. The custom filter is added on every call, while the scheme
     * filters are dropped only on the first call, as the cached flag shows.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        String billNos = (String) getView().getFormShowParameter().getCustomParam("billNos");
        if (StringUtils.isNotBlank(billNos)) {
            try {
                String filter = getPageCache().get(SIM_ORIGIN_BILL_SCHEME_FILTER);
                if(StringUtils.isBlank(filter)){
                    e.getQFilters().clear();
                    getPageCache().put(SIM_ORIGIN_BILL_SCHEME_FILTER, SIM_ORIGIN_BILL_SCHEME_FILTER);
                }
                // split(",") keeps each piece exactly as written, so any space after a comma
                // becomes part of the number being matched.
                e.getCustomQFilters().add(new QFilter("billno", "in", billNos.split(",")));
            } catch (Exception e1) {
                // ignore
            }
        }
    }

    /**
     * Runs once the list data is created and before any user action. It asks HiddenButtonHelper to
     * hide the close entry for the "workout" key, synchronises tax quota numbers per organisation,
     * and then lets BotpHelper process historical data.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        HiddenButtonHelper.hideClose(this, "workout");
        SynchronizationQuotaHelper.syncNowTaxQuotaNoByOrg();
        // 处理历史数据
        BotpHelper.dealHistoryData();
    }

    /**
     * Dispatches toolbar clicks by item key. The selection is read once before the switch, and
     * each branch checks its own selection size. Most validation failures surface as
     * KDBizException thrown from helpers, which ends the click with an error message.
     * beforeItemClick runs first and has already rejected closed bills for the keys it checks.
     */
    @Override
    public void itemClick (ItemClickEvent evt) {
        String key = evt.getItemKey();
        ListSelectedRowCollection rows = ((IListView)this.getView()).getSelectedRows();
        switch (key) {
            case "btn_import":
                // The import dialog opens only after the import permission check.
                // sim_original_bill_import serves as both form id and callback key.
                PermissionHelper.checkPermission(this, ImcPermItemEnum.IMC_IMPORT);
                ViewUtil.openDialog(this, null, "sim_original_bill_import", "sim_original_bill_import");
                break;
            case "btn_bill_withdraw":
                billWithDraw(rows);
                break;
            case "issuepush":
                // One-click issue needs at least one selected row. After that, checkSpecialBill
                // (limits, details, red confirmation, device), the organisation permission check
                // and issuePush run in that order, so batch-shape errors are reported before
                // permission errors.
                if (rows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "InvoiceOriginalBillPlugin_1", "imc-sim-formplugin"), SimCommonConstant.SHOW_TIME);
                    return;
                }
                DynamicObject[] dynamicObjects =
                    checkSpecialBill(rows.getPrimaryKeyValues(), "一键开票");
                CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(this, ImcPermItemEnum.IMC_SIM_OPEN_INVOICE,
                    dynamicObjects);
                issuePush(dynamicObjects);
                break;
            case "addrelateinvoice":
                addRelateInvoice(rows);
                break;
            case "cancelrelateinvoice":
                cancelRelateInvoice(rows);
                break;
            case "queryinvoices":
                queryInvoices(rows);
                break;
            // 表头部分开票操作
            case "bill_pratiques_part":
                openPartWorkBench(((IListView) getView()).getSelectedRows());
                break;
            case "bill_process":
            case "bill_tempsave_preview":
                // Processing and temp-save preview share this path. Both pass "单据处理", so both get
                // the issuing checks. The flag adds the positive, all-electronic check of
                // checkBillTempSavePreview only for bill_tempsave_preview, and billProcess
                // receives the same flag.
                DynamicObject[] bills = checkSpecialBill(rows.getPrimaryKeyValues(), "单据处理", "bill_tempsave_preview".equals(key));
                billProcess(bills, "bill_tempsave_preview".equals(key));
                break;
            case "bill_process_preview":
                // Preview issue runs the issuing checks under "预览开票" and then the special-code
                // remark check on the bills that checkSpecialBill returns.
                DynamicObject[] previeBills = checkSpecialBill(rows.getPrimaryKeyValues(), "预览开票");
                // 校验特殊事项备注信息
                checkBillPreviewSpecialCodeRemark(previeBills);
                break;
            case "cancel_invoice":
                cancelBillInvoice(rows);
                break;
            case "billcopy":
                // This branch copies nothing itself. It only rejects the click, by throwing, when
                // any selected bill has an empty sim_original_bill_item collection; the message
                // names that bill's number.
                DynamicObject[] oriBills = BusinessDataServiceHelper.load("sim_original_bill",
                    String.join(",","sim_original_bill_item","billno"), new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray());
                for (DynamicObject oriBill : oriBills) {
                    DynamicObjectCollection items = oriBill.getDynamicObjectCollection("sim_original_bill_item");
                    if (items.size() == 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s没有明细不能复制",
                            "InvoiceOriginalBillPlugin_9",
                            "imc-sim-formplugin"), oriBill.getString("billno")));
                    }
                }
                break;
            case "chongxiao":
                // Manual write-off applies only to closed bills (closestatus "1"). The first open
                // bill throws. The confirm text counts the loaded bills, and the write-off itself
                // runs in confirmCallBack under the same "chongxiao" id.
                oriBills = BusinessDataServiceHelper.load("sim_original_bill",
                    "closestatus,billno", new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray());
                for (DynamicObject oriBill : oriBills) {
                    if (!"1".equals(oriBill.getString("closestatus"))) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s非关闭状态不能手工冲销下推的应收单",
                            "InvoiceOriginalBillPlugin_85",
                            "imc-sim-formplugin"), oriBill.getString("billno")));
                    }
                }
                ViewUtil.openNormalConfirm(this, String.format(ResManager.loadKDString("确认将选中的%s条开票申请单下推的财务应收单冲销吗？",
                        "InvoiceOriginalBillPlugin_86", "imc-sim-formplugin"), oriBills.length), "chongxiao");
                break;
            // closebill does nothing here because beforeItemClick handles it and cancels the
            // click.
            case "closebill":
            default:
                break;

        }
    }


    /**
     * Fails the whole batch on the first bill whose totalamount is zero or negative, or whose
     * invoicetype InvoiceUtils.isAllEInvoice does not accept. For example, a total of 0.00 or
     * -50.00 throws even when the type is all-electronic.
     */
    private void checkBillTempSavePreview(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // 正数
            if (bill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) <= 0
                || !InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))) {
                throw new KDBizException(ResManager.loadKDString(
                    "只有单据性质为“正数”、发票种类为”数电发票（普通发票）”“数电发票（增值税专用发票）”、单据状态为“正常”的开票申请单才能进行发票预览。",
                    "InvoiceOriginalBillPlugin_123", "imc-sim-formplugin"));
            }

        }
    }

    /**
     * One-click issue chain. checkBill decides whether to go on and fills typeSet with "1" (blue)
     * or "-1" (red). Next, red normal-invoice reason info is checked. Any error messages open a
     * confirm box listing them one per line and the flow stops. Otherwise corrected bills from the
     * update list are saved, and the special-code remark check runs last with the same typeSet.
     */
    private void issuePush(DynamicObject[] dynamicObjects) {

        HashSet<Object> typeSet = Sets.newHashSet();
        if (!checkBill(dynamicObjects, typeSet)) {
            return;
        }
        CheckResult result = OriginalBillFormEditUtil.checkNormalRedReasonInfo(dynamicObjects, true, false);
        ArrayList<String> errMsgList = result.getErrMsgList();
        if (!errMsgList.isEmpty()) {
            String errMsg = String.join("\r\n", errMsgList);
            ViewUtil.openConfirm("normal_red_invoice",
                    ResManager.loadKDString("以下红字普票数据存在问题，请修正",
                            "InvoiceOriginalBillPlugin_4", "imc-sim-formplugin"),
                    this, ResManager.loadKDString("取消",
                            "InvoiceOriginalBillPlugin_5", "imc-sim-formplugin"),
                    ResManager.loadKDString("确认",
                            "InvoiceOriginalBillPlugin_6", "imc-sim-formplugin"), errMsg);
            return;
        }
        ArrayList<DynamicObject> updateList = result.getUpdateList();
        // The save is skipped when the check produced no corrected bills.
        if (!updateList.isEmpty()) {
            ImcSaveServiceHelper.update(updateList.toArray(new DynamicObject[] {}));
        }
        // 一键开票时 校验特殊事项备注信息
        BillHelper.checkIssuePushSpecialCodeRemark(this, dynamicObjects, typeSet);
    }

    /**
     * Convenience overload for callers that are not a temp-save preview.
     */
    public DynamicObject[] checkSpecialBill(Object[] billIds, String description) {
        return checkSpecialBill(billIds, description, false);
    }

    // 校验之后，会返回原始单据列表，便于后续操作使用单据
    public DynamicObject[] checkSpecialBill(Object[] billIds, String description, boolean isTempSavePreview) {
        // Null or empty ids return an empty array without any query. Only the three issuing
        // descriptions ("单据处理", "预览开票", "一键开票") get the count limit, the per-bill detail limit,
        // the red-confirmation checks and the device check. Other descriptions, such as "作废发票"
        // from the void flow, still go through checkOnlyType, checkDescription and, when flagged,
        // the temp-save check.
        if (billIds == null || billIds.length == 0) {
            return new DynamicObject[0];
        }
        // 判断是否是开票操作：单据处理，预览开票，一键开票
        boolean isIssueOperate = "预览开票".equals(description) || "一键开票".equals(description)
                || "单据处理".equals(description);

        if (isIssueOperate) {
            int limitCount = BillHelper.getBillLimitCount();
            // The count is checked before any bill is loaded. For example, if getBillLimitCount
            // returned 200, selecting 201 bills would throw at once with the limit in the message.
            if (billIds.length > limitCount) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("最多提交%s个单据", "InvoiceOriginalBillPlugin_76",
                                "imc-sim-formplugin"), limitCount));
            }
        }
        DynamicObject[] oriBills = OriginalBillHelper.queryOriginalbillsByIds(billIds);
        // 校验单据明细条数
        if (isIssueOperate) {
            // The detail-count check runs before the not-found test, so when no bill is found it
            // receives an empty array.
            checkBillItemLimitSize(oriBills);
        }
        // Reached when none of the ids resolve to a bill, for example rows removed after the list
        // was displayed.
        if (oriBills.length == 0) {
            throw new KDBizException(ResManager
                    .loadKDString("未查询到相关开票申请单", "InvoiceOriginalBillPlugin_12", "imc-sim-formplugin"));
        }

        // 暂存预览单据校验
        if (isTempSavePreview) {
            checkBillTempSavePreview(oriBills);
        }
        OriginalBillPluginIssueControl.checkOnlyType(oriBills);
        // Red-confirmation checks run per bill only for issuing operations. checkDescription runs
        // for every bill, so one bill whose billsourcetype does not fit the operation fails the
        // whole batch.
        for (DynamicObject oriBill : oriBills) {
            Object billSourceType = oriBill.get("billsourcetype");
            if(isIssueOperate) {
                checkRedConfirmInfo(oriBill, description);
            }
            OriginalBillPluginPreviewIssueControl.checkDescription(description, billSourceType);
        }

        // 开票操作时校验设备信息，数电发票和数电纸票不校验
        boolean isAllEle = InvoiceUtils.isAllEInvoice(oriBills[0].getString("invoicetype")) || AllEleAuthHelper.isElePaper(oriBills[0].getString("iselepaper"));
        if(isIssueOperate && !isAllEle){
            DynamicObject[] equipment = EquipmentUtil
                    .getEquipmentByOrgId(DynamicObjectUtil.getDynamicObjectLongValue(oriBills[0].get("orgid")));
            // A null or empty equipment array stops the operation with a "device cannot be empty"
            // error.
            if (equipment == null || equipment.length == 0) {
                throw new KDBizException(
                        ResManager.loadKDString("设备不能为空", "InvoiceOriginalBillPlugin_13",
                                "imc-sim-formplugin"));
            }
        }
        return oriBills;
    }

    /**
     * Applies only to bills that RedConfirmHelper treats as red-confirmation bills. During
     * processing ("单据处理") a bill without infocode passes unchecked. With an infocode, or for any
     * other issuing description, both the confirmation info and the not-already-used check run,
     * and either may throw.
     */
    private void checkRedConfirmInfo(DynamicObject oriBill, String description){
        if(RedConfirmHelper.isRedConfirmBill(oriBill)){
            // 单据处理时，仅在已有红字确认单编号时校验
            if("单据处理".equals(description)){
                String infoCode = oriBill.getString("infocode");
                if(StringUtils.isNotBlank(infoCode)){
                    RedConfirmHelper.checkOriginalBillRedConfirmInfo(oriBill);
                    //校验单据中的红字确认单是否被使用过
                    RedConfirmHelper.checkRedConfirmBillNoUsed(oriBill);
                }
            }else {
                RedConfirmHelper.checkOriginalBillRedConfirmInfo(oriBill);
                //校验单据中的红字确认单是否被使用过
                RedConfirmHelper.checkRedConfirmBillNoUsed(oriBill);
            }
        }
    }

    /**
     * 关闭单据
     */
    private void closeBill(ListSelectedRowCollection rows) {
        // Called from beforeItemClick for closebill, which also means it runs with an empty
        // selection and throws here. The method only checks close permission against the first
        // bill's organisation and opens a confirm box. The close itself is invoked in
        // confirmCallBack once the user accepts.
        Object[] primaryKeys = rows.getPrimaryKeyValues();
        if (primaryKeys.length == 0) {
            throw new KDBizException(ResManager
                .loadKDString("请先选择需要关闭的单据", "InvoiceOriginalBillPlugin_14", "imc-sim-formplugin"));
        }
        DynamicObject[] originalBills = BusinessDataServiceHelper.load("sim_original_bill",
            String.join(",", "invoicetype", "orgid", "billproperties", "billcomplete","systemsource","closestatus","billno"),
            new QFilter("id", "in", primaryKeys).toArray());

        // Only the first element of this set decides the message below; the existing comment
        // treats a batch as having one source.
        HashSet<String> systemSourceSet = new HashSet<>();
        List<String> easSystems = CallbackHelperUtil.getEasSystemSource();
        for (DynamicObject originalBill : originalBills) {
            systemSourceSet.add(originalBill.getString("systemsource"));
        }

        //一批单据系统来源一样，就直接拿第一个
        PermissionHelper.checkOrgPermission(this, ImcPermItemEnum.IMC_CLOSEBILLS,
            DynamicObjectUtil.getDynamicObjectLongValue(originalBills[0].get("orgid")));

        // Sources listed by getEasSystemSource get callback id closeEASBills and its wording, any
        // other source gets closeBills. Both ids lead to the same close branch in confirmCallBack;
        // only the message differs.
        if(easSystems.contains(systemSourceSet.iterator().next())){
            ViewUtil.openConfirm("closeEASBills", ResManager
                    .loadKDString("关闭开票申请单后，将释放上游单据的可下推金额，您可以从上游业务单据重新下推开票申请单进行重开。", "InvoiceOriginalBillPlugin_24",
                            "imc-sim-formplugin"), this, ResManager.loadKDString("取消",
                    "InvoiceOriginalBillPlugin_5", "imc-sim-formplugin"), ResManager.loadKDString("确认", "InvoiceOriginalBillPlugin_6",
                    "imc-sim-formplugin"));
        }else{
            ViewUtil.openConfirm("closeBills", ResManager
                            .loadKDString("关闭开票申请单，将释放上游单据的关联下推金额，您需要从上游单据下推发票云进行重开；不能在开票申请单上继续下推重新开票。", "InvoiceOriginalBillPlugin_25", "imc-sim-formplugin"), this, ResManager.loadKDString("取消",
                    "InvoiceOriginalBillPlugin_5", "imc-sim-formplugin"), ResManager.loadKDString("确认", "InvoiceOriginalBillPlugin_6",
                    "imc-sim-formplugin"));
        }


    }

    /**
     * Void flow for exactly one bill. The bill passes checkSpecialBill with the non-issuing
     * description "作废发票" and the author check. queryBillRelateInvoices then collects the invoice
     * ids that may be voided, and an empty result ends with a tip. The dialog receives those keys,
     * the bill id and the parent form, and returns on callback msg_inv_abolish.
     */
    private void cancelBillInvoice(ListSelectedRowCollection rows) {
        Object[] primaryKeyValues = rows.getPrimaryKeyValues();
        if (primaryKeyValues.length == 0) {
            throw new KDBizException(ResManager
                    .loadKDString("请先勾选单据，再进行作废", "InvoiceOriginalBillPlugin_27",
                            "imc-sim-formplugin"));
        }
        if (primaryKeyValues.length > 1) {
            throw new KDBizException(ResManager
                    .loadKDString("一次只能勾选一个单据数据进行作废", "InvoiceOriginalBillPlugin_28",
                            "imc-sim-formplugin"));
        }
        DynamicObject[] dynamicObjects =
            checkSpecialBill(rows.getPrimaryKeyValues(), "作废发票");
        // 权限校验
        CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(this, ImcPermItemEnum.IMC_SIM_CANCEL_INVOICE,
            dynamicObjects);
        Map<String, Object> customParams = new HashMap<>(4);
        Object[] pks = queryBillRelateInvoices(primaryKeyValues[0]);
        if (pks.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("该单据没有关联发票",
                    "InvoiceOriginalBillPlugin_30", "imc-sim-formplugin"));
            return;
        }
        customParams.put("keys", pks);
        customParams.put("billId", primaryKeyValues[0]);
        customParams.put("ParentForm", "sim_original_bill");
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
            "iselepaper", new QFilter("id", "in", pks).toArray());
        // The first loaded invoice chooses the dialog form: electronic paper uses
        // sim_inv_choose_abo_alle, anything else sim_inv_choose_abolish.
        if(AllEleAuthHelper.isElePaper(invoices[0].getString("iselepaper"))){
            ViewUtil.openDialog(this, ResManager.loadKDString("发票信息", "InvoiceOriginalBillPlugin_97",
                    "imc-sim-formplugin"), customParams, "sim_inv_choose_abo_alle", "msg_inv_abolish");
        }else{
            ViewUtil.openDialog(this, ResManager.loadKDString("发票信息", "InvoiceOriginalBillPlugin_97",
                    "imc-sim-formplugin"), customParams, "sim_inv_choose_abolish", "msg_inv_abolish");
        }

    }

    /**
     * Finds the invoice ids that can be voided or reversed for one bill, throwing when
     * FiArFinArBillHelper returns a message for any of them or when paper kinds are mixed. Bills
     * with source type "C" carry the invoice code and number themselves, and a missing code,
     * number or invoice gives an empty array. Other bills go through sim_bill_inv_relation rows
     * not marked deleted, whose tbillid values are looked up both as red-info ids and as invoice
     * ids.
     */
    private Object[] queryBillRelateInvoices(Object primaryKeyValue) {
        DynamicObject oriBill = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "sim_original_bill");
        if("C".equals(oriBill.getString("billsourcetype"))){
            String invoiceCode = oriBill.getString("invoicecode");
            String invoiceNo = oriBill.getString("invoiceno");
            if(StringUtils.isBlank(invoiceCode) || StringUtils.isBlank(invoiceNo)){
                return new Object[0];
            }else {
                DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    String.join(",", "iselepaper", "invoicecode", "invoiceno"), InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).toArray());
                if(invoice == null){
                    return new Object[0];
                }
                // 校验当前发票
                checkInvalidInvoice(new DynamicObject[]{invoice});
                // isCanRedOrCancelNew returns a message when the invoice may not be voided or
                // reversed; any non-blank text aborts with that message.
                String errmsg = FiArFinArBillHelper.isCanRedOrCancelNew(invoice, "");
                if(StringUtils.isNotBlank(errmsg)){
                    throw new KDBizException(errmsg);
                }
                return new Object[]{invoice.getPkValue()};
            }
        }

        // 查询关联信息
        DynamicObject[] array = BusinessDataServiceHelper.load("sim_bill_inv_relation",
            "tbillid", new QFilter("sbillid", "=", primaryKeyValue)
                .and("isdelete", "!=", "Y")
                .toArray());
        // No live relation means no invoices, so the caller shows its "no related invoice" tip.
        if(array.length == 0){
            return new Object[0];
        }
        ArrayList<Object> pks = new ArrayList<>();
        for (DynamicObject object : array) {
            pks.add(object.get("tbillid"));
        }
        // 原始单据的组织
        Object orgPk = oriBill.getDynamicObject("orgid").getPkValue();
        ArrayList<Object> pkArray = new ArrayList<>();
        // 查询红字信息
        QFilter filter = new QFilter("id", "in", pks.toArray(new Object[] {}));
        DynamicObject[] redInfo = BusinessDataServiceHelper.load("sim_red_info",
            PropertieUtil.getAllPropertiesSplitByComma("sim_red_info", true),
            filter.toArray());
        // Each red-info record contributes its infocode. Invoices in this organisation carrying
        // any of those codes are added and must each pass the void/red check; the paper-kind check
        // then runs over that group.
        if(redInfo.length > 0){
            ArrayList<Object> infoCodes = new ArrayList<>();
            for (DynamicObject object : redInfo) {
                infoCodes.add(object.get("infocode"));
            }
            // 通过红字信息编号查询发票
            QFilter invoiceFilter =
                new QFilter("infocode", "in", infoCodes.toArray(new Object[]{}))
                    .and("orgid", "=", orgPk);
            DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                String.join(",", "systemsource", "buyertype","invoicecode","invoiceno","iselepaper"), invoiceFilter.toArray());
            for (DynamicObject invoice : invoices) {
                pkArray.add(invoice.getPkValue());
                String errmsg = FiArFinArBillHelper.isCanRedOrCancelNew(invoice, "");
                if(StringUtils.isNotBlank(errmsg)){
                    throw new KDBizException(errmsg);
                }
            }
            checkInvalidInvoice(invoices);
        }
        // 通过发票ID再查询真正的发票
        DynamicObject[] invoiceArray = BusinessDataServiceHelper.load("sim_vatinvoice",
            String.join(",", "systemsource", "buyertype", "invoicecode", "invoiceno", "iselepaper"), new QFilter("id", "in", pks.toArray(new Object[]{})).toArray());
        for (DynamicObject invoice : invoiceArray) {
            if(StringUtils.isNotBlank(invoice.getString("invoicecode"))){
                pkArray.add(invoice.getPkValue());
                String errmsg = FiArFinArBillHelper.isCanRedOrCancelNew(invoice, "");
                if(StringUtils.isNotBlank(errmsg)){
                    throw new KDBizException(errmsg);
                }
            }
        }
        // 校验当前发票
        checkInvalidInvoice(invoiceArray);

        return pkArray.toArray();
    }

    /**
     * 校验作废发票数据中纸票和非纸票合法性
     */
    private void checkInvalidInvoice(DynamicObject[] invoiceArray) {
        // Compares every invoice's electronic-paper flag with that of the first invoice. One
        // mismatch throws, so a group must be all electronic paper or none. Null or empty input
        // passes.
        if (invoiceArray == null || invoiceArray.length == 0) {
            return;
        }
        // 判断纸票和非纸票不能同时存在
        String isElePaper = invoiceArray[0].getString("iselepaper");
        boolean elePaper = AllEleAuthHelper.isElePaper(isElePaper);
        for (DynamicObject invoice : invoiceArray) {
            boolean invElePaper = AllEleAuthHelper.isElePaper(invoice.getString("iselepaper"));
            if(elePaper != invElePaper){
                throw new KDBizException(
                        ResManager.loadKDString("所选单据的发票同时包含数电纸票和非数电纸票，请重新选择",
                                "InvoiceOriginalBillPlugin_33", "imc-sim-formplugin"));
            }
        }

    }

    /**
     * One-click issue gate, checked bill by bill. An approval state refused by
     * operationOriginalBill, several blue codes or numbers, confirmstate "2", or validstate other
     * than "0" shows a tip and returns false. A closed bill, a red-confirmation error or a
     * duplicated infocode throws instead. Each bill adds "-1" (red info) or "1" to typeSet and to
     * the select_bill_issyetype cache key, so the cache ends up holding the last bill's type.
     */
    public boolean checkBill(DynamicObject[] dynamicObjects, HashSet<Object> typeSet) {
        // Maps each infocode to the first bill number using it. For example, if bills B1 and B2
        // both carry code X, B1 is recorded and B2 throws with a message naming B2 and B1.
        HashMap<String, String> redConfirmBillNoMap = new HashMap<>();
        for (DynamicObject bill : dynamicObjects) {

            if (operationOriginalBill(bill.getString("billstatus"), "issuepush")) {
                getView()
                        .showTipNotification(
                                String.format(
                                        ResManager.loadKDString(
                                                "单据编号(%1$s)的单据审批状态为%2$s,不允许一键开票",
                                                "InvoiceOriginalBillPlugin_78", "imc-sim-formplugin"),
                                        bill.getString("billno"),
                                        getOriginalBillStatuNameByCode(bill.getString("billstatus"))),
                                2000);
                return false;
            }
            // 校验单据中是否存在不同的蓝票代码和蓝票号码 true为单据中存在多个蓝票代码和蓝票号码，不允许开具
            if (checkBlueInvoiceOriginalBill(bill)) {
                getView().showTipNotification(
                    String.format(ResManager.loadKDString("单据编号(%s)"
                            + "的单据包含多个蓝票代码和蓝票号码,不允许一键开票",
                        "InvoiceOriginalBillPlugin_35",
                        "imc-sim-formplugin"),
                        bill.getString("billno")), 2000);
                return false;
            }
            if ("2".equals(bill.getString("confirmstate"))) {
                getView().showTipNotification(
                        ResManager.loadKDString("只支持非“已申请”状态的单据才能进行处理，请重新选择。",
                                "InvoiceOriginalBillPlugin_36", "imc-sim-formplugin"));
                return false;
            }
            if (!"0".equals(bill.getString("validstate"))) {
                getView().showTipNotification(ResManager.loadKDString(
                        "只支持“正常”状态的单据才能进行处理，请重新选择",
                        "InvoiceOriginalBillPlugin_37", "imc-sim-formplugin"));

                return false;
            }
            if ("1".equals(bill.getString("closestatus"))) {
                // Unlike the checks above, a closed bill throws rather than returning false, so
                // the caller gets an error instead of a tip.
                throw new KDBizException(ResManager.loadKDString("" +
                    "只支持关闭状态为“未关闭”的单据进行处理，请重新选择",
                    "InvoiceOriginalBillPlugin_38",
                    "imc-sim-formplugin"));
            }

            if (RedConfirmHelper.isRedConfirmBill(bill)) {
                RedConfirmHelper.checkOriginalBillRedConfirmInfo(bill);
                String redConfirmBillNo = bill.getString("infocode");
                String billNo1 = bill.getString("billno");
                if (StringUtils.isNotBlank(redConfirmBillNo)) {
                    // 校验是否多选单据有重复红字确认单号
                    if (redConfirmBillNoMap.containsKey(redConfirmBillNo)) {
                        String billNo2 = redConfirmBillNoMap.get(redConfirmBillNo);
                        throw new KDBizException(
                                String.format(ResManager.loadKDString("单据%1$s和单据%2$s绑定的红字确认单编号重复，请重新选择",
                                        "InvoiceOriginalBillPlugin_79", "imc-sim-formplugin"), billNo1, billNo2));
                    } else {
                        redConfirmBillNoMap.put(redConfirmBillNo, billNo1);
                    }
                }
            }

            if (BillHelper.isRedInfo(bill)) {
                typeSet.add("-1");
                this.getPageCache().put("select_bill_issyetype", "-1");
            } else {
                typeSet.add("1");
                this.getPageCache().put("select_bill_issyetype", "1");
            }
        }

        // A batch that mixes "1" and "-1" is refused, and the cached type is removed so no stale
        // value remains for later steps.
        if (typeSet.size() > 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("必须相同的单据性质和发票种类才能批量操作", "InvoiceOriginalBillPlugin_0",
                            "imc-sim-formplugin"));
            this.getPageCache().remove("select_bill_issyetype");
            return false;
        }

        // For an all-red batch, the answer comes from isSpecialInvoice in its "isNotExsit" mode;
        // an all-blue batch passes.
        if (typeSet.iterator().next().equals("-1")) {
            return this.isSpecialInvoice(this, dynamicObjects, "isNotExsit");
        }

        return true;
    }

    /**
     * Opens sim_origin_bill_invoices for one bill, passing the ids under orginalBillPrimaryKey.
     * getRow refuses more than one row with a tip. The author check runs on the loaded bills
     * before the empty-selection return, and no callback key is given to the dialog.
     */
    private void queryInvoices(ListSelectedRowCollection rows) {
        Object[] primaryKeyValues = getRow(rows);
        DynamicObject[] dynamicObjects =
            BusinessDataServiceHelper.load("sim_original_bill","orgid",new QFilter("id","in", primaryKeyValues).toArray());
        // 当前组校验
        CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(this,
            ImcPermItemEnum.IMC_SIM_QUERYINVOICES, dynamicObjects);

        if (primaryKeyValues == null || primaryKeyValues.length == 0) {
            return;
        }
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("orginalBillPrimaryKey", primaryKeyValues);
        ViewUtil.openDialog(this, param, "sim_origin_bill_invoices", null);
    }

    /**
     * Adds invoices to bills by hand. Every bill must be in an approval state that
     * operationOriginalBill allows for addrelateinvoice and must have confirmstate "0"; validstate
     * "2" marks a bill whose issuing is finished. Any exception, including KDBizException from the
     * helpers, ends as a tip carrying its message.
     */
    private void addRelateInvoice(ListSelectedRowCollection rows) {
        try {
            Object[] primaryKeyValues = getRelateinvoiceRow(rows);
            if (primaryKeyValues == null) {
                return;
            }
            DynamicObject[] dynamicObjects =
                BusinessDataServiceHelper.load("sim_original_bill", String.join(",", "orgid", "billstatus",
                    "billno", "confirmstate", "validstate", "totalamount", "systemsource"),
                    new QFilter("id", "in", primaryKeyValues).toArray());

            // 当前组校验
            CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(this,
                ImcPermItemEnum.IMC_SIM_ADDRELATEINVOICE, dynamicObjects);

            // 开票结束状态的个数
            int endCount = 0;

            List<Long> pkList = new ArrayList<>(4);

            // Running sum of totalamount over the selection. For example, bills of 100.00 and
            // -100.00 sum to 0.00 and are refused below.
            BigDecimal allTotalAmount = BigDecimal.ZERO;

            Set<String> systemSourceSet = new HashSet<>(dynamicObjects.length);
            // 多选单据中存在销售发票单推送的单据时，不允许回填
            boolean hasXk = false;
            for (DynamicObject bill : dynamicObjects) {
                allTotalAmount = allTotalAmount.add(bill.getBigDecimal("totalamount"));
                if (operationOriginalBill(bill.getString("billstatus"),
                    "addrelateinvoice")) {
                    getView()
                        .showTipNotification(
                            String.format(
                                ResManager.loadKDString(
                                    "单据编号(%1$s)的单据审批状态为%2$s,不允许回填发票",
                                    "InvoiceOriginalBillPlugin_80",
                                    "imc-sim-formplugin"),
                                bill.getString("billno"),
                                getOriginalBillStatuNameByCode(bill.getString("billstatus"))),
                            2000);
                    return;
                }
                // The first bill whose application state is not "0" stops the flow with a tip.
                if (!"0".equals(bill.getString("confirmstate"))) {
                    getView().showTipNotification(ResManager.loadKDString("" +
                        "非\"未申请\"的单据不能再手动补充发票",
                        "InvoiceOriginalBillPlugin_41",
                        "imc-sim-formplugin"));
                    return;
                }
                // Finished bills are counted, and their ids kept, to choose between edit and view
                // mode.
                if ("2".equals(bill.getString("validstate"))) {
                    pkList.add(bill.getLong("id"));
                    endCount++;
                }

                // A single XKQJ-sourced bill anywhere in the selection restricts the back-fill to
                // that one bill, as checked after the loop.
                if ("XKQJ".equals(bill.getString("systemsource"))) {
                    hasXk = true;
                }

                // One Excel source value is stored as an empty string before distinct sources are
                // counted.
                systemSourceSet
                    .add("Kingdee_Excel".equals(bill.getString("systemsource")) ? ""
                        : bill.getString("systemsource"));

            }
            // 判断合计价税信息
            if (BigDecimalUtil.compareZero(allTotalAmount)) {
                getView().showTipNotification(ResManager.loadKDString("" +
                    "所选单据合计价税合计为零，不允许回填发票",
                    "InvoiceOriginalBillPlugin_121",
                    "imc-sim-formplugin"));
                return;
            }

            // Finished and unfinished bills cannot be mixed. For example, 3 bills with 1 finished
            // give endCount 1, which is not 3, and the flow stops. All finished opens in view
            // mode; none finished opens in edit mode.
            if (endCount != 0) {
                if (endCount != dynamicObjects.length) {
                    getView().showTipNotification(ResManager.loadKDString("" +
                        "开票结束的单据，不允许再次回填发票",
                        "InvoiceOriginalBillPlugin_42",
                        "imc-sim-formplugin"));
                    return;
                }
            }
            // 特殊场景校验
            if (hasXk && dynamicObjects.length > 1) {
                getView()
                    .showTipNotification(ResManager.loadKDString("销售发票单推送的单据只允许单张回填!",
                        "InvoiceOriginalBillPlugin_124",
                        "imc-sim-formplugin"));
                return;
            }
            // Bills from different systemsource values cannot be back-filled together.
            if(systemSourceSet.size() > 1){
                getView()
                    .showTipNotification(ResManager.loadKDString("不同业务系统的单据不能同时回填!",
                        "InvoiceOriginalBillPlugin_125",
                        "imc-sim-formplugin"));
                return;
            }


            HashMap<String, Object> param = new HashMap<String, Object>();
            param.put("primaryKey", StringUtils.join(primaryKeyValues, ","));
            // editType starts as "1" (bill-level back-fill) and changes to "2" only in the
            // finished-bill branch when no record lacks a detail id.
            String billEditType = "1"; // 单据级回填
            if (endCount == 0) { // 选择的都是开票未结束的单据
                param.put("permitEdit", "true");
            } else { // 选择开票结束的单据
                    // 校验发票手动单是否都有回填批次号，即查看是否多选单据中有部分单据用了回填批次号，部分单据未使用回填批次号。在这种情况下，是无法查看回填信息的。
                // 校验发票回填批次号是否相同，相同则允许展现，不相同则不允许
                DynamicObject[] dbRelate = BusinessDataServiceHelper.load("sim_bill_add_invoice",
                    String.join(",", "billdetailid", "serialno"),
                    new QFilter("originalbillid", "in", pkList.toArray())
                        .and(BillHelper.notCancelFilter()).toArray());
                Set<String> detailIdSet = Stream.of(dbRelate)
                    .map(relate -> relate.getString("billdetailid"))
                    .collect(Collectors.toSet());
                List<String> detailIdSetNotEmpty = detailIdSet.stream()
                    .filter(detailId -> StringUtils.isNotEmpty(detailId.toString()))
                    .collect(Collectors.toList());
                if (detailIdSet.contains("")) {
                    if (detailIdSetNotEmpty.size() > 0) {
                        // 若 detailIdSet 包含"空串"分组，且分组数大于1。代表有部分明细使用了单据级回填，且同时有明细级的回填明细存在。
                        getView()
                            .showTipNotification(ResManager.loadKDString("" +
                                    "所选单据包含两种回填方式，不允许查看回填发票",
                                "InvoiceOriginalBillPlugin_43",
                                "imc-sim-formplugin"));
                        return;
                    }
                } else {
                    billEditType = "2"; // 开票操作全为明细回填
                }

                // All records must share one serialno. Two different batch numbers mean the bills
                // were back-filled separately, and viewing is refused.
                if (dbRelate.length > 0) {
                    HashSet<Object> typeSet = new HashSet<>(dbRelate.length);
                    for (DynamicObject invoice : dbRelate) {
                        typeSet.add(invoice.getString("serialno"));
                    }
                    if (typeSet.size() > 1) {
                        getView()
                                .showTipNotification(ResManager.loadKDString("" +
                                        "所选单据包含多个回填批次号，不允许查看回填发票",
                                "InvoiceOriginalBillPlugin_44",
                                "imc-sim-formplugin"));
                        return;
                    }
                }
                param.put("permitEdit", "false");
            }
            param.put("editType", billEditType);
            // The first bill's organisation is passed to the dialog as orgId.
            param.put("orgId", DynamicObjectUtil.getDynamicObjectLongValue(dynamicObjects[0].get("orgid")));
            ViewUtil.openDialog(this, param, "sim_add_relate_inv", "addrelateinvoice");
        } catch (Exception e) {
            getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Undoes back-fill. It uses the same approval and confirmstate "0" checks as adding, and the
     * batch must be either all finished or none finished. Only finished bill ids go to
     * findRelateInvoice, so a batch with none finished passes an empty list. A null or empty
     * result shows the "not found" tip. Exceptions become tips.
     */
    private void cancelRelateInvoice(ListSelectedRowCollection rows) {
        try {
            Object[] primaryKeyValues = getRelateinvoiceRow(rows);
            if (primaryKeyValues == null) {
                return;
            }
            DynamicObject[] dynamicObjects =
                BusinessDataServiceHelper.load("sim_original_bill", String.join(",", "orgid", "billstatus",
                    "billno", "confirmstate", "validstate", "id"),
                    new QFilter("id", "in", primaryKeyValues).toArray());
            CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(this,
                ImcPermItemEnum.IMC_SIM_CANCELRELATEINVOICE, dynamicObjects);

            // 开票结束状态的个数
            int endCount = 0;

            List<Long> pkList = new ArrayList<>(4);

            // The first bill that fails the approval state or the application state stops the
            // whole batch.
            for (DynamicObject bill : dynamicObjects) {
                if (operationOriginalBill(bill.getString("billstatus"),
                    "cancelrelateinvoice")) {
                    getView()
                        .showTipNotification(String.format(
                                ResManager.loadKDString(
                                    "单据编号(%1$s)的单据审批状态为%2$s,不允许取消回填",
                                    "InvoiceOriginalBillPlugin_81",
                                    "imc-sim-formplugin"),
                                bill.getString("billno"),
                                getOriginalBillStatuNameByCode(
                                    bill.getString("billstatus"))),
                            2000);
                    return;
                }
                if (!"0".equals(bill.getString("confirmstate"))) {
                    getView().showTipNotification(ResManager.loadKDString("" +
                        "非\"未申请\"的单据不允许取消回填发票",
                        "InvoiceOriginalBillPlugin_46",
                        "imc-sim-formplugin"));
                    return;
                }


                if ("2".equals(bill.getString("validstate"))) {
                    pkList.add(bill.getLong("id"));
                    endCount++;
                }
            }
            // 开票结束或未开票的单据
            if (endCount != 0) {
                if (endCount != dynamicObjects.length) {
                    getView()
                        .showTipNotification(ResManager.loadKDString("" +
                                "非\"开票结束\"的单据，不允许取消回填发票",
                            "InvoiceOriginalBillPlugin_47",
                            "imc-sim-formplugin"));
                    return;
                }
            }
            // 获取回填发票信息
            DynamicObject[] relateInvoice = IssueInvoiceControlHelper.findRelateInvoice(pkList);
            if (relateInvoice != null && relateInvoice.length > 0) {
                List<Long> relateInvoicepks = Arrays.stream(relateInvoice)
                    .map(e -> e.getLong("id"))
                    .collect(Collectors.toList());
                // Bill numbers for the confirm text are reloaded from the records' originalbillid
                // values, so the list shows every bill those records point to, not only the
                // selected rows.
                Object[] billpks =
                    Arrays.stream(relateInvoice).map(e -> e.getLong("originalbillid")).toArray();
                QFilter qFilter = new QFilter("id", "in", billpks);
                DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                    "billno", qFilter.toArray());
                List<String> billNos = Arrays.stream(bills)
                    .map(e -> e.getString("billno"))
                    .collect(Collectors.toList());
                StringBuilder msg = new StringBuilder();
                for (String billNo : billNos) {
                    // Each bill adds one formatted line ending in "<br>", so the dialog shows one
                    // bill number per line.
                    msg.append(String.format(
                        ResManager.loadKDString("单据编号:%1$s。%2$s", "InvoiceOriginalBillPlugin_88",
                            "imc-sim-formplugin"),
                        billNo, "<br>"));
                }
                Map<String, Object> customParams = new HashMap<>(4);
                // The title wording depends on the count: more than one bill asks whether to
                // cancel all of them. hasMore turns true from three bills up, so with two bills
                // the multi-bill title appears but hasMore stays false.
                if (billNos.size() > 1) {
                    customParams.put("title", ResManager.loadKDString(
                        "本批次回填包含多个单据，是否全部取消回填？",
                        "InvoiceOriginalBillPlugin_49", "imc-sim-formplugin"));
                } else {
                    customParams.put("title", ResManager.loadKDString(
                        "本批次回填包含如下单据，是否取消回填？",
                        "InvoiceOriginalBillPlugin_50", "imc-sim-formplugin"));
                }
                customParams.put("msg", msg.toString());
                customParams.put("hasMore", billNos.size() > 2);
                // The dialog receives the back-fill record ids under listdata and returns on
                // sim_cancel_relate_invoice_callkey.
                customParams.put("listdata", relateInvoicepks);
                ViewUtil.openDialog(this, customParams, "sim_cancel_relate_invoice",
                    "sim_cancel_relate_invoice_callkey");
            } else {
                getView().showTipNotification(ResManager.loadKDString(
                    "没有找到对应的回填发票信息",
                    "InvoiceOriginalBillPlugin_51",
                    "imc-sim-formplugin"));
            }
        } catch (Exception e) {
            getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * More than one row shows a tip and returns null. Zero or one row returns the key array
     * unchanged, so callers still have to deal with an empty array.
     */
    private Object[] getRow(ListSelectedRowCollection rows) {
        Object[] primaryKeyValues = rows.getPrimaryKeyValues();
        if (primaryKeyValues.length > 1) {
            getView().showTipNotification(ResManager.loadKDString("单次只能选择一条数据进行查看发票",
                "InvoiceOriginalBillPlugin_52", "imc-sim-formplugin"), SimCommonConstant.SHOW_TIME);
            return null;
        }
        return primaryKeyValues;
    }

    /**
     * An empty selection shows the "select data" tip and returns null. Any non-empty selection is
     * returned unchanged, with no upper limit.
     */
    private Object[] getRelateinvoiceRow(ListSelectedRowCollection rows) {
        Object[] primaryKeyValues = rows.getPrimaryKeyValues();
        if (primaryKeyValues.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                "InvoiceOriginalBillPlugin_1", "imc-sim-formplugin"), SimCommonConstant.SHOW_TIME);
            return null;
        }
        return primaryKeyValues;
    }

    /**
     * Reloads the billlistap list and drops its selection, so later clicks do not act on stale
     * rows.
     */
    private void refresh() {
        BillList billList = this.getView().getControl("billlistap");
        billList.refresh();
        billList.clearSelection();
    }

    /**
     * The invoicetype link opens the invoices dialog for the clicked row directly, with no
     * permission check. The invoiceno link goes through queryInvoices, which does check. The
     * operatebatch and comprehensivestatus links reopen the processing workbench. setCancel(true)
     * stops the default handling of each of these links.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRow row = billList.getCurrentSelectedRowInfo();
        switch (args.getFieldName()) {
            case "invoicetype":
                // 发票种类，超链接可查看
                args.setCancel(true);
                HashMap<String, Object> param = new HashMap<String, Object>();
                param.put("orginalBillPrimaryKey", new Object[] {row.getPrimaryKeyValue()});
                ViewUtil.openDialog(this, param, "sim_origin_bill_invoices", null);
                break;
            case "invoiceno":
                // 发票号码，超链接查看
                args.setCancel(true);
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                rows.add(row);
                queryInvoices(rows);
                break;
            case "operatebatch":
            case "comprehensivestatus":
                operateBatchRepeat(args,row,args.getFieldName());
                break;
            default:
                break;
        }
    }

    /**
     * Reopens sim_alle_bill_process for the clicked bill after the processing permission check; a
     * blank operatebatch stops with a tip. Both links send the bill's pk, but only the
     * operatebatch link also sends the batch number.
     */
    private void operateBatchRepeat(HyperLinkClickArgs args, ListSelectedRow row, String key) {
        //操作批次号或综合状态跳转上次工作台
        args.setCancel(true);
        DynamicObject bill = QueryServiceHelper.queryOne("sim_original_bill",
            String.join(",","operatebatch","orgid"),
            new QFilter("id","=",row.getPrimaryKeyValue()).toArray());
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(this,
            ImcPermItemEnum.IMC_SIM_BILL_PROCESS,new DynamicObject[]{bill});
        if(StringUtils.isBlank(bill.getString("operatebatch"))){
            getView().showTipNotification(ResManager.loadKDString("开票操作批次号为空，无法再次进入工作台",
                "InvoiceOriginalBillPlugin_122", "imc-sim-formplugin"), 10000);
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("pk",row.getPrimaryKeyValue());
        if("operatebatch".equals(key)){
            params.put("operatebatch", bill.getString("operatebatch"));
        }
        ViewUtil.openDialog(this,params, "sim_alle_bill_process", "sim_alle_bill_process");
    }

    /**
     * 回撤单据
     */
    private void billWithDraw(ListSelectedRowCollection rows) {
        // Withdraws bills to their upstream source. A selection of 1 to 500 rows is required. The
        // first row must still exist and carry a seller tax number. Every bill must then have
        // confirmstate "0", a non-special source type, validstate "0", billsource "2", "3" or "8",
        // a temp-save or no-approval status, no invoice relation, and must not be closed. The
        // first failing bill stops everything with a tip naming it. If all pass, a confirm box
        // opens with the btn_bill_withdraw callback, which confirmCallBack hands to
        // SimCallBackHelper.
        try {
            if (rows.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据",
                    "InvoiceOriginalBillPlugin_54", "imc-sim-formplugin"), SimCommonConstant.SHOW_TIME);
                return;
            }
            if (rows.getPrimaryKeyValues().length > 500) {
                getView().showTipNotification(ResManager.loadKDString("单次回撤最大支持500条",
                    "InvoiceOriginalBillPlugin_55", "imc-sim-formplugin"), SimCommonConstant.SHOW_TIME);
                return;
            }
            // Only the first selected row is checked for a seller tax number; the other rows are
            // not.
            DynamicObject oriBillObj = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), "sim_original_bill", String.join(",", "salertaxno", "systemsource"));
            if (null == oriBillObj) {
                getView().showTipNotification(
                    ResManager.loadKDString("原始单据列表数据已刷新,请重试",
                        "InvoiceOriginalBillPlugin_56", "imc-sim-formplugin"), SimCommonConstant.SHOW_TIME);
                return;
            }
            String taxNo = oriBillObj.getString("salertaxno");
            if (StringUtils.isBlank(taxNo)) {
                throw new KDBizException(ResManager.loadKDString("销方税号不存在",
                    "InvoiceOriginalBillPlugin_57", "imc-sim-formplugin"));
            }

            DynamicObject[] selOriBillList = BusinessDataServiceHelper.load("sim_original_bill",
                String.join(",", "orgid", "confirmstate", "billno", "validstate", "billsource", "billstatus", "id", "closestatus","billsourcetype"),
                new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray());

            // 当前组校验
            CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(this, ImcPermItemEnum.IMC_BILL_WITHDRAW, selOriBillList);

            if (selOriBillList.length <= 0) {
                getView().showTipNotification(ResManager.loadKDString("原始单据列表数据已刷新,请重试",
                    "InvoiceOriginalBillPlugin_56", "imc-sim-formplugin"), SimCommonConstant.SHOW_TIME);
                return;
            }

            //查询关联发票信息
            DynamicObject[] relations = BusinessDataServiceHelper.load("sim_bill_inv_relation",
                "sbillid", new QFilter("sbillid", "in", rows.getPrimaryKeyValues())
                    .toArray());

            //已关联发票的单据不允许回撤
            Set<Long> billIdSet = Stream.of(relations)
                .map(o -> o.getLong("sbillid"))
                .collect(Collectors.toSet());

            for (DynamicObject bill : selOriBillList) {
                if (!"0".equals(bill.getString("confirmstate"))) {
                    getView().showTipNotification(
                        String.format(ResManager.loadKDString("只有“未申请”的开票申请单才能回撤，单据编号：%s",
                            "InvoiceOriginalBillPlugin_59", "imc-sim-formplugin"), bill.getString("billno")));
                    return;
                }
                if(OriginalBillConstant.isSpecialSourcType(bill.getString("billsourcetype"))){
                    getView().showTipNotification(
                            String.format(ResManager.loadKDString("只有普通单支持回退上游单据，单据编号：%s",
                                    "InvoiceOriginalBillPlugin_84", "imc-sim-formplugin"), bill.getString("billno")));
                    return;
                }
                if (!"0".equals(bill.getString("validstate"))) {
                    getView().showTipNotification(
                        String.format(ResManager.loadKDString("只有单据状态为“正常”的开票申请单才能回撤，单据编号：%s",
                            "InvoiceOriginalBillPlugin_60", "imc-sim-formplugin"), bill.getString("billno")));
                    return;
                }
                // Any billsource other than "2", "3" or "8" cannot be withdrawn.
                if (!"2".equals(bill.getString("billsource")) && !"3".equals(bill.getString("billsource")) && !"8".equals(bill.getString("billsource"))) {
                    getView().showTipNotification(
                        String.format(ResManager.loadKDString("所选开票申请单数据来源不支持回撤，单据编号：%s",
                            "InvoiceOriginalBillPlugin_61", "imc-sim-formplugin"),bill.getString("billno")));
                    return;
                }
                // Only the temp-save and no-approval-required status codes from BillStatusEnum
                // allow withdrawal; any other approval status stops with a tip.
                if (!BillStatusEnum.TEMP_SAVE.getCode().equals(bill.getString("billstatus")) && !BillStatusEnum.NO_APPROVAL_REQUIRED.getCode().equals(bill.getString("billstatus"))) {
                    getView().showTipNotification(
                        String.format(ResManager.loadKDString("只有“暂存”或“无需审批”的开票申请单才能回撤，单据编号：%s",
                            "InvoiceOriginalBillPlugin_62", "imc-sim-formplugin"), bill.getString("billno")));
                    return;
                }
                if (billIdSet.contains(bill.getLong("id"))) {
                    getView().showTipNotification(String.format(
                        ResManager.loadKDString("单据编号%s不支持回撤，单据已关联发票，无法回撤",
                            "InvoiceOriginalBillPlugin_63", "imc-sim-formplugin"),
                        bill.getString("billno")));
                    return;
                }
                if ("1".equals(bill.getString("closestatus"))) {
                    getView().showTipNotification(String.format(
                        ResManager.loadKDString("单据已关闭%s不支持回撤",
                            "InvoiceOriginalBillPlugin_64", "imc-sim-formplugin"),
                        bill.getString("billno")));
                    return;
                }
            }
            ViewUtil.openNormalConfirm(this, String
                .format(ResManager.loadKDString("确定回撤%s条单据吗",
                    "InvoiceOriginalBillPlugin_65", "imc-sim-formplugin"),
                    selOriBillList.length), "btn_bill_withdraw");
        } catch (Exception e) {
            getView().showTipNotification(e.getMessage());
        }

    }

    /**
     * Routes confirm-box results by callback id, and only a Yes result acts. Each branch re-reads
     * the list's current selection instead of reusing the ids from the click, so it works on
     * whatever is selected when the box closes. Unknown ids, such as btn_bill_withdraw or
     * normal_red_invoice, go to SimCallBackHelper.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        if (event.getCallBackId().equals("isPreview")) {
            if (event.getResult() == MessageBoxResult.Yes) {
                // 跳转预览页面
                ListSelectedRowCollection rows = ((IListView)(this.getView())).getSelectedRows();
                // Full bill objects are loaded through the entity type, because the preview step
                // needs all fields, not a projection.
                DynamicObject[] bills = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
                billProcessPreView(bills);
            }
        } else if("chongxiao".equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                ListSelectedRowCollection rows = ((IListView)(this.getView())).getSelectedRows();
                Object[] billPks = rows.getPrimaryKeyValues();
                // Duplicate keys collapse in the set before BotpHelper writes off the receivables
                // pushed from these bills.
                Set<Object> billPkSet = Arrays.stream(billPks).collect(Collectors.toSet());
                BotpHelper.manualWriteOffArBill(billPkSet);
                getView().showSuccessNotification(ResManager.loadKDString("冲销成功",
                    "InvoiceOriginalBillPlugin_87",
                    "imc-sim-formplugin"), 6000);
            }
        } else if ("closeEASBills".equals(event.getCallBackId()) || "closeBills".equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                // Runs the view's closebill operation that beforeItemClick cancelled; a success
                // notification appears only when the operation reports success.
                OperationResult operationResult = this.getView().invokeOperation("closebill");
                if (operationResult.isSuccess()) {
                    this.getView()
                        .showSuccessNotification(ResManager.loadKDString("关闭成功",
                            "InvoiceOriginalBillPlugin_120",
                            "imc-sim-formplugin"));
                }
            }
        } else if ("negativeBillDiffIssuePush".equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                ListSelectedRowCollection rows = ((IListView) (this.getView())).getSelectedRows();
                // The box's custom value is a JSON string handed to the issue control as parsed
                // options.
                OriginalBillPluginIssueControl.issuePush(this, rows.getPrimaryKeyValues(), JSON.parseObject(event.getCustomVaule()));
            }
        } else if ("negativeBillDiffPreview".equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                ListSelectedRowCollection rows = ((IListView) (this.getView())).getSelectedRows();
                DynamicObject[] bills = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
                JSONObject returnData = JSON.parseObject(event.getCustomVaule());
                // The "step" key set to "preview" is added to the returned data before the
                // workbench opens.
                returnData.put("step", "preview");
                openWorkBench(this, bills, returnData);
            }
        } else {
            SimCallBackHelper.callBack(this, event);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Every closed dialog, including import, back-fill, void and invoice selection, is handled
        // by SimCallBackHelper.
        SimCallBackHelper.callBack(this, closedCallBackEvent);
    }

    @Override
    public void pageRelease(EventObject e) {
        BillList list = (BillList)(this.getView().getControl("billlistap"));
        // On page release, the rows still selected in billlistap are passed to
        // BillHelper.clearWorkbench.
        BillHelper.clearWorkbench(list.getSelectedRows());
    }

    /**
     * Blocks closed bills (closestatus "1") for a fixed set of keys plus those from config
     * CheckCloseItemKey.needCheckCloseItemKey, minus those in needRemoveItemKey. Removal wins, so
     * a key found in both lists is not checked. closebill is handled here and the click cancelled,
     * so closing happens only after confirmation in confirmCallBack.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        ListSelectedRowCollection rows = ((IListView)this.getView()).getSelectedRows();
        HashSet<String> needCheckKeySet= new HashSet<>();
        Collections.addAll(needCheckKeySet, "submit", "unsubmit", "audit", "unaudit",
            "bill_process_preview", "cancel_invoice", "bill_process", "bill_pratiques_part",
            "addrelateinvoice", "cancelrelateinvoice","baritemap","bill_red_reopen","bill_invalid","bill_invalid_reopen","bill_reopen","shelve","recovery");
        // 从配置文件中获取需要校验关闭的业务key进行校验，如果不需要校验则需要在动态配置中移除
        Set<String> itemKeys = ImcConfigUtil.getConfigStringArray("CheckCloseItemKey", "needCheckCloseItemKey");
        needCheckKeySet.addAll(itemKeys);
        Set<String> removeItemKeys = ImcConfigUtil.getConfigStringArray("CheckCloseItemKey", "needRemoveItemKey");
        Set<String> needCheckKeys = needCheckKeySet.stream().filter(o -> !removeItemKeys.contains(o)).collect(Collectors.toSet());
        // With no selection the closed-bill check is skipped, leaving each item's own handler to
        // report the empty selection.
        if (needCheckKeys.contains(itemKey) && rows.size() > 0) {
            DynamicObject[] oriBills = BusinessDataServiceHelper.load("sim_original_bill",
                "closestatus,billno", new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray());
            for (DynamicObject oriBill : oriBills) {
                if ("1".equals(oriBill.getString("closestatus"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("所选单据：%s为已关闭单据请重新选择！",
                        "InvoiceOriginalBillPlugin_69",
                        "imc-sim-formplugin"), oriBill.getString("billno")));
                }
            }
        }
        if("closebill".equals(itemKey)) {
            closeBill(rows);
            evt.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // Reverse operations, as decided by OriginSelectInvoiceControl, open invoice selection
        // only when the operation succeeded. trackupori and next_query hand off to BillHelper, and
        // any other key is ignored.
        if (OriginSelectInvoiceControl.isReverseOperation(operateKey)) {
            if(args.getOperationResult().isSuccess()) {
                openSelectInvoice(args, operateKey);
            }
        } else if ("trackupori".equals(operateKey)) {
            BillHelper.originalBillTrackup(this);
        } else if("next_query".equals(operateKey)) {
            BillHelper.nextQuery(this, getSelectedRows().getPrimaryKeyValues());
        }
    }

    /**
     * Bill ids are the keys of the operation result's bill-number map, parsed to long. Any
     * foreign-currency bill stops the flow with a tip naming the operation. Bills that are not
     * all-electronic have their device field checked, which may throw. The filtered invoices are
     * sent to sim_origin_select, and an empty list ends with a tip.
     */
    private void openSelectInvoice(AfterDoOperationEventArgs args, String operateKey) {
        Map<Object, String> billNos = args.getOperationResult().getBillNos();
        Object[] keys = billNos.keySet().stream().map(e -> Long.parseLong(e.toString())).toArray();
        // 检查单据是否外币，不是外币才能操作
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill"),
            new QFilter("id", "in", keys).toArray());

        for (DynamicObject bill : bills) {
            // CurrencyHelper.isFrom on fromcurr marks a foreign-currency bill; one such bill
            // refuses the whole batch.
            if(CurrencyHelper.isFrom(bill.getDynamicObject("fromcurr"))){
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("所选单据包含外币单据不支持在开票申请单进行%s操作",
                                "InvoiceOriginalBillPlugin_70",
                                "imc-sim-formplugin"), OriginSelectInvoiceControl.getReverseOperateName(operateKey)));
                return;
            }

            String invoiceType = bill.getString("invoicetype");
            if(!InvoiceUtils.isAllEInvoice(invoiceType)){
                // 校验单据明细的【税控设备】字段，是否有效
                EquipmentHelper.checkIssueOriginalBillJQBH(bill);
            }
        }

        HashMap<String, Object> param = Maps.newHashMap();
        param.put("keys", keys);
        param.put("operateKey", operateKey);
        String operate;
        // The label is "作废" (void), "红冲" (red reversal) or "重开" (reopen) according to the
        // operation kind. It is used only in the "nothing to process" tip.
        if (OriginSelectInvoiceControl.isInvalidOperation(operateKey)) {
            operate = "作废";
        } else if (OriginSelectInvoiceControl.isRedOperation(operateKey)) {
            operate = "红冲";
        } else {
            operate = "重开";
        }
        LOGGER.info(String.format("openSelectInvoice keys:%s", keys));
        List<DynamicObject> invoiceList = OriginSelectInvoiceControl.geFilterInvoice(keys, operateKey);
        if (CollectionUtils.isEmpty(invoiceList)) {
            getView().showTipNotification(
                    String.format(ResManager.loadKDString("没有可以%s数据", "InvoiceOriginalBillPlugin_83", "imc-sim-formplugin"), operate));
            return;
        }
        param.put("invoiceList", invoiceList);
        LOGGER.info(String.format("openSelectInvoice invoiceList:%s", invoiceList));
        ViewUtil.openDialog(this, param, SIM_ORIGIN_SELECT, SIM_ORIGIN_SELECT);
    }

}
