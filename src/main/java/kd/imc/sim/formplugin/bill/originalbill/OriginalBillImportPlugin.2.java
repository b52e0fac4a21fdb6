package kd.imc.sim.formplugin.bill.originalbill;
import com.google.common.collect.Maps;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.DrawerStrategyDTO;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.ExecutorServiceHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginAddControl;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;
import org.apache.poi.ss.usermodel.Row;

/**
 * 销项原始单据导入
 *
 */
public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {

    private static final Log LOGGER = LogFactory.getLog(OriginalBillImportPlugin.class);

    /**
     * Validates imported original-bill rows grouped by bill number, one worker task per bill, and
     * returns "successSize" (count of detail rows in bills that passed) and "objs" (the built
     * bills). Errors go into errMap keyed by cell, so a rejected bill adds nothing to "objs".
     */
    private Map<String, Object> checkOriginalBill(List<Map<String, Object>> list, Map<String, FileField> fieldMap,
                                                  List<Map<String, Object>> extraList, Map<String, FileField> extraFieldMap,
                                                  Map<String, String> errMap) {

        String originalBillStatus = BillHelper.getBillStatusByTableName("sim_original_bill", "1");
        String comprehensiveStatus = BillHelper.getComprehensiveStatusByBillStatus(originalBillStatus);
        // 按订单号分组
        Map<String, List<Map<String, Object>>> invoiceListMap =
                list.stream().collect(Collectors.groupingBy(map -> (String) map.get("billno"),
                        LinkedHashMap::new, Collectors.toList()));
        Map<String, List<Map<String, Object>>> extraMap =
                extraList.stream().collect(Collectors.groupingBy(k -> (String) k.get("billno"),
                        LinkedHashMap::new, Collectors.toList()));

        Set<Map.Entry<String, List<Map<String, Object>>>> entries = invoiceListMap.entrySet();
        ExecutorService executorService = ExecutorServiceHelper.newFixedExcecutorService();
        // The latch counts one per distinct bill number; every task counts down in its finally
        // block, including early returns, so await() cannot hang on a rejected bill.
        CountDownLatch countdownlatch = new CountDownLatch(entries.size());

        AtomicLong successSize = new AtomicLong(0);
        // Sequence numbers start at 9999 and decrease per bill, so with more than 10000 bills they
        // go to zero and then negative.
        int serialNo = 9999;
        String batchNumber = "100_" + UUID.getBatchNumber() + '_';
        // Worker threads append concurrently, so the list must be synchronized; its order follows
        // task completion, not file order.
        List<DynamicObject> originBillDynamicObjectList = Collections.synchronizedList(new ArrayList<>(invoiceListMap.size()));
        // Captured on the calling thread because pool threads do not carry it; each task installs
        // it with copyAndSet before using RequestContext.
        RequestContext context = RequestContext.get();

        Set<String> importFieldSet = new HashSet<>(fieldMap.size());
        for (Map.Entry<String, FileField> entry : fieldMap.entrySet()) {
            importFieldSet.add(entry.getKey());
        }
        List<FileField> isvFieldList = ExcelHelper.getIsvFieldList(fieldMap);
        Map<String, Object> isvValMap = new HashMap<>(16);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("sim_original_bill");

        // 按组织缓存的数据,多线程共用
        Map<Long, Map<Object, Object>> orgOperatorNumberPkMap = Collections.synchronizedMap(new HashMap<>(4));
        // These per-org caches use a containsKey/get/put sequence that is not atomic, so two
        // threads may both load the same org; the later put wins, which is harmless since both
        // load the same data.
        Map<Long, Map<String, DynamicObject>> orgBueryAddrMap = Collections.synchronizedMap(new HashMap<>(4));
        Map<Long, SaleAddrAndPayeeDTO> orgSaleAddrAndPayeeDTOMap = Collections.synchronizedMap(new HashMap<>(4));
        Map<Long, DynamicObject> orgIssueInvSettingMap = Collections.synchronizedMap(new HashMap<>(4));
        Map<Long, Boolean> orgIsTobaccoEnterpriseMap = Collections.synchronizedMap(new HashMap<>(4));
        Map<Long, String> orgCheckPhoneMap = Collections.synchronizedMap(new HashMap<>(4));
        Map<Long, Long> orgTaxOrgIdMap = Collections.synchronizedMap(new HashMap<>(4));
        Map<Long, DrawerStrategyDTO> orgDrawerStrategyMap = Collections.synchronizedMap(new HashMap<>(4));

        // Entries are handed out in first-appearance order because grouping used LinkedHashMap, so
        // sequence numbers follow file order even though tasks finish in any order.
        for (Map.Entry<String, List<Map<String, Object>>> entry : entries) {

            // 首行写入批次号+递减序列号
            entry.getValue().get(0).put("originbillseq", batchNumber + serialNo);
            serialNo--;

            executorService.execute(() -> {
                try {
                    RequestContext.copyAndSet(context);
                    // The first row of a bill carries the header fields; later rows are treated
                    // only as details.
                    Map<String, Object> originalBill = entry.getValue().get(0);
                    Row invoiceRow = (Row) originalBill.get("row");
                    boolean checkFlag = true;
                    String error = "";
                    // 组织编码是否存在
                    if (StringUtils.isBlank(originalBill.get("orgid"))) {
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"),
                                String.format(ResManager.loadKDString("组织编码%s在系统中不存在", "OriginalBillImportPlugin_313", "imc-sim-formplugin", new Object[0]),
                                        originalBill.get("orgcode")), errMap);
                        // Returning here still reaches the finally block that counts down the
                        // latch; the bill is simply dropped.
                        return;
                    }
                    // 检查单据所在组织的导入权限
                    Long orgId = Long.parseLong(originalBill.get("orgid").toString());
                    // A result other than 1 means no import permission for that org, and the bill
                    // is rejected.
                    if (PermissionServiceHelper.checkPermission(Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), orgId, "sim", "sim_original_bill", ImcPermItemEnum.IMC_IMPORT.getPermId()) != 1) {
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"),
                                String.format(ResManager.loadKDString("当前用户没有%s组织的开票申请单导入权限", "OriginalBillImportPlugin_314", "imc-sim-formplugin", new Object[0]),
                                        originalBill.get("orgcode")), errMap);
                        return;
                    }

                    DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                    DynamicObjectUtil.map2DynamicObject(originalBill, bill);
                    bill.set("creator", RequestContext.get().getUserId());

                    Map<Object, Object> operatorNumberPkMap;
                    if (orgOperatorNumberPkMap.containsKey(orgId)) {
                        operatorNumberPkMap = orgOperatorNumberPkMap.get(orgId);
                    } else {
                        Map<Object, DynamicObject> operatorMap = BusinessDataServiceHelper.loadFromCache("bdm_operator_info", "number", ImcBaseDataHelper.getOperatorFilter(orgId).toArray());
                        operatorNumberPkMap = operatorMap.values().stream().collect(Collectors.toMap(k -> k.get("number"), DataEntityBase::getPkValue));
                        orgOperatorNumberPkMap.put(orgId, operatorNumberPkMap);
                    }

                    // The buyer address map is looked up per org and buyer name, so it is not
                    // cached per org alone.
                    Map<String, DynamicObject> bueryAddrMap = getBueryAddrMap(orgBueryAddrMap, orgId, (String) originalBill.get("buyername"));
                    SaleAddrAndPayeeDTO saleAddrAndPaye;
                    if (orgSaleAddrAndPayeeDTOMap.containsKey(orgId)) {
                        saleAddrAndPaye = orgSaleAddrAndPayeeDTOMap.get(orgId);
                    } else {
                        // The seller address and payee are resolved with the first bill seen for
                        // the org and then reused for every bill of that org.
                        saleAddrAndPaye = OriginalBillPluginAddControl.getAddrAndPayee(TaxUtils.getSaleInfoByOrg(orgId), bill);
                        orgSaleAddrAndPayeeDTOMap.put(orgId, saleAddrAndPaye);
                    }

                    boolean isSplit;
                    boolean isHint;
                    if (orgIssueInvSettingMap.containsKey(orgId)) {
                        DynamicObject issueInvSetting = orgIssueInvSettingMap.get(orgId);
                        // Both flags are recomputed from the cached setting each time; only the
                        // setting object itself is cached.
                        isSplit = BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"));
                        isHint = BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"));
                    } else {
                        DynamicObject issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(orgId);
                        isSplit = BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"));
                        isHint = BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"));
                        orgIssueInvSettingMap.put(orgId, issueInvSetting);
                    }

                    boolean isTobaccoEnterprise;
                    if (orgIsTobaccoEnterpriseMap.containsKey(orgId)) {
                        isTobaccoEnterprise = orgIsTobaccoEnterpriseMap.get(orgId);
                    } else {
                        // Throws if the seller tax number is null; the outer catch turns that into
                        // an error on the bill-number cell.
                        isTobaccoEnterprise = TaxUtils.isTobaccoEnterprise(saleAddrAndPaye.getSaleTaxNo().toUpperCase());
                        orgIsTobaccoEnterpriseMap.put(orgId, isTobaccoEnterprise);
                    }
                    String checkPhone;
                    if (orgCheckPhoneMap.containsKey(orgId)) {
                        checkPhone = orgCheckPhoneMap.get(orgId);
                    } else {
                        checkPhone = MsgAuthSettingCacheHelper.getCacheCheckPhoneByOrgId(orgId);
                        orgCheckPhoneMap.put(orgId, checkPhone);
                    }
                    long taxOrgId;
                    if (orgTaxOrgIdMap.containsKey(orgId)) {
                        taxOrgId = orgTaxOrgIdMap.get(orgId);
                    } else {
                        taxOrgId = RedInfoHelper.getTaxOrgId(saleAddrAndPaye.getSaleTaxNo());
                        orgTaxOrgIdMap.put(orgId, taxOrgId);
                    }
                    DrawerStrategyDTO drawerStrategy;
                    if (orgDrawerStrategyMap.containsKey(orgId)) {
                        drawerStrategy = orgDrawerStrategyMap.get(orgId);
                    } else {
                        drawerStrategy = DrawerStrategyHelper.getDrawerStrategyFromCache(orgId);
                        orgDrawerStrategyMap.put(orgId, drawerStrategy);
                    }

                    DynamicObject devDynamicObject;
                    // An empty device number gives a blank equipment object rather than a lookup,
                    // so drawer info is filled from an empty device.
                    if (StringUtils.isBlank(getModel().getValue("jqbh"))) {
                        devDynamicObject = BusinessDataServiceHelper.newDynamicObject("bdm_tax_equipment");
                    } else {
                        devDynamicObject = EquipmentUtil.getEquipmentDynamicObject(orgId, getModel().getValue("jqbh"));
                    }
                    try {
                        // A MsgException here is held rather than reported at once, so the
                        // remaining per-org lookups still run before the bill is rejected a few
                        // lines below.
                        matchingOriginalBill(entry.getValue(), saleAddrAndPaye, orgId);
                    } catch (MsgException e) {
                        error = e.getErrorMsg();
                    }

                    // 检验电子票白名单
                    Object salerTaxNo = originalBill.get("salertaxno");
                    Object invoiceType = originalBill.get("invoicetype");
                    if (AllEleAuthHelper.elePaperSetValue(salerTaxNo, invoiceType)) {
                        // Marking the bill electronic here changes isAllEle on the next line,
                        // which picks the remark limit and the red-invoice source table.
                        originalBill.put("iselepaper", "1");
                    }

                    boolean isAllEle = InvoiceUtils.isAllEInvoice((String) invoiceType) || "1".equals(originalBill.get("iselepaper"));

                    QFilter qFilter = new QFilter("orgid", "=", orgId).and("billno", "=", entry.getKey());
                    if (StringUtils.isNotEmpty(error)) {
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"), error, errMap);
                        return;
                    }
                    // Bill numbers must be unique within an org; this checks only stored bills,
                    // since the file is already grouped by bill number.
                    if (QueryServiceHelper.exists("sim_original_bill", qFilter.toArray())) {
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"),
                                ResManager.loadKDString("当前组织下开票申请单编号在系统中已存在", "OriginalBillImportPlugin_134", "imc-sim-formplugin", new Object[0]), errMap);
                        return;
                    }
                    List<Map<String, Object>> extraBillList = extraMap.get(entry.getKey());
                    fillInAndCheckSpecialTypeData(originalBill, extraBillList);
                    // Failing checks only clear checkFlag and the other checks keep running, so
                    // one pass reports every error for the bill.
                    if (!checkMotorVehicle(entry.getValue(), fieldMap, errMap)) {
                        checkFlag = false;
                    }
                    fillInOperator(operatorNumberPkMap, originalBill);
                    fillInSaleAndBuyerData(originalBill, saleAddrAndPaye, bueryAddrMap);
                    Map<String, String> billErrMap = new HashMap<>(entry.getValue().size());
                    checkOrigianlBillMain(billErrMap, originalBill, fieldMap);
                    checkDeduction(originalBill, entry, fieldMap, billErrMap);
                    // 整单折扣校验
                    checkDiscount(entry, fieldMap, billErrMap);
                    fillInDrawerInfo(drawerStrategy, devDynamicObject, originalBill);
                    // Header errors go into a per-bill map first and are merged into the shared
                    // errMap in one call.
                    if (billErrMap.size() != 0) {
                        errMap.putAll(billErrMap);
                        checkFlag = false;
                    }
                    DynamicObject originBillDynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                    DynamicObjectUtil.map2DynamicObject(originalBill, originBillDynamicObject);
                    ExcelHelper.setIsvField(originBillDynamicObject, originalBill, mainEntityType, isvFieldList, isvValMap);
                    // totalAmountAllDiscount and totalTaxAmountAllDiscount add up only the
                    // discounted rows (row type "2") after a whole-bill discount line, and form
                    // the base for spreading that discount.
                    BigDecimal totalTax = BigDecimal.ZERO, totalAmount = BigDecimal.ZERO, totalTaxAmount = BigDecimal.ZERO, totalAmountAllDiscount, totalTaxAmountAllDiscount;
                    totalAmountAllDiscount = totalTaxAmountAllDiscount = BigDecimal.ZERO;
                    List<Map<String, Object>> itemList = entry.getValue();
                    DynamicObjectCollection originBillDynamicObjectCollection = originBillDynamicObject.getDynamicObjectCollection("sim_original_bill_item");
                    Set<String> taxRateSet = new HashSet<>(originBillDynamicObjectCollection.size());
                    try {
                        HashSet<Integer> tobaccoHashSet = new HashSet<>();
                        int allDiscountSize = 0;
                        BigDecimal allDiscountAmount = null;
                        HashSet<Integer> allDiscountSet = new HashSet<>();
                        String deduction = null;
                        String remark = (String) originalBill.get("invoiceremark");
                        boolean isCut = InvoiceUtils.isCutRemark(orgId);
                        if (isAllEle) {
                            // Electronic invoices limit the remark to 450 characters; other types
                            // limit it to 230 GBK bytes, where a Chinese character counts as two.
                            // If the org allows cutting, the remark is truncated instead of
                            // rejected.
                            if (String.valueOf(remark).length() > 450) {
                                if (isCut) {
                                    remark = InvoiceUtils.cutRemarkChar(remark, 450);
                                } else {
                                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("invoiceremark"), String.format(ResManager.loadKDString("备注长度超过:%s字符", "OriginalBillImportPlugin_326", "imc-sim-formplugin", new Object[0]), 450), errMap);
                                    checkFlag = false;
                                }
                            }
                        } else {
                            if (GBKUtils.getGBKLength(remark) > 230) {
                                if (isCut) {
                                    remark = GBKUtils.cutGBKString(remark, 230);
                                } else {
                                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("invoiceremark"), String.format(ResManager.loadKDString("备注长度超过:%s字节,一个汉字占两个字节", "OriginalBillImportPlugin_327", "imc-sim-formplugin", new Object[0]), 230), errMap);
                                    checkFlag = false;
                                }
                            }
                        }
                        originalBill.put("invoiceremark", remark);
                        List<Map<String, Object>> newItemList = new ArrayList<>();
                        for (int i = 0; i < itemList.size(); i++) {
                            Map<String, Object> originalItemMap = itemList.get(i);
                            String policylogo = (String) originalItemMap.get("policylogo");
                            // A blank policy flag defaults to "0".
                            if (StringUtils.isBlank(policylogo)) {
                                originalItemMap.put("policylogo", "0");
                            }
                            Row row = (Row) originalItemMap.get("row");
                            if (!(Boolean) originalItemMap.get("flag")) {
                                checkFlag = false;
                            }
                            // Only the last non-empty deduction in the bill's rows is kept; it is
                            // used only to forbid a deduction alongside a whole-bill discount.
                            String deductionItem = (String) originalItemMap.get("deduction");
                            if (!StringUtils.isEmpty(deductionItem)) {
                                deduction = deductionItem;
                            }
                            String rowType = (String) originalItemMap.get("rowtype");
                            // 整单折扣行
                            if ("0".equals(rowType)) {
                                if (i != 0) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("整单折扣需位于单据首行", "OriginalBillImportPlugin_135", "imc-sim-formplugin", new Object[0]), errMap);
                                }
                                String allDiscountAmountStr = (String) originalItemMap.get("amount");
                                if (StringUtils.isEmpty(allDiscountAmountStr)) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("整单折扣，折扣金额不能为空", "OriginalBillImportPlugin_136", "imc-sim-formplugin", new Object[0]), errMap);
                                } else {
                                    allDiscountAmount = new BigDecimal(allDiscountAmountStr);
                                }
                                // When the amount string is empty this throws, because new
                                // BigDecimal is given a null; the outer catch logs it and fails
                                // the bill.
                                if (MathUtils.isZero(new BigDecimal(allDiscountAmountStr))) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("整单折扣，折扣金额不能为0", "OriginalBillImportPlugin_137", "imc-sim-formplugin", new Object[0]), errMap);
                                }
                                allDiscountSize++;
                                // The set holds 1 for whole-bill discount lines and 0 for normal
                                // lines, so a set containing only 1 means the bill has no normal
                                // line.
                                allDiscountSet.add(1);
                            } else {
                                boolean normalRowTypeCheckFlag = normalRowType(fieldMap, errMap, isSplit, isHint, isTobaccoEnterprise, tobaccoHashSet, originalItemMap, row, isAllEle, originalBill);
                                if (!normalRowTypeCheckFlag) checkFlag = false;
                                newItemList.add(originalItemMap);
                                //重新计算整单折扣的金额
                                if (allDiscountAmount != null && "2".equals(rowType)) {
                                    totalAmountAllDiscount = totalAmountAllDiscount.add(new BigDecimal(originalItemMap.get("amount").toString()));
                                    totalTaxAmountAllDiscount = totalTaxAmountAllDiscount.add(new BigDecimal(originalItemMap.get("taxamount").toString()));
                                }
                                // A row with no tax value fails the bill and is left out of the
                                // totals.
                                if (null != originalItemMap.get("tax")) {
                                    totalTaxAmount = totalTaxAmount.add(new BigDecimal(originalItemMap.get("taxamount").toString()));
                                    totalAmount = totalAmount.add(new BigDecimal(originalItemMap.get("amount").toString()));
                                    totalTax = totalTax.add(new BigDecimal(originalItemMap.get("tax").toString()));
                                } else {
                                    checkFlag = false;
                                }
                                allDiscountSet.add(0);
                            }
                        }
                        for (Map<String, Object> originalItemMap : itemList) {
                            String rowType = (String) originalItemMap.get("rowtype");
                            // This condition does not depend on the row, so a negative bill gets
                            // one error per discount-type row, plus one discount error per row
                            // while a whole-bill discount is present.
                            if (totalAmount.compareTo(BigDecimal.ZERO) < 0 && totalTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
                                if (allDiscountAmount != null) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("rowtype"),
                                            ResManager.loadKDString("负数单据不允许有整单折扣行", "OriginalBillImportPlugin_138", "imc-sim-formplugin", new Object[0]), errMap);
                                }
                                if ("1".equals(rowType) || "0".equals(rowType)) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("rowtype"),
                                            ResManager.loadKDString("负数单据不允许有折扣行或整单折扣", "OriginalBillImportPlugin_139", "imc-sim-formplugin", new Object[0]), errMap);
                                }
                            }
                        }

                        if (allDiscountAmount != null) {
                            if (!StringUtils.isEmpty(deduction)) {
                                checkFlag = false;
                                ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("amount"), ResManager.loadKDString("整单折扣，不允许有扣除额", "OriginalBillImportPlugin_140", "imc-sim-formplugin", new Object[0]), errMap);

                            }
                            //1=含税  0=不含税
                            if ("1".equals(originalBill.get("hsbz"))) {
                                // The discount must be strictly less than the sum of the
                                // discounted rows, taken with tax when hsbz is "1" and without tax
                                // otherwise. For example, discounted rows of 100 allow a discount
                                // of at most 99.99.
                                if (allDiscountAmount.compareTo(totalTaxAmountAllDiscount) >= 0) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("discountamount"),
                                            String.format(ResManager.loadKDString("整单折扣行的折扣金额不能大于等于%s", "OriginalBillImportPlugin_259", "imc-sim-formplugin", new Object[0]), totalTaxAmountAllDiscount), errMap);
                                }
                            } else {
                                if (allDiscountAmount.compareTo(totalAmountAllDiscount) >= 0) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("discountamount"),
                                            String.format(ResManager.loadKDString("整单折扣行的折扣金额不能大于等于%s", "OriginalBillImportPlugin_259", "imc-sim-formplugin", new Object[0]), totalAmountAllDiscount), errMap);
                                }
                            }
                        }
                        if (allDiscountSet.size() == 1 && allDiscountSet.iterator().next() == 1) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"), ResManager.loadKDString("不能全部为整单折扣行", "OriginalBillImportPlugin_142", "imc-sim-formplugin", new Object[0]), errMap);
                        }
                        if (allDiscountSize > 1) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"), ResManager.loadKDString("整单折扣行只能有一行", "OriginalBillImportPlugin_143", "imc-sim-formplugin", new Object[0]), errMap);
                        }
                        //转负数，如果是正数转成负数
                        if (allDiscountAmount != null && !MathUtils.bigDecimalIsNegativeValue(allDiscountAmount)) {
                            allDiscountAmount = allDiscountAmount.negate();
                        }
                        BigDecimal surplusAllDiscountAmount = allDiscountAmount;
                        for (int i = 0; i < newItemList.size(); i++) {
                            Map<String, Object> originalItemMap = newItemList.get(i);
                            // saveOriginBillItem is given the list index, so the generated
                            // discount rows inserted below shift the indices of the rows that
                            // follow.
                            saveOriginBillItem(originalBill, originBillDynamicObjectCollection, originalItemMap, i);
                            // 自动插入折扣行
                            String itemTaxRate = (String) originalItemMap.get("taxrate");
                            if (StringUtils.isNotBlank(itemTaxRate)) {
                                taxRateSet.add(itemTaxRate);
                            }
                            //新增整单折扣导入，插入新的折扣行，并替换折扣金额
                            if (allDiscountAmount != null && !"1".equals(originalItemMap.get("rowtype")) && !"3".equals(newItemList.get(i).get("rowtype"))) {
                                if (surplusAllDiscountAmount != null && !MathUtils.bigDecimalIsNegativeValue(surplusAllDiscountAmount)) {
                                    surplusAllDiscountAmount = surplusAllDiscountAmount.negate();
                                }
                                boolean isLastLine = false;
                                // The last line is found from the current size of the list, which
                                // grows as rows are inserted, so this marks the true last original
                                // row.
                                if (i == newItemList.size() - 1) {
                                    isLastLine = true;
                                }
                                Map<String, Object> newDiscountMap = addZKLineByAllDiscount(
                                        allDiscountAmount, totalAmountAllDiscount, totalTaxAmountAllDiscount,
                                        originalItemMap, itemTaxRate, isLastLine, surplusAllDiscountAmount);
                                surplusAllDiscountAmount = (BigDecimal) newDiscountMap.get("surplusAllDiscountAmount");
                                // Inserting at ++i both places the discount row right after its
                                // source row and skips it in the loop, so no discount row is ever
                                // discounted again.
                                newItemList.add(++i, newDiscountMap);
                                // 新增折扣行，i自增+1
                                saveOriginBillItem(originalBill, originBillDynamicObjectCollection, newDiscountMap, i);
                                // Generated discount rows are added to the bill totals; the
                                // earlier totals covered only the imported rows.
                                totalTaxAmount = totalTaxAmount.add(new BigDecimal(newDiscountMap.get("taxamount").toString()));
                                totalAmount = totalAmount.add(new BigDecimal(newDiscountMap.get("amount").toString()));
                                totalTax = totalTax.add(new BigDecimal(newDiscountMap.get("tax").toString()));
                            }
                        }

                        if (!InvoiceUtils.isAllEInvoice(originalBill.get("invoicetype").toString())) {
                            // A size of 2 means both cigarette and non-cigarette details are
                            // present, which is not allowed for non-electronic invoice types.
                            if (tobaccoHashSet.size() == 2) {
                                checkFlag = false;
                                ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("goodscode"),
                                        ResManager.loadKDString("开具卷烟发票：明细只能有卷烟明细。", "OriginalBillImportPlugin_144", "imc-sim-formplugin", new Object[0]), errMap);
                            }
                        }
                        String specialType = originBillDynamicObject.getString("specialtype");
                        if (StringUtils.isBlank(specialType) || StringUtils.equals(specialType, "00")) {
                            // Reading the first element of tobaccoHashSet throws
                            // NoSuchElementException when the set is empty; the catch below then
                            // fails the bill. When the bill is not of a special type, a cigarette
                            // flag of 1 sets type "E18" for electronic invoices and "11"
                            // otherwise.
                            if (tobaccoHashSet.iterator().next() == 1) {
                                originBillDynamicObject.set("specialtype", InvoiceUtils.isAllEInvoice(originBillDynamicObject.getString("invoicetype")) ? "E18" : "11");
                            } else if (tobaccoHashSet.iterator().next() == 0) {
                                originBillDynamicObject.set("specialtype", "00");
                            }
                        }

                        if (!checkAllEleSpecialType(errMap, originalBill, originBillDynamicObject, extraFieldMap, fieldMap, itemList)) {
                            checkFlag = false;
                        }

                        // The electronic deduction and coal-quality checks run only while the bill
                        // is still valid, so their errors appear only once earlier errors are
                        // gone.
                        if (checkFlag && !checkAllEleDeduction(errMap, originalBill, originBillDynamicObject, extraFieldMap, fieldMap)) {
                            checkFlag = false;
                        }

                        if (checkFlag && !checkAllEleCoalQuality(errMap, originalBill, originBillDynamicObject, extraFieldMap, fieldMap)) {
                            checkFlag = false;
                        }

                        // Customer phone and email are checked only for bills with a positive
                        // total amount; zero and negative bills skip it.
                        if (totalAmount.compareTo(BigDecimal.ZERO) > 0) {
                            if (!checkOrigianlBillCustPhoneAndEmail(errMap, originalBill, fieldMap, checkPhone)) {
                                checkFlag = false;
                            }
                        }

                    } catch (Exception e) {
                        LOGGER.error("明细校验出错" + e.getMessage(), e);
                        checkFlag = false;
                    }

                    // 构造红字关联发票
                    if (totalTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
                        if (StringUtils.isNotBlank(originalBill.get("infocode"))) {
                            // 按照infoCode获取红字确认单或红字信息表
                            DynamicObject redInfo;
                            // Electronic bills look up the red confirmation bill by number where
                            // the applicant is "2"; others look up the red info table by info code
                            // with the seller as applicant.
                            if (isAllEle) {
                                QFilter filter = ImcBaseDataHelper.getRedConfirmFilter(orgId)
                                        .and(new QFilter("applicant", "=", "2")).and(new QFilter("number", "=", originalBill.get("infocode")));
                                redInfo = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", false),
                                        filter.toArray());
                            } else {
                                QFilter filter = ImcBaseDataHelper.getRedConfirmFilter(orgId)
                                        .and(new QFilter("applicant", "=", RedInfoConstant.ApplicantEnum.SALER.getCode())).and(new QFilter("infocode", "=", originalBill.get("infocode")));
                                redInfo = BusinessDataServiceHelper.loadSingle("sim_red_info", PropertieUtil.getAllPropertiesSplitByComma("sim_red_info", false), filter.toArray());
                            }

                            if (null == redInfo) {
                                checkFlag = false;
                                ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("infocode"),
                                        String.format(ResManager.loadKDString("红字信息表/红字确认单%s不存在", "OriginalBillImportPlugin_315", "imc-sim-formplugin", new Object[0]),
                                                originalBill.get("infocode")), errMap);
                            } else if ("sim_red_confirm_bill".equals(redInfo.getDataEntityType().getName())) {
                                originBillDynamicObject.set("redreason", RedConfirmBillRedReasonEnum.getBillCodeByCode(redInfo.getString("redreason")));
                                originBillDynamicObject.set("originalissuetime", redInfo.getDate("originalissuetime"));
                                originBillDynamicObject.set("blueinvoicetype", redInfo.getString("originalinvoicetype"));
                                originBillDynamicObject.set("blueinvoicecode", redInfo.getString("originalinvoicecode"));
                                originBillDynamicObject.set("blueinvoiceno", redInfo.getString("originalinvoiceno"));
                            } else {
                                originBillDynamicObject.set("originalissuetime", redInfo.getDate("originalissuetime"));
                                originBillDynamicObject.set("blueinvoicecode", redInfo.getString("originalinvoicecode"));
                                originBillDynamicObject.set("blueinvoiceno", redInfo.getString("originalinvoiceno"));
                            }
                        } else if (StringUtils.isNotBlank(originalBill.get("blueinvoiceno"))) {
                            QFilter filter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(originalBill.get("blueinvoicecode") + "",
                                    originalBill.get("blueinvoiceno") + "").and("orgid", "=", orgId);

                            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "id", "issuetime", "invoicetype"), filter.toArray());
                            if (null == invoice) {
                                checkFlag = false;
                                ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("blueinvoiceno"),
                                        ResManager.loadKDString("蓝票不存在", "OriginalBillImportPlugin_316", "imc-sim-formplugin", new Object[0]), errMap);
                            } else {
                                originBillDynamicObject.set("originalissuetime", invoice.getDate("issuetime"));
                                originBillDynamicObject.set("blueinvoicetype", invoice.getString("invoicetype"));
                                originBillDynamicObject.set("redreason", RedConfirmBillRedReasonEnum.getBillCodeByStr((String) originalBill.get("redreason")));
                            }
                        } else if (StringUtils.isNotBlank(originalBill.get("redreason"))) {
                            originBillDynamicObject.set("redreason", RedConfirmBillRedReasonEnum.getBillCodeByStr((String) originalBill.get("redreason")));
                        }
                        if (isAllEle) {
                            originBillDynamicObject.set("salerorbuyer", "0");
                        } else {
                            originBillDynamicObject.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
                        }
                    } else {
                        // Positive bills always have their red-invoice references cleared, even if
                        // the file supplied them.
                        originBillDynamicObject.set("redreason", null);
                        originBillDynamicObject.set("blueinvoicecode", null);
                        originBillDynamicObject.set("blueinvoiceno", null);
                        originBillDynamicObject.set("infocode", null);
                    }

                    if (checkFlag) {
                        // The success count is in detail rows, not bills.
                        successSize.getAndAdd(entry.getValue().size());
                        // The bill-level tax rate is set only when every detail shares one rate;
                        // mixed rates leave it null.
                        originBillDynamicObject.set("billtaxrate", taxRateSet.size() == 1 ? taxRateSet.toArray()[0] : null);
                        // 导入成功,设置单据状态
                        originBillDynamicObject.set("billstatus", originalBillStatus);
                        originBillDynamicObject.set("comprehensivestatus", comprehensiveStatus);
                        originBillDynamicObject.set("taxorg", taxOrgId);
                        // 按订单号编号把明细和税率插入到主表
                        writeBillMainData(originBillDynamicObject, totalAmount, totalTax, totalTaxAmount);
                        writeBillShowConfig(originBillDynamicObject, importFieldSet);
                        originBillDynamicObject.set("itemcount", originBillDynamicObject.getDynamicObjectCollection("sim_original_bill_item").size());
                        originBillDynamicObjectList.add(originBillDynamicObject);
                    }
                } catch (Exception e) {
                    LOGGER.error(String.format("单据编号%s校验出错", entry.getKey()), e);
                    Row invoiceRow = (Row) entry.getValue().get(0).get("row");
                    // Any unexpected failure is reported on the bill's first row, using the
                    // exception message as the error text.
                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"), e.getMessage(), errMap);
                } finally {
                    countdownlatch.countDown();
                }
            });
        }

        try {
            countdownlatch.await();
            // Shutdown is called only after all tasks have counted down. If await is interrupted,
            // the pool is not shut down and a KDBizException is thrown.
            executorService.shutdown();
        } catch (Exception e) {
            throw new KDBizException(e.toString());
        }

        Map<String, Object> returnMap = Maps.newHashMapWithExpectedSize(2);
        returnMap.put("successSize", successSize.intValue());
        returnMap.put("objs", originBillDynamicObjectList);

        return returnMap;
    }
}
