/*
 * Guards the invoicing workbench dialogs opened from a list of original bills, with the selected
 * bills passing through layered checks before any dialog opens. For normal processing, billProcess
 * builds the parameters and openWorkBench checks permission and org, validates each bill through
 * checkWorkbenchData and checkBillStatus, then opens either the old dialog or the all-electronic
 * one. For preview, checkBillPreviewSpecialCodeRemark checks red-info and red-confirm bills, saves
 * any corrections it gets back, and then calls billProcessPreView. openPartWorkBench runs
 * checkPartWorkbenchData, which also requires a multi-bill selection to fall under a single merge
 * group. Failures are KDBizException messages, mostly caught and shown as tips;
 * BILL_STATUS_OPERATION is the shared static table of which approval states allow which
 * operations.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BrowserHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginPreviewIssueControl;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillCommonCustomEvent;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeMethod;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Its helpers take an AbstractFormPlugin argument, so they can show tips and dialogs on a form
 * other than this list when one is passed in.
 */
public abstract class AbstractInvoiceOriginalBillWorkbenchPlugin extends AbstractListPlugin {

    /**
     * Maps approval status codes to the operation keys they allow. TEMP_SAVE and IN_AUDIT map only
     * to an empty string, so no real key matches them. AUDIT_SUCCESS and NO_APPROVAL_REQUIRED
     * allow the same five keys. A status code missing from the map yields an empty collection.
     */
    private static ImmutableMultimap<String, String> BILL_STATUS_OPERATION = new ImmutableMultimap.Builder<String, String>()
            .putAll(BillStatusEnum.TEMP_SAVE.getCode(), "")
            .putAll(BillStatusEnum.IN_AUDIT.getCode(), "")
            .putAll(BillStatusEnum.AUDIT_SUCCESS.getCode(), "issuepush", "bill_process", "bill_process_preview",
                    "addrelateinvoice", "cancelrelateinvoice")
            .putAll(BillStatusEnum.NO_APPROVAL_REQUIRED.getCode(), "issuepush", "bill_process", "bill_process_preview",
                    "addrelateinvoice", "cancelrelateinvoice")
            .build();


    /**
     * 校验当前单据状态是否不允许进行相应的操作
     * 
     * @param curBillStatus     当前单据状态
     * @param operateOriginType 操作标识
     * @return true 不能进行本次操作，false 能进行本次操作
     */
    @SdkDeprecated
    public static boolean operationOriginalBill(String curBillStatus, String operateOriginType) {
        // A blank status never blocks. Otherwise the operation is blocked unless it is listed for
        // that status: TEMP_SAVE with "bill_process" finds only [""], so this returns true, and an
        // unknown status code also returns true.
        if (StringUtils.isNotBlank(curBillStatus)) {
            return !BILL_STATUS_OPERATION.get(curBillStatus).contains(operateOriginType);
        }
        return false;

    }

    /**
     * 获取原始单据状态名称
     */
    @SdkDeprecated
    public static String getOriginalBillStatuNameByCode(String statusCode) {
        // Linear scan over the enum for the first matching code. An unknown or null code yields an
        // empty string, which then shows up blank in the status messages.
        BillStatusEnum[] values = BillStatusEnum.values();
        return Stream.of(values).filter(statu -> statu.getCode().equals(statusCode)).map(BillStatusEnum::getName).findFirst().orElse("");
    }

    @Deprecated
    protected void billProcess(DynamicObject[] dynamicObjects) {
        // Delegates with isTempSave false, so no tempSavePreview key is put into the parameters.
        billProcess(dynamicObjects, false);
    }

    /**
     * 原始单据处理流程
     *
     * @param dynamicObjects 选择单据对象
     */
    protected void billProcess(DynamicObject[] dynamicObjects, boolean isTempSave) {
        // The tempSavePreview key is added only when it is true; openWorkBench treats a missing
        // key as false.
        Map<String, Object> param = new HashMap<>(dynamicObjects.length);
        param.put("step", "process");
        if (isTempSave) {
            param.put("tempSavePreview", true);
        }
        openWorkBench(this, dynamicObjects, param);
    }

    public void checkBillPreviewSpecialCodeRemark(DynamicObject[] dynamicObjects) {
        // An empty selection only shows a two-second tip and returns. checkWorkbenchData throws
        // for the same case instead.
        if (dynamicObjects.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AbstractInvoiceOriginalBillWorkbenchPlugin_0", "imc-sim-formplugin"), 2000);
            return;
        }


        // 红冲单据不能与其他类型单据一起预览
        if (Arrays.stream(dynamicObjects).anyMatch(entries -> "B".equals(entries.getString("billsourcetype")))&&Arrays.stream(dynamicObjects).anyMatch(entries -> !"B".equals(entries.getString("billsourcetype")))) {
            // Rejects a mixed selection, where at least one bill has billsourcetype "B" and at
            // least one does not. A selection of all "B" bills or of no "B" bills passes.
            getView().showTipNotification(ResManager.loadKDString("红冲单据不能与其他类型单据一起预览开票。",
                            "AbstractInvoiceOriginalBillWorkbenchPlugin_2", "imc-sim-formplugin"), 2000);
            return ;
        }

        // pks collects only red-info bills for reloading. redConfirmMap maps each red-confirm
        // infocode to the billno of the first bill seen with it.
        ArrayList<Object> pks = Lists.newArrayListWithCapacity(dynamicObjects.length);
        Map<String,String> redConfirmMap = new HashMap<>();
        for (DynamicObject obj : dynamicObjects) {
            if (BillHelper.isRedInfo(obj)) { // 收集红字信息表单据
                pks.add(obj.getPkValue());
            }
            // A second red-confirm bill with the same nonempty infocode throws, naming the current
            // bill first and the earlier one second. For example, bills A then B both with code X:
            // A is stored, and B throws with "B ... A". Bills with an empty infocode are ignored.
            if (RedConfirmHelper.isRedConfirmBill(obj)) {//校验红字确认单号是否重复
                String billNo1 = obj.getString("billno");
                String redConfirmBillNo = obj.getString("infocode");
                if (!StringUtils.isEmpty(redConfirmBillNo)) {
                    if (redConfirmMap.containsKey(obj.getString("infocode"))) {
                        String billNo2 = redConfirmMap.get(redConfirmBillNo);
                        throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s和单据%2$s绑定的红字确认单编号重复，请重新选择",
                                "AbstractInvoiceOriginalBillWorkbenchPlugin_38", "imc-sim-formplugin"), billNo1, billNo2));
                    }
                    redConfirmMap.put(obj.getString("infocode"), obj.getString("billno"));
                }
            }
        }
        if (pks.size() > 0) {
            // Reloads the red-info bills as full sim_original_bill objects by primary key. When
            // isSpecialInvoice returns false it has already shown its own dialog, so the preview
            // simply stops.
            DynamicObject[] dobjs = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
            // 判断是否特殊发票
            if (!isSpecialInvoice(this, dobjs, "isPreview")) {
                return;
            }
        }

        //校验红字普票信息
        CheckResult checkResult = OriginalBillFormEditUtil.checkNormalRedReasonInfo(dynamicObjects, true, false);
        ArrayList<String> errMsgList = checkResult.getErrMsgList();
        // Any error stops the preview after a confirm dialog with callback id "normal_red_invoice"
        // that lists the messages on separate lines; the update list is then not saved.
        if (!errMsgList.isEmpty()) {
            String errMsg = String.join("\r\n", errMsgList);
            ViewUtil.openConfirm("normal_red_invoice", ResManager.loadKDString("以下红字普票数据存在问题，请修正",
                            "AbstractInvoiceOriginalBillWorkbenchPlugin_4", "imc-sim-formplugin"), this,
                    ResManager.loadKDString("取消", "AbstractInvoiceOriginalBillWorkbenchPlugin_5", "imc-sim-formplugin"),
                    ResManager.loadKDString("确认", "AbstractInvoiceOriginalBillWorkbenchPlugin_6", "imc-sim-formplugin"), errMsg);
            return;
        }
        ArrayList<DynamicObject> updateList = checkResult.getUpdateList();
        // Corrections are saved only when there were no errors, and before the preview dialog
        // reads the bills.
        if (!updateList.isEmpty()) {
            ImcSaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }
        billProcessPreView(dynamicObjects);
    }


    public void billProcessPreView(DynamicObject[] dynamicObjects) {
        Map<String, Object> param = Maps.newHashMap();

        //校验权限及组织
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(this, ImcPermItemEnum.IMC_SIM_SHOW_INVOICE, dynamicObjects);
        try {
            checkWorkbenchData(this, dynamicObjects, true);
        } catch (Exception e) {
            getView().showTipNotification(e.getMessage());
            return;
        }
        // The preview dialog gets the pks in selection order, unlike openWorkBench, which sorts
        // them.
        param.put("pks", Arrays.stream(dynamicObjects).map(DataEntityBase::getPkValue).toArray());
        ViewUtil.openDialog(this, param, "sim_ori_preview", "sim_ori_preview");
    }

    /**
     * 打开发票处理页面
     */
    public void openWorkBench(AbstractFormPlugin plugin, DynamicObject[] dynamicObjects, Map<String, Object> param) {
        // A true tempSavePreview flag selects the temp-save preview permission item; a missing or
        // false flag selects the bill-process item.
        boolean isTempSavePreview = param.get("tempSavePreview") != null && (boolean) param.get("tempSavePreview");
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(plugin, isTempSavePreview ? ImcPermItemEnum.IMC_SIM_BILL_TEMP_SAVE_PREVIEW : ImcPermItemEnum.IMC_SIM_BILL_PROCESS, dynamicObjects);


        try {
            // The same param map is passed down so that checkBillStatus can skip the
            // approval-status check for a temp-save preview.
            checkWorkbenchData(plugin, dynamicObjects, false, param);
        } catch (Exception e) {
            plugin.getView().showTipNotification(e.getMessage());
            return;
        }

        boolean isPreview = "preview".equals(param.get("step"));
        // This is the same flag as isTempSavePreview, read again. The pks stored next are ordered
        // by originbillseq as strings, descending, so "010", "002", "001" keep that order.
        boolean tempSavePreview = param.get("tempSavePreview") != null && (boolean) param.get("tempSavePreview");
        // 单据按原始流水号降序排列
        param.put("pks", Arrays.stream(dynamicObjects)
                .sorted(Comparator.comparing(k -> k.getString("originbillseq"), Comparator.reverseOrder()))
                .map(DataEntityBase::getPkValue).toArray());
        // The old sim_bill_process dialog opens when this is not a temp-save preview and any of
        // these holds: the step is "preview", the first bill's invoice type is not all-electronic,
        // or force_old_workbench is set to "1". Only dynamicObjects[0] decides the invoice type. A
        // temp-save preview always goes to sim_alle_bill_process.
        if (!tempSavePreview && (isPreview
                || !InvoiceUtils.isAllEInvoice(dynamicObjects[0].getString("invoicetype"))
                || "1".equals(ImcConfigUtil.getValue("sim_original_bill", "force_old_workbench")))) {
            if (isPreview) {
                // Merge tips appear only for the preview step; a missing isMergeBill value is read
                // as false.
                new BillCommonCustomEvent().showMergeTips(plugin,
                        param.get("isMergeBill") != null && (boolean) param.get("isMergeBill"), dynamicObjects);
            }
            ViewUtil.openDialog(plugin, param, "sim_bill_process", "sim_bill_process");
        } else {
            // Totals over all selected bills for the all-electronic dialog. For example, bills of
            // 100.00 with 3 items and 50.50 with 2 items give 150.50 and 5.
            BigDecimal totalamount = BigDecimal.ZERO;
            int itemcount = 0;
            for (DynamicObject alleBill : dynamicObjects) {
                totalamount = totalamount.add(alleBill.getBigDecimal("totalamount"));
                itemcount += alleBill.getInt("itemcount");
            }
            param.put("totalamount", totalamount);
            param.put("itemcount", itemcount);
            // Written explicitly so the dialog always receives a boolean, even when the key was
            // missing on input.
            param.put("tempSavePreview", tempSavePreview);
            ViewUtil.openDialog(plugin, param, "sim_alle_bill_process", "sim_alle_bill_process");
        }

    }

    /**
     * 拆分单打开工作台
     */
    public void openPartWorkBench(ListSelectedRowCollection listSelectedRowCollection) {
        // The selection stays as raw primary keys here; checkPartWorkbenchData loads the bills
        // itself. pageSource "pratiques" is passed through to the dialog.
        Map<String, Object> param = new HashMap<>(listSelectedRowCollection.getPrimaryKeyValues().length);
        param.put("step", "process");
        param.put("pageSource", "pratiques");
        Object[] dynamicObjects = listSelectedRowCollection.getPrimaryKeyValues();
        try {
            // 页面参数校验
            checkPartWorkbenchData(this, dynamicObjects);
        } catch (Exception e) {
            getView().showTipNotification(e.getMessage());
            return;
        }
        // The pks keep selection order, with no sorting.
        param.put("pks", dynamicObjects);
        ViewUtil.openDialog(this, param, "sim_split_process", "sim_split_process");

    }

    /**
     * 判断是否特殊发票
     */
    public boolean isSpecialInvoice(AbstractFormPlugin that, DynamicObject[] dynamicObjects, String isPreviewKey) {
        // checkRedSpecial returns at most one key, either "isnull" or "isNotExsit", so the first
        // key alone decides the case.
        Map<String, List<String>> isExsit = checkRedSpecial(dynamicObjects);
        if (!isExsit.isEmpty()) {
            switch (isExsit.keySet().iterator().next()) {
                case "isnull": {
                    // Shows an OK-only box listing the bill numbers with no callback, and clears
                    // the page-cache entry "select_bill_issyetype" before refusing.
                    List<String> isnull = isExsit.get("isnull");
                    that.getView().showConfirm(ResManager.loadKDString("以下单据的红字信息表为空，请补充红字信息表后再开票",
                                    "AbstractInvoiceOriginalBillWorkbenchPlugin_10", "imc-sim-formplugin"),
                            String.join(",", isnull),
                            MessageBoxOptions.OK,
                            ConfirmTypes.Default,
                            null);
                    that.getPageCache().remove("select_bill_issyetype");
                    return false;
                }
                case "isNotExsit": {
                    List<String> isNotExsit = isExsit.get("isNotExsit");
                    // This throws first if any listed bill carries several comma-separated codes,
                    // so the continue prompt is offered only when each missing bill has a single
                    // code. The prompt uses isPreviewKey as its callback id.
                    oneKeyNegInvoiceCheck(dynamicObjects, isNotExsit);
                    ViewUtil.openConfirm(isPreviewKey, ResManager.loadKDString("以下单据对应的红字信息表在发票云不存在，无法校验可红冲金额，是否继续开票？",
                            "AbstractInvoiceOriginalBillWorkbenchPlugin_11", "imc-sim-formplugin"), that,
                            ResManager.loadKDString("取消", "AbstractInvoiceOriginalBillWorkbenchPlugin_5", "imc-sim-formplugin"),
                            ResManager.loadKDString("继续开票", "AbstractInvoiceOriginalBillWorkbenchPlugin_12", "imc-sim-formplugin"),
                            String.format(ResManager.loadKDString("单据编号：%s", "AbstractInvoiceOriginalBillWorkbenchPlugin_40", "imc-sim-formplugin"), String.join(",", isNotExsit))
                            );
                    return false;
                }
                default: {
                    break;
                }
            }
        }
        // Reached when checkRedSpecial found nothing, or when it returned a key outside both
        // cases.
        return true;
    }

    /**
     * 红字信息表不存在的单据若包含多个红字信息表编号则报错
     *
     * @param originalBills 原始单据对象数组
     * @param billNoList    红字信息表不存在的单据编号集合
     */
    @SdkDeprecated
    public static void oneKeyNegInvoiceCheck(DynamicObject[] originalBills, List<String> billNoList) {
        // Only bills whose billno is in the list are checked. Their infocode is split on commas,
        // and more than one part throws: "R1,R2" fails, while "R1" passes.
        for (DynamicObject obj : originalBills) {
            if (billNoList.contains(obj.getString("billno"))) {
                String infocode = obj.getString("infocode");
                String[] strings = infocode.split(",");
                if (strings.length > 1) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据%s的一个或多个红字信息表编号在发票云不存在，请修正",
                            "AbstractInvoiceOriginalBillWorkbenchPlugin_14", "imc-sim-formplugin"), obj.getString("billno")));
                }
            }
        }
    }


    /**
     * 校验红字信息表
     *
     * @param dynamicObjects 传入选择的数据对象
     * @return 为空表示校验通过；
     * isnull：红字信息表为空的单据编号；
     * isNotExsit：红字信息表在发票云不存在的单据编号。
     */
    @SdkDeprecated
    public static Map<String, List<String>> checkRedSpecial(DynamicObject[] dynamicObjects) {
        // Empty means every check passed; the two early returns put only "isnull", so the map
        // never holds both keys.
        Map<String, List<String>> result = Maps.newHashMapWithExpectedSize(2);

        // 销售方申请
        List<DynamicObject> salerBills = Arrays.stream(dynamicObjects).filter(o -> RedInfoConstant.ApplicantEnum.SALER.getCode().equals(o.getString("applicant")))
                .collect(Collectors.toList());
        // 销售方申请，红字确认单为空且蓝票代码或蓝票号码为空
        if (salerBills.size() > 0) {
            // A saler bill is flagged when its infocode is empty and either the blue invoice code
            // or the blue invoice number is empty. For example, no infocode, code "X" and no
            // number is flagged. While any saler bill is selected, only saler bills get this
            // emptiness check.
            List<String> billNos = Lists.newArrayListWithCapacity(salerBills.size());
            for (DynamicObject object : salerBills) {
                if (StringUtils.isEmpty(object.getString("infocode")) && (StringUtils.isEmpty(object.getString("blueinvoicecode"))
                        || StringUtils.isEmpty(object.getString("blueinvoiceno")))) {
                    billNos.add(object.getString("billno"));
                }
            }
            if (!billNos.isEmpty()) {
                result.put("isnull", billNos);
                return result;
            }
        } else {
            // 非销售方申请，校验红字信息表编号是否为空
            List<DynamicObject> blankInfoCodeBills = Arrays.stream(dynamicObjects).filter(o -> StringUtils.isBlank(o.getString("infocode")))
                    .collect(Collectors.toList());
            // Uses isBlank, so an infocode of only spaces also counts as missing, unlike the
            // isEmpty checks above.
            if (blankInfoCodeBills.size() > 0) {
                List<String> billnos = blankInfoCodeBills.stream().map(o -> o.getString("billno")).collect(Collectors.toList());
                result.put("isnull", billnos);
                return result;
            }
        }

        // 判断红字表必要字段不为空的情况下，在红字表中是否存在配置信息，不存在，则需要控制开票并采集单据编号
        Map<String, Object> infoMap = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
        // Keyed by the whole infocode string, so bills sharing the same string collapse to the
        // last one, and only one query runs per distinct string. Bills with an empty code are left
        // out.
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (StringUtils.isEmpty(dynamicObject.getString("infocode"))) {
                continue;
            }
            infoMap.put(dynamicObject.getString("infocode"), dynamicObject);
        }
        if (!infoMap.isEmpty()) {
            List<String> billnos = Lists.newArrayListWithCapacity(infoMap.size());
            infoMap.forEach((key, value) -> {
                DynamicObject bill = (DynamicObject) value;
                // One key may hold several comma-separated codes. The query looks them up in
                // sim_red_info within the bill's org and treats them as present only when the
                // record count equals the code count. With "R1,R2" and only R1 in the org, 1 != 2,
                // so the bill is recorded as not existing.
                String[] infocodeArr = key.split(",");
                // 判断是否存在配置字段，不存在提醒开票
                DynamicObject[] redInfos = BusinessDataServiceHelper.load("sim_red_info",
                        "id,infocode", new QFilter("infocode", "in",
                                infocodeArr).and("org", "=", bill.getDynamicObject("orgid").getPkValue()).toArray());
                // 判断是否存在，不存在登记数组
                if (redInfos.length > 0 && redInfos.length == infocodeArr.length) {
                    // 校验原始单据的红字信息表编号
                    DynamicObject origianlBill = Arrays.stream(dynamicObjects)
                            .filter(o -> key.equals(o.getString("infocode"))).findFirst().get();
                    // All codes were found, so the first bill with exactly this infocode is passed
                    // on to checkInfoCode with its billno and org id.
                    OriginalBillFormEditUtil.checkInfoCode(key, origianlBill.getString("billno"), null, DynamicObjectUtil.getDynamicObjectLongValue(origianlBill.get("orgid")));
                } else {
                    // Records the billno of the bill kept in infoMap for this key.
                    billnos.add(bill.getString("billno"));
                }
            });
            if (!billnos.isEmpty()) {
                result.put("isNotExsit", billnos);
            }
        }
        return result;
    }


    /**
     * 手工处理校验
     */
    public void checkPartWorkbenchData(AbstractFormPlugin plugin, Object[] dynamicObjects) {
        // The count and browser checks run on the raw keys before anything is loaded. Then come
        // the item-row limit on the loaded bills and the permission and org check.
        workbenchNormalCheck(dynamicObjects);
        // 加载单据
        DynamicObject[] bills = BusinessDataServiceHelper.load(dynamicObjects, EntityMetadataCache.getDataEntityType("sim_original_bill"));

        checkBillItemLimitSize(bills);

        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(plugin, ImcPermItemEnum.IMC_SIM_BILL_PRATIQUES_PART, bills);

        // count tallies bills with a negative invoiceamount; fields collects the merge-rule keys
        // for the grouping check at the end.
        int count = 0;
        List<Object> fields = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            OriginalBillPluginPreviewIssueControl.checkDescription("手工处理", bill.getString("billsourcetype"));
            if ("2".equals(bill.getString("confirmstate"))) {
                throw new KDBizException(ResManager.loadKDString("只支持非“已申请”状态的单据才能进行处理，请重新选择。", "AbstractInvoiceOriginalBillWorkbenchPlugin_16", "imc-sim-formplugin"));
            }
            if (!"0".equals(bill.getString("validstate"))) {
                throw new KDBizException(ResManager.loadKDString("只支持“正常”状态的单据才能进行处理，请重新选择", "AbstractInvoiceOriginalBillWorkbenchPlugin_17", "imc-sim-formplugin"));
            }
            // Only an approval status whose entry allows "bill_process" passes, and a blank status
            // also passes.
            if (operationOriginalBill(bill.getString("billstatus"), "bill_process")) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号(%1$s)的单据审批状态为%2$s,不允许手工处理",
                        "AbstractInvoiceOriginalBillWorkbenchPlugin_44", "imc-sim-formplugin"), bill.getString("billno")
                        , getOriginalBillStatuNameByCode(bill.getString("billstatus"))));
            }
            // Rejects a bill whose taxationstyle is "2" or whose deduction is anything but zero.
            if ("2".equals(bill.getString("taxationstyle")) || bill.getBigDecimal("deduction").compareTo(BigDecimal.ZERO) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号(%s)的单据包含差额,不允许手工处理", "AbstractInvoiceOriginalBillWorkbenchPlugin_19", "imc-sim-formplugin"), bill.getString("billno")));
            }

            if ("1".equals(bill.getString("closestatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号(%s)的关闭状态为“已关闭”，不允许手工处理，请重新选择", "AbstractInvoiceOriginalBillWorkbenchPlugin_20", "imc-sim-formplugin"), bill.getString("billno")));
            }
            // An electronic-paper bill passes only with specialtype "00".
            if (AllEleAuthHelper.isElePaper(bill.getString("iselepaper")) && !"00".equals(bill.getString("specialtype"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("数电纸票的特殊票种,不允许手工处理，单据编号：%s" , "AbstractInvoiceOriginalBillWorkbenchPlugin_21", "imc-sim-formplugin"), bill.getString("billno")));
            }
            // 数电票特殊行业及差额开票不允许手工处理
            if (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))) {
                // All-electronic bills are rejected for a special-industry type and for a
                // deduction taxation style.
                String specialtype = bill.getString("specialtype");
                if (InvoiceSpecialType.allEleSpecialType(specialtype)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号(%s)数电票特殊行业不允许手工处理，请重新选择", "AbstractInvoiceOriginalBillWorkbenchPlugin_22", "imc-sim-formplugin"), bill.getString("billno")));
                }
                String taxationStyle = bill.getString("taxationstyle");
                if (TaxedTypeEnum.alleTaxedTypeDeduction(taxationStyle)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号(%s)数电票差额开票不允许手工处理，请重新选择", "AbstractInvoiceOriginalBillWorkbenchPlugin_23", "imc-sim-formplugin"), bill.getString("billno")));
                }
            }
            // The same invoice validation that checkWorkbenchData applies; the first failing
            // bill's message is thrown.
            ApiResult apiResult = BillValidaterHelper.validBillInvoice(bill, false, new BillCheckProcessDto(true, true));
            if (!apiResult.getSuccess()) {
                throw new KDBizException(apiResult.getMessage());
            }

            //手工处理不支持明细金额为0
            DynamicObjectCollection itemCollection = bill.getDynamicObjectCollection("sim_original_bill_item");
            // Rows are reported 1-based: a zero amount at index 0 is reported as row 1.
            for (int i = 0; i < itemCollection.size(); i++) {
                BigDecimal amount = itemCollection.get(i).getBigDecimal("amount");
                if (amount.compareTo(BigDecimal.ZERO) == 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号(%1$s)第(%2$s)行明细金额为0，手工处理不支持金额为0的明细，请重新选择",
                            "AbstractInvoiceOriginalBillWorkbenchPlugin_41", "imc-sim-formplugin"), bill.getString("billno"), i + 1));
                }
            }

            // Only strictly negative amounts count; a zero invoiceamount does not.
            if (bill.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0) {
                count++;
            }
            //判断机器编号是否相同
            EquipmentHelper.checkJQBH(new DynamicObject[]{bill});

            // Bills without a merge rule add nothing, so fields can be shorter than bills.
            DynamicObject mergerule = bill.getDynamicObject("mergerule");
            if (mergerule != null) {
                fields.add(mergerule.getPkValue());
            }
        }

        // 不能全都是负数
        if (count == bills.length) {
            // Throws when every bill is negative, including a single negative bill. One
            // non-negative bill among them lets the check pass.
            throw new KDBizException(ResManager.loadKDString("所选单据单据性质不能都是负数，请重新选择。", "AbstractInvoiceOriginalBillWorkbenchPlugin_25", "imc-sim-formplugin"));
        }

        // 不是多个 直接返回
        if (bills.length <= 1) {
            // A single bill needs no merge-compatibility checks.
            return;
        }

        // 业务系统来源
        for (DynamicObject bill : bills) {
            // In a multi-bill selection, the first bill from AR_FINARBILL, AR_BUSBILL or XKQJ
            // throws.
            String systemSource = bill.getString("systemsource");

            if ("AR_FINARBILL".equals(systemSource)
                    || "AR_BUSBILL".equals(systemSource)) {
                throw new KDBizException(ResManager.loadKDString("所选单据从应收单下推，不符合单据合并条件，不支持使用本开票流程，请重新选择。",
                        "AbstractInvoiceOriginalBillWorkbenchPlugin_46", "imc-sim-formplugin"));
            }

            if ("XKQJ".equals(systemSource)) {
                throw new KDBizException(ResManager.loadKDString("所选单据从销售发票单下推，不符合单据合并条件，不支持使用本开票流程，请重新选择。",
                        "AbstractInvoiceOriginalBillWorkbenchPlugin_47", "imc-sim-formplugin"));
            }
        }
        // 从规则中间表中获取多个单据的合并规则
        DynamicObject[] mergeRules = BusinessDataServiceHelper.load(fields.toArray(), EntityMetadataCache.getDataEntityType("bdm_merge_rule_strategy"));
        // The rules are mapped by primary key, and the merge function keeps the first entry, so
        // repeated keys do not make toMap throw. getMergeBillMap groups the bills by merge head.
        LinkedHashMap<String, List<DynamicObject>> mergeHead = BillMergeMethod.getMergeBillMap(bills,
                Stream.of(mergeRules).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v, (v1, v2) -> v1)));
        // Exactly one group is required: two bills that land in different groups give size 2 and
        // are rejected.
        if (mergeHead.entrySet().size() != 1) {
            throw new KDBizException(ResManager.loadKDString("所选单据不满足单据合并条件，不支持使用本开票流程，请重新选择。",
                    "AbstractInvoiceOriginalBillWorkbenchPlugin_26", "imc-sim-formplugin"));
        }
    }

    /**
     * 业务数据校验
     */
    @Deprecated
    protected void checkWorkbenchData(AbstractFormPlugin plugin, DynamicObject[] dynamicObjects, boolean isPreview) {
        // The empty map means no tempSavePreview flag, so the approval-status check applies.
        checkWorkbenchData(plugin, dynamicObjects, isPreview, new HashMap<>(1));
    }

    protected void checkWorkbenchData(AbstractFormPlugin plugin, DynamicObject[] dynamicObjects, boolean isPreview, Map<String, Object> param) {
        // Throws for an empty selection; the callers catch it and show it as a tip.
        if (dynamicObjects.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。", "AbstractInvoiceOriginalBillWorkbenchPlugin_0", "imc-sim-formplugin"));
        }

        // The flag is passed to checkBillStatus to skip the approval-status check.
        boolean isTempSavePreview = param.get("tempSavePreview") != null && (boolean) param.get("tempSavePreview");
        for (DynamicObject obj : dynamicObjects) {

            // In preview, the first bill holding several blue codes stops the check with an
            // exception, which the caller shows as a tip.
            if (isPreview && checkBlueInvoiceOriginalBill(obj)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("单据编号(%s)的单据包含多个蓝票代码和蓝票号,不允许预览开票", "AbstractInvoiceOriginalBillWorkbenchPlugin_27", "imc-sim-formplugin"), obj.getString("billno")));
            }
            // For each bill the order is the blue-code check, then the status checks, then invoice
            // validation. The first bill that fails stops the whole selection.
            checkBillStatus(isPreview, obj, isTempSavePreview);

            ApiResult apiResult = BillValidaterHelper.validBillInvoice(obj, false, new BillCheckProcessDto(true, true));
            if (!apiResult.getSuccess()) {
                throw new KDBizException(apiResult.getMessage());
            }
        }
    }

    /**
     * 校验状态
     */
    @Deprecated
    public void checkBillStatus(boolean isPreview, DynamicObject obj) {
        // Delegates with isTempSavePreview false, so the approval-status check always runs.
        checkBillStatus(isPreview, obj, false);
    }

    private void checkBillStatus(boolean isPreview, DynamicObject obj, boolean isTempSavePreview) {
        boolean isElePaper = AllEleAuthHelper.isElePaper(obj.getString("iselepaper"));
        // These extra checks apply only in preview, and only to bills with a negative
        // invoiceamount whose blue invoice is not filled. Non-electronic-paper bills are rejected
        // outright unless they are all-electronic. The rest must have an infocode, blue number,
        // blue type and original issue time. For example, an all-electronic bill with an infocode
        // but no originalissuetime throws at the third check.
        if (isPreview && obj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0 && !BillHelper.isFilledBlue(obj)) {
            // 未填写购方申请信息
            if (StringUtils.isBlank(obj.getString("applicant"))
                    && InvoiceUtils.isSpecialInvoice(obj.getString("invoicetype")) && !isElePaper) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("单据编号[%S]:未填写购方申请信息，不支持预览开票", "AbstractInvoiceOriginalBillWorkbenchPlugin_28", "imc-sim-formplugin"),
                        obj.getString("billno")));
            }
            if (!InvoiceUtils.isAllEInvoice(obj.getString("invoicetype")) && !isElePaper) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("单据编号[%s]未补充蓝票或红字信息表信息，不支持预览开票", "AbstractInvoiceOriginalBillWorkbenchPlugin_30", "imc-sim-formplugin"),
                        obj.getString("billno")));
            }
            String infocode = obj.getString("infocode");
            String blueinvoiceno = obj.getString("blueinvoiceno");
            String blueinoicetype = obj.getString("blueinvoicetype");
            Date originalissuetime = obj.getDate("originalissuetime");
            if (StringUtils.isBlank(infocode) || StringUtils.isBlank(blueinvoiceno)
                    || StringUtils.isBlank(blueinoicetype) || null == originalissuetime) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("单据编号[%s]未补充红字确认单编号或待冲蓝票号码或待冲发票开票日期或待冲发票开票种类，不支持预览开票", "AbstractInvoiceOriginalBillWorkbenchPlugin_29", "imc-sim-formplugin"),
                        obj.getString("billno")));
            }
        }

        // 已申请状态的单据不允许处理
        if ("2".equals(obj.getString("confirmstate"))) {
            throw new KDBizException(ResManager.loadKDString("只支持非“已申请”状态的单据才能进行处理，请重新选择。", "AbstractInvoiceOriginalBillWorkbenchPlugin_16", "imc-sim-formplugin"));
        }
        // validstate must be exactly "0"; a null or any other value is rejected.
        if (!"0".equals(obj.getString("validstate"))) {
            throw new KDBizException(ResManager.loadKDString("只支持“正常”状态的单据才能进行处理，请重新选择", "AbstractInvoiceOriginalBillWorkbenchPlugin_17", "imc-sim-formplugin"));
        }
        // Only closestatus "1" is rejected here; any other value passes.
        if ("1".equals(obj.getString("closestatus"))) {
            throw new KDBizException(ResManager.loadKDString("只支持关闭状态为“未关闭”的单据进行处理，请重新选择", "AbstractInvoiceOriginalBillWorkbenchPlugin_31", "imc-sim-formplugin"));
        }
        // The operation key and the label in the message both follow isPreview. A temp-save
        // preview bypasses this table check entirely.
        if (!isTempSavePreview && operationOriginalBill(obj.getString("billstatus"), isPreview ? "bill_process_preview" : "bill_process")) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号(%1$s)的单据审批状态为%2$s,不允许%3$s",
                    "AbstractInvoiceOriginalBillWorkbenchPlugin_42", "imc-sim-formplugin"), obj.getString("billno")
                    , getOriginalBillStatuNameByCode(obj.getString("billstatus"))
                    , isPreview ? ResManager.loadKDString("预览开票", "AbstractInvoiceOriginalBillWorkbenchPlugin_33", "imc-sim-formplugin") :
                            ResManager.loadKDString("单据处理", "AbstractInvoiceOriginalBillWorkbenchPlugin_34", "imc-sim-formplugin")));
        }
    }

    @SdkDeprecated
    public static boolean checkBlueInvoiceOriginalBill(DynamicObject dynamicObject) {

        // Only ";" separates codes here, whereas infocode uses ",". "A;B" returns true, and a
        // blank code returns false.
        String originalInvoiceCode = dynamicObject.getString("blueinvoicecode");
        if (StringUtils.isNotBlank(originalInvoiceCode)) {// 包含多个蓝字代码
            return originalInvoiceCode.contains(";");
        }
        return false;
    }

    /**
     * 校验通用工作台数据是否符合进入条件
     */
    protected void workbenchNormalCheck(Object[] dynamicObjects) {
        // Order: empty selection first, then the count limit, then the browser check.
        if (dynamicObjects.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。", "AbstractInvoiceOriginalBillWorkbenchPlugin_0", "imc-sim-formplugin"));
        }

        // The limit comes from BillHelper, and only going over it fails: with a limit of 100, 100
        // bills pass and 101 throw.
        int limitCount = BillHelper.getBillLimitCount();
        if (dynamicObjects.length > limitCount) {
            throw new KDBizException(String.format(ResManager.loadKDString("最多提交%s个单据", "AbstractInvoiceOriginalBillWorkbenchPlugin_43", "imc-sim-formplugin"), limitCount));
        }

        if (BrowserHelper.isIE()) {
            throw new KDBizException(ResManager.loadKDString("为保证流畅的体验，请使用非IE内核的浏览器，推荐使用最新版谷歌浏览器",
                    "AbstractInvoiceOriginalBillWorkbenchPlugin_37", "imc-sim-formplugin"));
        }
    }

    protected void checkBillItemLimitSize(DynamicObject[] bills) {
        // The limit applies to the sum of item rows over all bills, not to each bill.
        int itemLimitCount = BillHelper.getBillItemLimitCount();

        // Sums the row counts of every bill; for example, 30 and 80 rows give 110.
        Integer itemSize = Arrays.stream(bills)
                .map(bill -> bill.getDynamicObjectCollection("sim_original_bill_item").size())
                .reduce(0, (n1, n2) -> n1 + n2);

        // Only a strictly greater total fails: 110 against a limit of 100 throws, while exactly
        // 100 passes.
        if (itemSize > itemLimitCount) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("单次提交的单据明细行数不能超过%s", "AbstractInvoiceOriginalBillWorkbenchPlugin_45", "imc-sim-formplugin"),
                    itemLimitCount));
        }
    }
}
