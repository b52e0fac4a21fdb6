/*
 * Turns an uploaded workbook into sim_original_bill records. The first sheet holds one row per
 * invoice line, and rows with the same billno form one bill; an optional second sheet holds
 * special-business rows, matched to bills by the same billno. uploadFile drives the run: it parses
 * both sheets into maps, fills org ids and code values, then checkOriginalBill checks each bill
 * group on a thread pool and builds one DynamicObject for every group that passes. Messages from
 * every step go into one shared concurrent errMap, and only the passing bills are matched, given
 * receivable push fields, stripped of configured characters and saved together. Per-org lookups
 * are kept in synchronized maps shared by the worker threads, so later bills of the same org reuse
 * them.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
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
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.constant.CommonConstant;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.invoice.ReductionTaxTypeEnum;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.InvTitleSettingHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.helper.invoice.ReduceOnePoint5Helper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.DrawerStrategyDTO;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.file.util.Handle;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.enums.SeatClassTypeEnum;
import kd.imc.sim.common.enums.TransportTypeEnum;
import kd.imc.sim.common.enums.TravelerCardTypeEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.ExecutorServiceHelper;
import kd.imc.sim.common.helper.InvTitleMatchHelper;
import kd.imc.sim.common.helper.MaterialToGoodsInfoHelp;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.cache.GoodsInfoCacheHelper;
import kd.imc.sim.common.helper.cache.InvoiceTitleCacheHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.CoalTypeCodeEnum;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.model.invoice.ZzstsglEnum;
import kd.imc.sim.common.service.InvoiceAllESpecialCheckService;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.utils.AllEleLqAddressSplitUtil;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginAddControl;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 销项原始单据导入
 *
 */
/**
 * 原始票据导入插件
 */
/**
 * Import of original bill spreadsheets: parsing, field cleanup, matching and saving.
 */
public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin  implements SimFormPluginConstellationUntrans {
    private static final Log LOGGER = LogFactory.getLog(OriginalBillImportPlugin.class);
    /**
     * TEMPLATE_DIR with TEMPLATE_JSON_NAME describes the columns of the main sheet, and
     * TEMPLATE_EXTRA_JSON_NAME describes the special-business sheet; downloadTemplate reuses the
     * first pair, so the downloaded template and the parser read the same column description.
     */
    private static final String TEMPLATE_DIR = "excel_templates";
    private static final String TEMPLATE_JSON_NAME = "originalBill.json";
    private static final String TEMPLATE_EXTRA_JSON_NAME = "originalBillSpecialType.json";
    /**
     * Public length limits. Within this class the unit and specification checks in checkItemCommon
     * use the literals 22 and 40, which equal UNIT_LENGTH and SPECIFICATION_LENGTH; the goods-name
     * check there uses 100.
     */
    public static final int GOODSNAME_LENGTH = 92;
    public static final int UNIT_LENGTH = 22;
    public static final int SPECIFICATION_LENGTH = 40;

    /**
     * Hides the file panel on a new form and binds a device number into the jqbh field from the
     * current org; writeDefaultData copies that value into every row, and checkOriginalBill uses
     * it to load the equipment record that drawer strategy 2 reads.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        getView().setVisible(Boolean.FALSE, new String[]{"filepanel"});
        EquipmentUtil.bindDevNoByOrg(this, "jqbh", RequestContext.get().getOrgId(), null);
    }

    /**
     * Checks the title-import permission before reading anything, so a user without it never
     * reaches parsing. Only files whose suffix ExcelHelper.isExcelFile accepts are processed; any
     * other file returns without a message. An exception from parsing, checking or saving is shown
     * as an error notification and logged, and no later step runs, so a failure before the save
     * step saves nothing.
     */
    @Override
    protected void uploadFile(String filepath, InputStream inputStream, Workbook workbook) {
        PermissionHelper.checkPermission("sim", "sim_original_bill", ImcPermItemEnum.BDM_TITLE_IMPORT);
        // The suffix keeps the dot, so "bills.xlsx" gives ".xlsx"; the same suffix is used to name
        // the error workbook.
        String suffix = filepath.substring(filepath.lastIndexOf('.'));
        String errFileName = ExcelHelper.getErrorExcelFileName(filepath, suffix);
        if (ExcelHelper.isExcelFile(suffix)) {
            try {
                //数据开始行
                int startRow = 2;
                //一共多少行
                int dataNum = workbook.getSheetAt(0).getLastRowNum() - startRow + 1;
                // dataNum counts rows from zero-based index 2 through getLastRowNum, with the
                // header at index 1; a sheet whose last row index is 11 gives 11 - 2 + 1 = 10. A
                // sheet with a header only gives 0 and stops here; blank rows that POI still
                // reports are counted too.
                if (dataNum < 1) {
                    getView().showTipNotification(ResManager.loadKDString("请填充数据再引入",
                            "OriginalBillImportPlugin_130", "imc-sim-formplugin"), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                    return;
                }
                // The 20000 limit is checked on the raw row count, before any row is parsed, so
                // trailing blank rows count towards it.
                if (dataNum > 20000) {
                    getView().showTipNotification(ResManager.loadKDString("一次最多引入20000行明细信息",
                            "OriginalBillImportPlugin_131", "imc-sim-formplugin"), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                    return;
                }
                // 模板内容
                List<FileField> fileFieldList = ExcelHelper.readTemplate(TEMPLATE_DIR, TEMPLATE_JSON_NAME);
                // The template field codes are adjusted for the sim_original_bill entity before
                // the header row is matched against them.
                ExcelHelper.replaceFieldName(fileFieldList, "sim_original_bill");
                //标题头
                List<FileField> fileFields = ExcelHelper.getFileFields(workbook.getSheetAt(0).getRow(startRow - 1), fileFieldList);
                // Runs before doParse because it changes the gbkLength flag on these same
                // FileField objects, which are then passed to the parser; running it later would
                // leave the parser with the original flags.
                dealSetGbkRuleMethod(workbook, fileFields, startRow);
                // Column lookup by field code, used by every check to place a message on the right
                // column; when a code appears twice the first column wins.
                Map<String, FileField> fieldMap = fileFields.stream().collect(Collectors.toMap(FileField::getFieldCode, t -> t, (v1, v2) -> v1));
                // ConcurrentHashMap because the worker tasks in checkOriginalBill write messages
                // into it at the same time; the initial capacity is half the row count, for
                // example 500 for 1000 rows.
                Map<String, String> errMap = new ConcurrentHashMap<>(dataNum >> 1);
                //发票数据解析
                List<Map<String, Object>> list = ExcelHelper.doParse(workbook, fileFields, startRow, true, errMap);
                // doParse can return no rows even when dataNum was positive, for example when
                // every data row is blank.
                if (CollectionUtils.isEmpty(list)) {
                    getView().showTipNotification(ResManager.loadKDString("请填充数据再引入",
                            "OriginalBillImportPlugin_130", "imc-sim-formplugin"), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                    return;
                }
                //特定业务的模板开始解析
                Sheet extraSheet = workbook.getSheet(ResManager.loadKDString("2-特定业务信息（仅数电票适用）",
                        "OriginalBillImportPlugin_132", "imc-sim-formplugin"));
                // Defaults to an empty list and an empty field map, so when the special-business
                // sheet is absent the grouping and fill steps see no extra rows instead of null.
                List<Map<String, Object>> extraList = new ArrayList<>(4);
                Map<String, FileField> extraFieldMap = new HashMap<>();
                // The special-business sheet is found by its localized name; a workbook without a
                // sheet of that name simply has no special-business data.
                if (extraSheet != null) {
                    //特定处理模板读取
                    List<FileField> extraFileFieldList = ExcelHelper.readTemplate(TEMPLATE_DIR, TEMPLATE_EXTRA_JSON_NAME);
                    // Unlike the main sheet, whose header is at index 1, the special-business
                    // header is read from index startRow (2) and its data from index 3.
                    List<FileField> extraFileFields = ExcelHelper.getFileFields(extraSheet.getRow(startRow), extraFileFieldList);
                    extraFieldMap = extraFileFields.stream().collect(Collectors.toMap(FileField::getFieldCode, t -> t, (v1, v2) -> v1));
                    //特定业务数据从标题行的下一行开始读取
                    extraList = ExcelHelper.doParse(extraSheet, extraFileFields, startRow + 1, true, errMap);
                }
                //填充组织信息
                fillOrgInfo(list);
                //填充其他信息
                fillInData(list);
                //填充特定业务信息
                fillInExtraData(extraList);
                //发票数据校验
                Map<String, Object> returnMap = checkOriginalBill(list, fieldMap, extraList, extraFieldMap, errMap);
                // objs holds only the bills whose checks all passed; failed groups were left out
                // of it by checkOriginalBill.
                List<DynamicObject> objs = (List<DynamicObject>) returnMap.get("objs");
                BillMatchHelper billMatchHelper = new BillMatchHelper();
                billMatchHelper.matchAll(objs, "1");
                //推送应收系统字段赋值
                BotpHelper.dealPushArFields(objs.toArray(new DynamicObject[0]));
                // Runs just before save, so the stored goods name and specification, including
                // their ori copies, already lack the configured characters.
                removeSpecialChars(objs);
                ImcSaveServiceHelper.save(objs);
                // successSize counts item rows of passing bills, including the discount rows
                // fillInData inserted into list, so it is on the same scale as list.size(). Full
                // success clears the file, asks the parent to refresh and closes; otherwise the
                // error workbook is built from errMap, while the passing bills stay saved.
                int successSize = Integer.parseInt(returnMap.get("successSize").toString());
                if (successSize == list.size()) {
                    super.resetFile();
                    getView().returnDataToParent("refresh");
                    getView().close();
                } else {
                    ExcelHelper.showErrorResult(workbook, list.size(), successSize, errMap, errFileName,
                            this, "sim_original_bill_import", "sim_inv_import_result");
                }
            } catch (Exception e) {
                // Falls back to toString when the exception has no message, so the notification is
                // never blank.
                getView().showErrorNotification(StringUtils.isBlank(e.getMessage()) ? e.toString() : e.getMessage());
                LOGGER.error("原始单据导入出错", e);
            }
        }
    }

    // 存在发票类型不满足 InvoiceType.checkIsTaxInvoice 的行时，购方、销方信息字段不再按 GBK 长度校验
    private void dealSetGbkRuleMethod(Workbook workbook, List<FileField> fileFields, int startRow) {
        // Works on the first sheet only; the special-business sheet keeps its flags.
        Sheet sheet = workbook.getSheetAt(0);
        if (null == sheet) {
            return;
        }
        // idxSet collects sheet row indexes whose invoice type, read from the cell or from the
        // column default when the cell is blank, fails InvoiceType.checkIsTaxInvoice. Because a
        // FileField describes a whole column, a single such row turns off GBK length checking on
        // the buyer and seller columns for every row of the sheet.
        Set<Integer> idxSet = new HashSet<>(fileFields.size());
        int rowNum = sheet.getLastRowNum();
        for (int i = startRow; i <= rowNum; i++) {
            Row row = sheet.getRow(i);
            if (!ExcelHelper.isRowNotEmpty(row) || row.getPhysicalNumberOfCells() <= 0) {
                continue;
            }
            try {
                for (FileField field : fileFields) {
                    String fieldCode = field.getFieldCode();
                    if ("invoicetype".equals(fieldCode)) {
                        // getColIndex is one-based while POI cells are zero-based, hence the minus
                        // one.
                        int index = field.getColIndex() - 1;
                        String invoiceType = ExcelHelper.getStringValueFromCell(row.getCell(index));
                        if (StringUtils.isBlank(invoiceType) && StringUtils.isNotBlank(field.getDefaultValue())) {
                            invoiceType = field.getDefaultValue();
                        }
                        if (!InvoiceType.checkIsTaxInvoice(invoiceType)) {
                            idxSet.add(i);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // A row that throws while being read is logged and left out of idxSet, so it
                // cannot turn the GBK checks off.
                LOGGER.error(e);
            }
        }

        // The second pass only needs one row in idxSet to act; further rows repeat the same flag
        // changes with the same result.
        for (int i = startRow; i <= rowNum; i++) {
            if (!idxSet.contains(i)) {
                continue;
            }
            Row row = sheet.getRow(i);
            if (!ExcelHelper.isRowNotEmpty(row) || row.getPhysicalNumberOfCells() <= 0) {
                continue;
            }
            for (FileField field : fileFields) {
                String fieldCode = field.getFieldCode();
                // The buyer's and seller's tax number, name, bank and address columns are the ones
                // relieved from the GBK length rule.
                if ("buyertaxno".equals(fieldCode) || "buyername".equals(fieldCode) ||
                        "buyerbank".equals(fieldCode) || "buyeraddr".equals(fieldCode)) {
                    field.setGbkLength(false);
                } else if ("salertaxno".equals(fieldCode) || "salername".equals(fieldCode) ||
                        "salerbank".equals(fieldCode) || "saleraddr".equals(fieldCode)) {
                    field.setGbkLength(false);
                }
            }
        }
    }

    private void removeSpecialChars(List<DynamicObject> objs) {
        // The configured value is a comma-separated list of characters or strings; a blank setting
        // turns the whole step off and leaves names as entered.
        String specialChars = ImcConfigUtil.getValue(CacheKeyEnum.SIM_REPLACE_SPCIAL_CHARACTERS.getConfigType(), CacheKeyEnum.SIM_REPLACE_SPCIAL_CHARACTERS.getConfigKey());
        boolean isRepalce = StringUtils.isNotBlank(specialChars);
        if (isRepalce) {
            for (DynamicObject bill : objs) {
                DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject item : items) {
                    replaceItemSpecialChars(item, specialChars);
                }
            }
        }
    }

    private void replaceItemSpecialChars(DynamicObject item, String specialChars) {
        try {
            String[] charArray = specialChars.split(",");
            String goodsName = item.getString("goodsname");
            for (String c : charArray) {
                goodsName = getReplacedChar(goodsName, c);
            }
            item.set("goodsname", goodsName);
            item.set("origoodsname", goodsName);
            String specification = item.getString("specification");
            for (String c : charArray) {
                specification = getReplacedChar(specification, c);
            }
            item.set("specification", specification);
            item.set("orispecification", specification);
        } catch (Exception ignored) {
        }
    }

    private String getReplacedChar(String goodsName, String c) {
        // an empty entry would never disappear from the text and recurse without end
        if (StringUtils.isBlank(goodsName) || c == null || c.isEmpty()){
            return goodsName;
        }
        // replace removes every non-overlapping occurrence, but removal can join the pieces into a
        // new occurrence, so the method repeats until none is left: entry "ab" on "aabb" first
        // gives "ab", then "".
        String result = goodsName.replace(c, "");
        if (!result.contains(c)) {
            return result;
        }
        return getReplacedChar(result, c);
    }

    /**
     * 填充特殊业务信息保存时用得到的信息
     */
    private void fillInExtraData(List<Map<String, Object>> extraList) {
        // Prepares special-business rows before grouping: a blank billno becomes "extrabillno"
        // plus the row index, and the evidence type text is mapped through ALL_E_DEDUCTION_MAP to
        // its code, an unknown text becoming "" so that checkAllEleDeduction later reports the
        // evidence type as required.
        for (int i = 0; i < extraList.size(); i++) {
            Map<String, Object> extraBill = extraList.get(i);
            String billNo = (String) extraBill.get("billno");
            if (StringUtils.isBlank(billNo)) {
                // 未填单据编号时按行号生成
                extraBill.put("billno", "extrabillno" + i);
            }
            // 凭证种类
            String evidenceType = (String) extraBill.getOrDefault("evidencetype", "");
            extraBill.put("evidencetype", InvoiceConstant.ALL_E_DEDUCTION_MAP.getOrDefault(evidenceType, ""));
        }
    }

    /**
     * Checks and builds bills group by group. Main rows are grouped by billno in first-seen order,
     * each group is run as one task on a fixed pool, and the method waits on a latch that every
     * task counts down in its finally block, so it returns only after all groups are done even
     * when one throws. It returns successSize, the item rows of passing groups, and objs, their
     * DynamicObjects; a failing group adds to neither and leaves its messages in errMap.
     */
    private Map<String, Object> checkOriginalBill(List<Map<String, Object>> list, Map<String, FileField> fieldMap,
                                                  List<Map<String, Object>> extraList, Map<String, FileField> extraFieldMap,
                                                  Map<String, String> errMap) {

        // The saved status and comprehensive status are computed once on the calling thread and
        // written into every passing bill.
        String originalBillStatus = BillHelper.getBillStatusByTableName("sim_original_bill", "1");
        String comprehensiveStatus = BillHelper.getComprehensiveStatusByBillStatus(originalBillStatus);
        // 按订单号分组
        Map<String, List<Map<String, Object>>> invoiceListMap =
                list.stream().collect(Collectors.groupingBy(map -> (String) map.get("billno"),
                        LinkedHashMap::new, Collectors.toList()));
        // fillInExtraData has already replaced blank billno values, as fillInData did for the main
        // rows, so the grouping key is never null, which groupingBy would reject.
        Map<String, List<Map<String, Object>>> extraMap =
                extraList.stream().collect(Collectors.groupingBy(k -> (String) k.get("billno"),
                        LinkedHashMap::new, Collectors.toList()));

        Set<Map.Entry<String, List<Map<String, Object>>>> entries = invoiceListMap.entrySet();
        // One latch count per bill group; the count must match the number of submitted tasks or
        // await would never return.
        ExecutorService executorService = ExecutorServiceHelper.newFixedExcecutorService();
        CountDownLatch countdownlatch = new CountDownLatch(entries.size());

        AtomicLong successSize = new AtomicLong(0);
        // Each group's first row gets the batch prefix plus a descending serial in submission
        // order: the first group gets prefix plus 9999, the second prefix plus 9998, and so on,
        // all sharing one batch number.
        int serialNo = 9999;
        String batchNumber = "100_" + UUID.getBatchNumber() + '_';
        // Synchronized because passing bills are added from many worker threads at once.
        List<DynamicObject> originBillDynamicObjectList = Collections.synchronizedList(new ArrayList<>(invoiceListMap.size()));
        // Captured on the calling thread and copied into each task with copyAndSet, so
        // RequestContext.get() inside a task returns the importing user and org, which the
        // permission check, creator and drawer names rely on.
        RequestContext context = RequestContext.get();

        // Codes of the columns present in the file; writeBillShowConfig uses it to decide whether
        // a show flag came from the sheet or must be taken from system parameters.
        Set<String> importFieldSet = new HashSet<>(fieldMap.size());
        for (Map.Entry<String, FileField> entry : fieldMap.entrySet()) {
            importFieldSet.add(entry.getKey());
        }
        // Extension columns found among the imported fields; ExcelHelper.setIsvField applies them
        // to each built bill.
        List<FileField> isvFieldList = ExcelHelper.getIsvFieldList(fieldMap);
        Map<String, Object> isvValMap = new HashMap<>(16);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("sim_original_bill");

        // 按组织缓存的数据,多线程共用
        Map<Long, Map<Object, Object>> orgOperatorNumberPkMap = Collections.synchronizedMap(new HashMap<>(4));
        // Per-org caches shared by all tasks. Each lookup below is check-then-put, so two tasks of
        // the same org may both load before either stores, and then either result stays cached.
        Map<Long, Map<String, DynamicObject>> orgBueryAddrMap = Collections.synchronizedMap(new HashMap<>(4));
        Map<Long, SaleAddrAndPayeeDTO> orgSaleAddrAndPayeeDTOMap = Collections.synchronizedMap(new HashMap<>(4));
        Map<Long, DynamicObject> orgIssueInvSettingMap = Collections.synchronizedMap(new HashMap<>(4));
        Map<Long, Boolean> orgIsTobaccoEnterpriseMap = Collections.synchronizedMap(new HashMap<>(4));
        Map<Long, String> orgCheckPhoneMap = Collections.synchronizedMap(new HashMap<>(4));
        Map<Long, Long> orgTaxOrgIdMap = Collections.synchronizedMap(new HashMap<>(4));
        Map<Long, DrawerStrategyDTO> orgDrawerStrategyMap = Collections.synchronizedMap(new HashMap<>(4));

        for (Map.Entry<String, List<Map<String, Object>>> entry : entries) {

            // 首行写入批次号+递减序列号
            entry.getValue().get(0).put("originbillseq", batchNumber + serialNo);
            serialNo--;

            // Everything inside the task runs per bill; an early return still counts the latch
            // down through the finally block.
            executorService.execute(() -> {
                try {
                    // Must run before any call that reads RequestContext in this worker thread.
                    RequestContext.copyAndSet(context);
                    // The first row of the group carries the bill header fields; later rows only
                    // add item fields.
                    Map<String, Object> originalBill = entry.getValue().get(0);
                    Row invoiceRow = (Row) originalBill.get("row");
                    boolean checkFlag = true;
                    String error = "";
                    // 组织编码是否存在
                    if (StringUtils.isBlank(originalBill.get("orgid"))) {
                        // A blank orgid means fillOrgInfo found no org for the code written in the
                        // sheet, so the whole group is rejected with that code in the message.
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"),
                                String.format(ResManager.loadKDString("组织编码%s在系统中不存在", "OriginalBillImportPlugin_313", "imc-sim-formplugin", new Object[0]),
                                        originalBill.get("orgcode")), errMap);
                        return;
                    }
                    // 检查单据所在组织的导入权限
                    Long orgId = Long.parseLong(originalBill.get("orgid").toString());
                    // The import permission is checked per bill org; any result other than 1
                    // rejects the group.
                    if (PermissionServiceHelper.checkPermission(Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), orgId, "sim", "sim_original_bill", ImcPermItemEnum.IMC_IMPORT.getPermId()) != 1) {
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"),
                                String.format(ResManager.loadKDString("当前用户没有%s组织的开票申请单导入权限", "OriginalBillImportPlugin_314", "imc-sim-formplugin", new Object[0]),
                                        originalBill.get("orgcode")), errMap);
                        return;
                    }

                    // This first object is filled from the header row only to serve as the
                    // argument to getAddrAndPayee; the object that is saved is built later from
                    // the enriched map.
                    DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                    DynamicObjectUtil.map2DynamicObject(originalBill, bill);
                    bill.set("creator", RequestContext.get().getUserId());

                    Map<Object, Object> operatorNumberPkMap;
                    // Maps operator number to primary key for the org, loaded from cache once and
                    // then reused by fillInOperator for each bill of that org.
                    if (orgOperatorNumberPkMap.containsKey(orgId)) {
                        operatorNumberPkMap = orgOperatorNumberPkMap.get(orgId);
                    } else {
                        Map<Object, DynamicObject> operatorMap = BusinessDataServiceHelper.loadFromCache("bdm_operator_info", "number", ImcBaseDataHelper.getOperatorFilter(orgId).toArray());
                        operatorNumberPkMap = operatorMap.values().stream().collect(Collectors.toMap(k -> k.get("number"), DataEntityBase::getPkValue));
                        orgOperatorNumberPkMap.put(orgId, operatorNumberPkMap);
                    }

                    Map<String, DynamicObject> bueryAddrMap = getBueryAddrMap(orgBueryAddrMap, orgId, (String) originalBill.get("buyername"));
                    SaleAddrAndPayeeDTO saleAddrAndPaye;
                    // The seller DTO is computed from the first task of the org to arrive, using
                    // that bill as context, and reused for the org's other bills.
                    if (orgSaleAddrAndPayeeDTOMap.containsKey(orgId)) {
                        saleAddrAndPaye = orgSaleAddrAndPayeeDTOMap.get(orgId);
                    } else {
                        saleAddrAndPaye = OriginalBillPluginAddControl.getAddrAndPayee(TaxUtils.getSaleInfoByOrg(orgId), bill);
                        orgSaleAddrAndPayeeDTOMap.put(orgId, saleAddrAndPaye);
                    }

                    boolean isSplit;
                    boolean isHint;
                    // The fieldtolong setting decides what checkItemCommon does with over-long
                    // unit, specification and goods name: the split value cuts them, the hint
                    // value reports an error, and any other value lets them pass unchanged.
                    if (orgIssueInvSettingMap.containsKey(orgId)) {
                        DynamicObject issueInvSetting = orgIssueInvSettingMap.get(orgId);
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
                        // Whether the seller is a tobacco enterprise is decided from its tax
                        // number upper-cased; normalRowType uses it to reject tobacco goods on
                        // invoices that are not all-electronic.
                        isTobaccoEnterprise = TaxUtils.isTobaccoEnterprise(saleAddrAndPaye.getSaleTaxNo().toUpperCase());
                        orgIsTobaccoEnterpriseMap.put(orgId, isTobaccoEnterprise);
                    }
                    String checkPhone;
                    if (orgCheckPhoneMap.containsKey(orgId)) {
                        checkPhone = orgCheckPhoneMap.get(orgId);
                    } else {
                        // The phone-check setting is used only for positive bills, in
                        // checkOrigianlBillCustPhoneAndEmail.
                        checkPhone = MsgAuthSettingCacheHelper.getCacheCheckPhoneByOrgId(orgId);
                        orgCheckPhoneMap.put(orgId, checkPhone);
                    }
                    long taxOrgId;
                    if (orgTaxOrgIdMap.containsKey(orgId)) {
                        taxOrgId = orgTaxOrgIdMap.get(orgId);
                    } else {
                        // The tax org is derived from the seller tax number and written into
                        // taxorg only when the bill passes.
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

                    // With no device chosen on the form an empty new equipment object is used, so
                    // drawer strategy 2 in getDrawer reads from that unsaved object instead of a
                    // loaded device.
                    DynamicObject devDynamicObject;
                    if (StringUtils.isBlank(getModel().getValue("jqbh"))) {
                        devDynamicObject = BusinessDataServiceHelper.newDynamicObject("bdm_tax_equipment");
                    } else {
                        devDynamicObject = EquipmentUtil.getEquipmentDynamicObject(orgId, getModel().getValue("jqbh"));
                    }
                    // A MsgException from matching is kept in error and reported after the
                    // electronic-paper step; matchingOriginalBill logs and swallows other
                    // exceptions, so they do not fail the bill.
                    try {
                        matchingOriginalBill(entry.getValue(), saleAddrAndPaye, orgId);
                    } catch (MsgException e) {
                        error = e.getErrorMsg();
                    }

                    // 检验电子票白名单
                    Object salerTaxNo = originalBill.get("salertaxno");
                    Object invoiceType = originalBill.get("invoicetype");
                    // When elePaperSetValue is true the bill is marked electronic paper, and later
                    // checks then treat it like an all-electronic invoice.
                    if (AllEleAuthHelper.elePaperSetValue(salerTaxNo, invoiceType)) {
                        originalBill.put("iselepaper", "1");
                    }

                    boolean isAllEle = InvoiceUtils.isAllEInvoice((String) invoiceType) || "1".equals(originalBill.get("iselepaper"));

                    // A bill number must be unique within its org; duplicates inside the file
                    // already share one group, so this only finds bills already stored.
                    QFilter qFilter = new QFilter("orgid", "=", orgId).and("billno", "=", entry.getKey());
                    if (StringUtils.isNotEmpty(error)) {
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"), error, errMap);
                        return;
                    }
                    if (QueryServiceHelper.exists("sim_original_bill", qFilter.toArray())) {
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"),
                                ResManager.loadKDString("当前组织下开票申请单编号在系统中已存在", "OriginalBillImportPlugin_134", "imc-sim-formplugin", new Object[0]), errMap);
                        return;
                    }
                    List<Map<String, Object>> extraBillList = extraMap.get(entry.getKey());
                    // Order matters: special-business lists must be on the header map before
                    // checkAllEleSpecialType reads them, iselepaper must be set before
                    // fillInOperator, and buyer and seller data must be filled before
                    // checkOrigianlBillMain checks them.
                    fillInAndCheckSpecialTypeData(originalBill, extraBillList);
                    if (!checkMotorVehicle(entry.getValue(), fieldMap, errMap)) {
                        checkFlag = false;
                    }
                    fillInOperator(operatorNumberPkMap, originalBill);
                    fillInSaleAndBuyerData(originalBill, saleAddrAndPaye, bueryAddrMap);
                    // checkOrigianlBillMain, checkDeduction and checkDiscount write into this
                    // per-bill map, and any entry in it fails the bill; the other checks write
                    // straight into errMap and clear checkFlag themselves.
                    Map<String, String> billErrMap = new HashMap<>(entry.getValue().size());
                    checkOrigianlBillMain(billErrMap, originalBill, fieldMap);
                    checkDeduction(originalBill, entry, fieldMap, billErrMap);
                    // 整单折扣校验
                    checkDiscount(entry, fieldMap, billErrMap);
                    fillInDrawerInfo(drawerStrategy, devDynamicObject, originalBill);
                    if (billErrMap.size() != 0) {
                        errMap.putAll(billErrMap);
                        checkFlag = false;
                    }
                    // Built from the header map after every fill step, so it carries the enriched
                    // fields; this is the object that is returned for saving.
                    DynamicObject originBillDynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                    DynamicObjectUtil.map2DynamicObject(originalBill, originBillDynamicObject);
                    ExcelHelper.setIsvField(originBillDynamicObject, originalBill, mainEntityType, isvFieldList, isvValMap);
                    // totalAmount, totalTax and totalTaxAmount sum every saved row, generated
                    // discount rows included; the AllDiscount totals sum only plain goods rows of
                    // type 2 and are the base the whole-bill discount is shared over.
                    BigDecimal totalTax = BigDecimal.ZERO, totalAmount = BigDecimal.ZERO, totalTaxAmount = BigDecimal.ZERO, totalAmountAllDiscount, totalTaxAmountAllDiscount;
                    totalAmountAllDiscount = totalTaxAmountAllDiscount = BigDecimal.ZERO;
                    List<Map<String, Object>> itemList = entry.getValue();
                    DynamicObjectCollection originBillDynamicObjectCollection = originBillDynamicObject.getDynamicObjectCollection("sim_original_bill_item");
                    // Distinct item tax rates; billtaxrate is set only when exactly one rate
                    // occurs.
                    Set<String> taxRateSet = new HashSet<>(originBillDynamicObjectCollection.size());
                    try {
                        // normalRowType adds 1 for each tobacco goods row and 0 for every other
                        // goods row, so a size of 2 means the bill mixes tobacco and other goods.
                        HashSet<Integer> tobaccoHashSet = new HashSet<>();
                        int allDiscountSize = 0;
                        BigDecimal allDiscountAmount = null;
                        HashSet<Integer> allDiscountSet = new HashSet<>();
                        String deduction = null;
                        String remark = (String) originalBill.get("invoiceremark");
                        // isCut decides whether an over-long remark is cut or reported as an
                        // error.
                        boolean isCut = InvoiceUtils.isCutRemark(orgId);
                        if (isAllEle) {
                            // All-electronic remarks are limited by character count to 450, others
                            // by GBK length to 230. String.valueOf turns a null remark into
                            // "null", whose length 4 passes.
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
                        // Written back in every case, so a cut remark replaces the sheet value.
                        originalBill.put("invoiceremark", remark);
                        List<Map<String, Object>> newItemList = new ArrayList<>();
                        for (int i = 0; i < itemList.size(); i++) {
                            Map<String, Object> originalItemMap = itemList.get(i);
                            String policylogo = (String) originalItemMap.get("policylogo");
                            if (StringUtils.isBlank(policylogo)) {
                                originalItemMap.put("policylogo", "0");
                            }
                            Row row = (Row) originalItemMap.get("row");
                            // flag comes from the parsed row map; a false value fails the bill
                            // without adding a message here.
                            if (!(Boolean) originalItemMap.get("flag")) {
                                checkFlag = false;
                            }
                            // Only the last non-empty deduction among the rows is kept, and it is
                            // used only to reject a whole-bill discount.
                            String deductionItem = (String) originalItemMap.get("deduction");
                            if (!StringUtils.isEmpty(deductionItem)) {
                                deduction = deductionItem;
                            }
                            String rowType = (String) originalItemMap.get("rowtype");
                            // 整单折扣行
                            if ("0".equals(rowType)) {
                                // A whole-bill discount row is only accepted as the first row of
                                // the group.
                                if (i != 0) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("整单折扣需位于单据首行", "OriginalBillImportPlugin_135", "imc-sim-formplugin", new Object[0]), errMap);
                                }
                                // Its amount was taken from the discount amount column by
                                // fillInData.
                                String allDiscountAmountStr = (String) originalItemMap.get("amount");
                                if (StringUtils.isEmpty(allDiscountAmountStr)) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("整单折扣，折扣金额不能为空", "OriginalBillImportPlugin_136", "imc-sim-formplugin", new Object[0]), errMap);
                                } else {
                                    allDiscountAmount = new BigDecimal(allDiscountAmountStr);
                                }
                                if (MathUtils.isZero(new BigDecimal(allDiscountAmountStr))) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("整单折扣，折扣金额不能为0", "OriginalBillImportPlugin_137", "imc-sim-formplugin", new Object[0]), errMap);
                                }
                                // allDiscountSet gets 1 for a whole-bill discount row and 0 for
                                // any other row, so a set holding only 1 means the bill has no
                                // goods at all.
                                allDiscountSize++;
                                allDiscountSet.add(1);
                            } else {
                                // Every row except the whole-bill discount row goes to
                                // newItemList, so that row is never saved as an item; its amount
                                // is spread over generated discount rows instead.
                                boolean normalRowTypeCheckFlag = normalRowType(fieldMap, errMap, isSplit, isHint, isTobaccoEnterprise, tobaccoHashSet, originalItemMap, row, isAllEle, originalBill);
                                if (!normalRowTypeCheckFlag) checkFlag = false;
                                newItemList.add(originalItemMap);
                                //重新计算整单折扣的金额
                                if (allDiscountAmount != null && "2".equals(rowType)) {
                                    // Only rows of type 2 count towards the sharing base, so rows
                                    // of type 3, which already have their own discount, and type 1
                                    // discount rows are left out. The whole-bill row must be
                                    // first, so allDiscountAmount is already known when later rows
                                    // arrive.
                                    totalAmountAllDiscount = totalAmountAllDiscount.add(new BigDecimal(originalItemMap.get("amount").toString()));
                                    totalTaxAmountAllDiscount = totalTaxAmountAllDiscount.add(new BigDecimal(originalItemMap.get("taxamount").toString()));
                                }
                                // A row without a tax value fails the bill and is left out of the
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
                            // A bill counts as negative only when both the amount and the
                            // price-plus-tax totals are below zero; such a bill may have neither a
                            // whole-bill discount nor discount rows, and the messages go to the
                            // bill's first row.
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

                        // A whole-bill discount cannot be combined with a deduction, and its size
                        // must stay below the base: with hsbz 1 the price-plus-tax base, otherwise
                        // the tax-exclusive base. With a base of 1000.00 a discount of 1000 is
                        // rejected and 999.99 passes.
                        if (allDiscountAmount != null) {
                            if (!StringUtils.isEmpty(deduction)) {
                                checkFlag = false;
                                ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("amount"), ResManager.loadKDString("整单折扣，不允许有扣除额", "OriginalBillImportPlugin_140", "imc-sim-formplugin", new Object[0]), errMap);

                            }
                            //1=含税  0=不含税
                            if ("1".equals(originalBill.get("hsbz"))) {
                                if (allDiscountAmount.abs().compareTo(totalTaxAmountAllDiscount) >= 0) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("discountamount"),
                                            String.format(ResManager.loadKDString("整单折扣行的折扣金额不能大于等于%s", "OriginalBillImportPlugin_259", "imc-sim-formplugin", new Object[0]), totalTaxAmountAllDiscount), errMap);
                                }
                            } else {
                                if (allDiscountAmount.abs().compareTo(totalAmountAllDiscount) >= 0) {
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
                            // The whole-bill discount is held as a negative value from here on, so
                            // 50 becomes -50.
                            allDiscountAmount = allDiscountAmount.negate();
                        }
                        // The remainder starts at the full discount and shrinks as each goods row
                        // takes its share; the last row takes what is left, so rounding never
                        // leaves part of the discount unassigned.
                        BigDecimal surplusAllDiscountAmount = allDiscountAmount;
                        // newItemList grows while this loop runs: each generated discount row is
                        // inserted right after its goods row and i is advanced past it.
                        for (int i = 0; i < newItemList.size(); i++) {
                            Map<String, Object> originalItemMap = newItemList.get(i);
                            // The item position i gives seq i + 1, so generated discount rows get
                            // the seq right after their goods row.
                            saveOriginBillItem(originalBill, originBillDynamicObjectCollection, originalItemMap, i);
                            // 自动插入折扣行
                            String itemTaxRate = (String) originalItemMap.get("taxrate");
                            // Tax rates of generated discount rows are added in the same way,
                            // since they copy the goods row's rate.
                            if (StringUtils.isNotBlank(itemTaxRate)) {
                                taxRateSet.add(itemTaxRate);
                            }
                            //新增整单折扣导入，插入新的折扣行，并替换折扣金额
                            if (allDiscountAmount != null && !"1".equals(originalItemMap.get("rowtype")) && !"3".equals(newItemList.get(i).get("rowtype"))) {
                                // Keeps the remainder negative before it is passed on to the next
                                // share.
                                if (surplusAllDiscountAmount != null && !MathUtils.bigDecimalIsNegativeValue(surplusAllDiscountAmount)) {
                                    surplusAllDiscountAmount = surplusAllDiscountAmount.negate();
                                }
                                boolean isLastLine = false;
                                if (i == newItemList.size() - 1) {
                                    isLastLine = true;
                                }
                                // Example with hsbz 0, discount -100 and goods rows of 300 and 700
                                // at rate 0.13: the first share is 300/1000 x -100 = -30.00 with
                                // tax -3.90, leaving -70, and the last row takes -70.00 exactly.
                                Map<String, Object> newDiscountMap = addZKLineByAllDiscount(
                                        allDiscountAmount, totalAmountAllDiscount, totalTaxAmountAllDiscount,
                                        originalItemMap, itemTaxRate, isLastLine, surplusAllDiscountAmount);
                                surplusAllDiscountAmount = (BigDecimal) newDiscountMap.get("surplusAllDiscountAmount");
                                // ++i inserts the new row after its goods row and moves the loop
                                // past it, so the next pass handles the next original row.
                                newItemList.add(++i, newDiscountMap);
                                // 新增折扣行，i自增+1
                                saveOriginBillItem(originalBill, originBillDynamicObjectCollection, newDiscountMap, i);
                                // Adding the generated rows makes the bill totals net of the
                                // whole-bill discount.
                                totalTaxAmount = totalTaxAmount.add(new BigDecimal(newDiscountMap.get("taxamount").toString()));
                                totalAmount = totalAmount.add(new BigDecimal(newDiscountMap.get("amount").toString()));
                                totalTax = totalTax.add(new BigDecimal(newDiscountMap.get("tax").toString()));
                            }
                        }

                        // The tobacco-only rule for mixed bills is applied only to invoices that
                        // are not all-electronic.
                        if (!InvoiceUtils.isAllEInvoice(originalBill.get("invoicetype").toString())) {
                            if (tobaccoHashSet.size() == 2) {
                                checkFlag = false;
                                ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("goodscode"),
                                        ResManager.loadKDString("开具卷烟发票：明细只能有卷烟明细。", "OriginalBillImportPlugin_144", "imc-sim-formplugin", new Object[0]), errMap);
                            }
                        }
                        String specialType = originBillDynamicObject.getString("specialtype");
                        // A blank or 00 special type is set from the tobacco marks: a set holding
                        // only 1 gives E18 for all-electronic invoices and 11 for others, and a
                        // set holding only 0 gives 00.
                        if (StringUtils.isBlank(specialType) || StringUtils.equals(specialType, "00")) {
                            if (tobaccoHashSet.iterator().next() == 1) {
                                originBillDynamicObject.set("specialtype", InvoiceUtils.isAllEInvoice(originBillDynamicObject.getString("invoicetype")) ? "E18" : "11");
                            } else if (tobaccoHashSet.iterator().next() == 0) {
                                originBillDynamicObject.set("specialtype", "00");
                            }
                        }

                        // The special-type check always runs; the deduction and coal checks below
                        // run only while the bill is still passing.
                        if (!checkAllEleSpecialType(errMap, originalBill, originBillDynamicObject, extraFieldMap, fieldMap, itemList)) {
                            checkFlag = false;
                        }

                        if (checkFlag && !checkAllEleDeduction(errMap, originalBill, originBillDynamicObject, extraFieldMap, fieldMap)) {
                            checkFlag = false;
                        }

                        if (checkFlag && !checkAllEleCoalQuality(errMap, originalBill, originBillDynamicObject, extraFieldMap, fieldMap)) {
                            checkFlag = false;
                        }

                        // The phone-or-email rule applies only to bills with a positive
                        // tax-exclusive total.
                        if (totalAmount.compareTo(BigDecimal.ZERO) > 0) {
                            if (!checkOrigianlBillCustPhoneAndEmail(errMap, originalBill, fieldMap, checkPhone)) {
                                checkFlag = false;
                            }
                        }

                    } catch (Exception e) {
                        // A message is written only if the bill had not failed yet, so an earlier
                        // specific error is not followed by a generic one; a MsgException
                        // contributes its error text.
                        LOGGER.error("明细校验出错" + e.getMessage(), e);
                        if (checkFlag) {
                            ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"), e instanceof MsgException ? ((MsgException) e).getErrorMsg() : e.getMessage(), errMap);
                        }
                        checkFlag = false;
                    }

                    // 构造红字关联发票
                    if (totalTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
                        // Negative bills are tied to their origin in this order: by infocode, then
                        // by blue invoice number, then by red reason alone. All-electronic bills
                        // look up a red confirmation bill by number with applicant 2; others look
                        // up a red information table by infocode with the seller applicant code.
                        if (StringUtils.isNotBlank(originalBill.get("infocode"))) {
                            // 按照infoCode获取红字确认单或红字信息表
                            DynamicObject redInfo;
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

                            // A negative bill whose infocode finds nothing fails.
                            if (null == redInfo) {
                                checkFlag = false;
                                ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("infocode"),
                                        String.format(ResManager.loadKDString("红字信息表/红字确认单%s不存在", "OriginalBillImportPlugin_315", "imc-sim-formplugin", new Object[0]),
                                                originalBill.get("infocode")), errMap);
                            } else if ("sim_red_confirm_bill".equals(redInfo.getDataEntityType().getName())) {
                                // A red confirmation bill also gives the red reason and blue
                                // invoice type; a red information table gives only the issue time,
                                // code and number.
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
                            // The blue invoice is searched by code and number within the bill's
                            // org; only id, issue time and invoice type are loaded.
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
                        // All-electronic negative bills are marked on the seller side through
                        // salerorbuyer, others through the applicant code.
                        if (isAllEle) {
                            originBillDynamicObject.set("salerorbuyer", "0");
                        } else {
                            originBillDynamicObject.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
                        }
                    } else {
                        // Non-negative bills drop any red reference typed in the sheet, so those
                        // values are never stored.
                        originBillDynamicObject.set("redreason", null);
                        originBillDynamicObject.set("blueinvoicecode", null);
                        originBillDynamicObject.set("blueinvoiceno", null);
                        originBillDynamicObject.set("infocode", null);
                    }

                    // Only passing bills add their row count to successSize and are returned for
                    // saving.
                    if (checkFlag) {
                        successSize.getAndAdd(entry.getValue().size());
                        originBillDynamicObject.set("billtaxrate", taxRateSet.size() == 1 ? taxRateSet.toArray()[0] : null);
                        // 导入成功,设置单据状态
                        originBillDynamicObject.set("billstatus", originalBillStatus);
                        originBillDynamicObject.set("comprehensivestatus", comprehensiveStatus);
                        originBillDynamicObject.set("taxorg", taxOrgId);
                        // 按订单号编号把明细和税率插入到主表
                        writeBillMainData(originBillDynamicObject, totalAmount, totalTax, totalTaxAmount);
                        writeBillShowConfig(originBillDynamicObject, importFieldSet);
                        // itemcount counts saved items, generated discount rows included.
                        originBillDynamicObject.set("itemcount", originBillDynamicObject.getDynamicObjectCollection("sim_original_bill_item").size());
                        originBillDynamicObjectList.add(originBillDynamicObject);
                    }
                } catch (Exception e) {
                    LOGGER.error(String.format("单据编号%s校验出错", entry.getKey()), e);
                    // A group that throws outside the item checks gets its message on the billno
                    // cell of its first row and adds nothing to the result.
                    Row invoiceRow = (Row) entry.getValue().get(0).get("row");
                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"), e.getMessage(), errMap);
                } finally {
                    // Counting down in finally keeps the latch accurate whether the task returned
                    // early, passed or threw.
                    countdownlatch.countDown();
                }
            });
        }

        try {
            // Waits for every group; an interruption while waiting is turned into a KDBizException
            // that uploadFile shows as an error.
            countdownlatch.await();
            executorService.shutdown();
        } catch (Exception e) {
            throw new KDBizException(e.toString());
        }

        Map<String, Object> returnMap = Maps.newHashMapWithExpectedSize(2);
        returnMap.put("successSize", successSize.intValue());
        returnMap.put("objs", originBillDynamicObjectList);

        return returnMap;
    }

    private boolean checkMotorVehicle(List<Map<String, Object>> entry, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        // Applies to every E14 row that is not a discount row: invoice type must be 08xdp, unit
        // exactly 辆, unit price present and quantity an integer; "3" passes while "3.0" or ""
        // fails parseInt.
        boolean flag = true;
        for (Map<String, Object> originalBill : entry) {
            Row invoiceRow = (Row) originalBill.get("row");
            if ("E14".equals(originalBill.get("specialtype"))
                    && !"1".equals(originalBill.get("rowtype"))) {
                if (!"08xdp".equals(originalBill.get("invoicetype"))) {
                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("invoicetype"), ResManager.loadKDString("机动车只能开数电专票", "OriginalBillImportPlugin_278", "imc-sim-formplugin", new Object[0]), errMap);
                    flag = false;
                }
                if (!"辆".equals(originalBill.get("unit"))) {
                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("unit"), ResManager.loadKDString("机动车明细单位必填,且必须为“辆”", "OriginalBillImportPlugin_279", "imc-sim-formplugin", new Object[0]), errMap);
                    flag = false;
                }
                if (StringUtils.isBlank(originalBill.get("unitprice"))) {
                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("unitprice"), ResManager.loadKDString("机动车明细单价必填", "OriginalBillImportPlugin_280", "imc-sim-formplugin", new Object[0]), errMap);
                    flag = false;
                }
                try {
                    Integer.parseInt(originalBill.get("num").toString());
                } catch (NumberFormatException e) {
                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("num"), ResManager.loadKDString("机动车明细数量必填,且必须为整数", "OriginalBillImportPlugin_281", "imc-sim-formplugin", new Object[0]), errMap);
                    flag = false;
                }
            }
        }
        return flag;
    }

    /**
     * 填入并校验特殊票种主卡数据
     */
    private void fillInAndCheckSpecialTypeData(Map<String, Object> originalBill, List<Map<String, Object>> extraBillList) {
        // Without special-business rows for this billno nothing is filled; the later special-type
        // check then reports the missing sheet row through the absent extra_row.
        if (kd.bos.orm.util.CollectionUtils.isEmpty(extraBillList)) {
            return;
        }

        String invoiceType = (String) originalBill.get("invoicetype");
        Object isElePaper = originalBill.get("iselepaper");
        // Only all-electronic or electronic-paper bills take special-business data; rows for other
        // bills are ignored.
        if (!InvoiceUtils.isAllEInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(isElePaper)) {
            return;
        }
        String taxedType = (String) originalBill.get("taxationstyle");
        // For differential taxation the deduction rows become the bill's deduction list and their
        // sum its deduction; any other taxation style sets the header row's deduction to 0.
        if (TaxedTypeEnum.all_e_deduction.getValue().equals(taxedType)) {
            fillInAlleDeduction(originalBill, extraBillList);
        } else {
            originalBill.put("deduction", "0");
        }
        // Coal quality is read from the first special-business row only when the bill has a coal
        // type code.
        if (StringUtils.isNotEmpty((String) originalBill.get("coaltypecode"))) {
            fillInAlleCoalQuality(originalBill, extraBillList);
        }

        Map<String, Object> extraBill = extraBillList.get(0);
        if (kd.bos.orm.util.CollectionUtils.isEmpty(extraBill)) {
            return;
        }

        String specialType = (String) originalBill.get("specialtype");
        //该票种不是全电票种
        if (!InvoiceSpecialType.allEleSpecialType(specialType)) {
            return;
        }

        // Freight, traveler and vehicle-vessel rows are attached as they are; estate sale (E05)
        // and estate lease (E06) rows are reshaped below into estatesales entries, and E05 also
        // builds the co-buyer list.
        if (StringUtils.equals(specialType, "E04")) {
            originalBill.put("freights", extraBillList);
        } else if (StringUtils.equals(specialType, "E09")) {
            originalBill.put("travelers", extraBillList);
        } else if (StringUtils.equals(specialType, "E05")) {
            // The bill's flag becomes false when any of its special-business rows was flagged by
            // the parser, so bad extra rows fail the bill.
            boolean flag = (boolean) originalBill.get("flag");
            List<Map<String, Object>> coBuyerList = new ArrayList<>(extraBillList.size());
            List<Map<String, Object>> estateSaleList = new ArrayList<>(extraBillList.size());
            String cobuyerFlag = "0";
            for (int i = 0; i < extraBillList.size(); i++) {
                if (!(boolean) extraBillList.get(i).get("flag")) {
                    flag = Boolean.FALSE;
                }
                // cobuyerflag is set to "1" as soon as any row answers "是", even when that row's
                // co-buyer fields are all empty and no co-buyer entry is added for it.
                if ("是".equals(extraBillList.get(i).get("cobuyerflag") + "")) {
                    cobuyerFlag = "1";
                    //如果共同购买方相关字段都是空,则不添加此行数据作为共同购买方信息
                    Map<String, Object> coBuyerMap = new HashMap<String, Object>();
                    // The estate-sale part of the same row is still read below, so property
                    // fields on a row marked as co-buyer with no co-buyer data are kept.
                    if (!(Handle.isEmpty(extraBillList.get(i).get("cobuyer")) && Handle.isEmpty(extraBillList.get(i).get("cobuyercardtype")) && Handle.isEmpty(extraBillList.get(i).get("cobuyercardno")))) {
                        coBuyerMap.put("cobuyer", extraBillList.get(i).get("cobuyer"));
                        coBuyerMap.put("cobuyercardtype", TravelerCardTypeEnum.getCodeByDesc((String) extraBillList.get(i).get("cobuyercardtype")));
                        coBuyerMap.put("cobuyercardno", extraBillList.get(i).get("cobuyercardno"));
                        coBuyerMap.put("extra_row", extraBillList.get(i).get("row"));
                        coBuyerList.add(coBuyerMap);
                    }
                }

                Map<String, Object> estateSaleMap = new HashMap<String, Object>();
                // An estate row is kept when any estate field has a value; the cross-city sign is
                // not among the fields tested, because it is always filled with 1 or 0.
                if (!Handle.isEmpty(extraBillList.get(i).get("estateid_E05")) || !Handle.isEmpty(extraBillList.get(i).get("simpleaddress_E05")) ||
                        !Handle.isEmpty(extraBillList.get(i).get("detailaddress_E05")) || !Handle.isEmpty(extraBillList.get(i).get("estatecode_E05")) || !Handle.isEmpty(extraBillList.get(i).get("onlinecontracteno")) ||
                        !Handle.isEmpty(extraBillList.get(i).get("landtaxno_E05")) || !Handle.isEmpty(extraBillList.get(i).get("approvedprice_E05")) || !Handle.isEmpty(extraBillList.get(i).get("actualturnover_E05")) || !Handle.isEmpty(extraBillList.get(i).get("areaunit_E05"))) {

                    estateSaleMap.put("saleestatecode", extraBillList.get(i).get("estatecode_E05"));
                    estateSaleMap.put("onlinecontracteno", extraBillList.get(i).get("onlinecontracteno"));

                    String simpleAddress = extraBillList.get(i).get("simpleaddress_E05") + "";
                    // The short address is split into province and city; checkAllEleEstateSaleType
                    // reports a blank province as an empty estate address.
                    Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(simpleAddress);
                    estateSaleMap.put("saleprincename", adrressMap.get("province"));
                    estateSaleMap.put("salecityname", adrressMap.get("city"));

                    estateSaleMap.put("saledetailaddress", extraBillList.get(i).get("detailaddress_E05"));
                    estateSaleMap.put("salelandtaxno", extraBillList.get(i).get("landtaxno_E05"));

                    String crosscitysign = extraBillList.get(i).get("crosscitysign_E05") + "";
                    // Only the text 是 counts as cross-city and gives 1; anything else, blank
                    // included, gives 0.
                    if ("是".equals(crosscitysign)) {
                        estateSaleMap.put("salecrosscitysign", "1");
                    } else {
                        estateSaleMap.put("salecrosscitysign", "0");
                    }
                    estateSaleMap.put("assessmenttaxamount", extraBillList.get(i).get("approvedprice_E05"));
                    estateSaleMap.put("actualtotalamount", extraBillList.get(i).get("actualturnover_E05"));
                    estateSaleMap.put("saleestateid", extraBillList.get(i).get("estateid_E05"));
                    estateSaleMap.put("saleunit", extraBillList.get(i).get("areaunit_E05"));

                    estateSaleMap.put("extra_row", extraBillList.get(i).get("row"));
                    estateSaleList.add(estateSaleMap);
                }
            }
            coBuyerList.remove(null);
            estateSaleList.remove(null);
            originalBill.put("estatesales", estateSaleList);
            originalBill.put("cobuyerflag", cobuyerFlag);
            originalBill.put("cobuyers", coBuyerList);
            originalBill.put("flag", flag);
        } else if (StringUtils.equals(specialType, "E07")) {
            originalBill.put("vehichevesselships", extraBillList);
        } else if (StringUtils.equals(specialType, "E06")) {
            boolean flag = (boolean) originalBill.get("flag");
            List<Map<String, Object>> estateLeaseList = new ArrayList<>(extraBillList.size());
            for (Map<String, Object> stringObjectMap : extraBillList) {
                if (!(boolean) stringObjectMap.get("flag")) {
                    flag = false;
                }
                //如果不动产相关字段都为空,则此数据不作为不动产信息
                Map<String, Object> estateLeaseMap = new HashMap<String, Object>();
                // A lease row with every lease field empty is skipped, so it neither counts
                // towards the row-count match nor gets checked.
                if (Handle.isEmpty(stringObjectMap.get("estateid_E06")) && Handle.isEmpty(stringObjectMap.get("simpleaddress_E06")) &&
                        Handle.isEmpty(stringObjectMap.get("detailaddress_E06")) && Handle.isEmpty(stringObjectMap.get("startleasedate_E06")) && Handle.isEmpty(stringObjectMap.get("endleasedate_E06")) &&
                        Handle.isEmpty(stringObjectMap.get("crosscitysign_E06")) && Handle.isEmpty(stringObjectMap.get("areaunit_E06")) && Handle.isEmpty(stringObjectMap.get("carbrandno"))) {
                    continue;
                }
                estateLeaseMap.put("saleestateid", stringObjectMap.get("estateid_E06"));
                String simpleAddress = stringObjectMap.get("simpleaddress_E06") + "";
                Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(simpleAddress);
                estateLeaseMap.put("saleprincename", adrressMap.get("province"));
                estateLeaseMap.put("salecityname", adrressMap.get("city"));
                estateLeaseMap.put("saledetailaddress", stringObjectMap.get("detailaddress_E06"));

                String crosscitysign = stringObjectMap.get("crosscitysign_E06") + "";
                if ("是".equals(crosscitysign)) {
                    estateLeaseMap.put("salecrosscitysign", "1");
                } else {
                    estateLeaseMap.put("salecrosscitysign", "0");
                }
                estateLeaseMap.put("saleunit", stringObjectMap.get("areaunit_E06"));
                estateLeaseMap.put("leasestartdate", stringObjectMap.get("startleasedate_E06"));
                estateLeaseMap.put("leaseenddate", stringObjectMap.get("endleasedate_E06"));
                estateLeaseMap.put("carbrandno", stringObjectMap.get("carbrandno"));
                estateLeaseMap.put("extra_row", stringObjectMap.get("row"));
                estateLeaseList.add(estateLeaseMap);
            }
            estateLeaseList.remove(null);
            originalBill.put("estatesales", estateLeaseList);
            originalBill.put("flag", flag);
        }

        // Keys of the first special-business row ending in the special type are copied onto the
        // header without the suffix; for E03, simpleaddress_E03 becomes simpleaddress.
        Set<Map.Entry<String, Object>> entries = extraBill.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            if (entry.getKey().endsWith(specialType)) {
                originalBill.put(entry.getKey().replace('_' + specialType, ""), entry.getValue());
            }
        }
        // extra_row marks that a special-business row exists; checkAllEleSpecialType rejects
        // special-type bills without it and places its messages on that row.
        originalBill.put("extra_row", extraBill.get("row"));

        String crossCitySign = (String) originalBill.get("crosscitysign");
        if (StringUtils.isNotBlank(crossCitySign)) {
            // The cross-city text becomes 1 for 是 and 0 for anything else, matching the estate
            // rows.
            originalBill.put("crosscitysign", "是".equals(crossCitySign) ? "1" : "0");
        }
    }

    /**
     * 全电原始单据填入扣除信息，并汇总扣除金额
     */
    private void fillInAlleDeduction(Map<String, Object> originalBill, List<Map<String, Object>> extraBillList) {
        // Sums the numeric deduction amounts: "100.50" and "49.5" give 150.00, stored as "150". A
        // non-numeric amount is blanked so that checkAllEleDeduction reports it as required.
        BigDecimal sumDeduction = BigDecimal.ZERO;
        for (Map<String, Object> extraBill : extraBillList) {
            String deductionAmountStr = (String) extraBill.get("deductionamount");
            if (StringUtils.isNotBlank(deductionAmountStr)) {
                if (BigDecimalUtil.isNumber(deductionAmountStr)) {
                    sumDeduction = sumDeduction.add(new BigDecimal(deductionAmountStr));
                } else {
                    extraBill.put("deductionamount", "");
                }
            }
        }
        originalBill.put("deductions", extraBillList);
        originalBill.put("deduction", sumDeduction.stripTrailingZeros().toPlainString());
    }

    private void fillInOperator(Map<Object, Object> operatorNumberPkMap, Map<String, Object> originalBill) {
        String invoiceType = (String) originalBill.get("invoicetype");
        Object isElePaper = originalBill.get("iselepaper");
        // For all-electronic and electronic-paper bills the operator number from the sheet is
        // replaced by its primary key; a number not in the org's map becomes null.
        if (InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(isElePaper)) {
            Object operatorNumber = originalBill.get("operator");
            if (operatorNumber != null) {
                originalBill.put("operator", operatorNumberPkMap.get(operatorNumber));
            }
        }
    }

    /**
     * 按明细金额占比将整单折扣金额分摊到当前明细行，最后一行取剩余未分摊金额
     */
    private Map<String, Object> addZKLineByAllDiscount(BigDecimal allDiscountAmount, BigDecimal totalAmount, BigDecimal totalTaxAmount, Map<String, Object> originalItemMap, String itemTaxRate, boolean isLastLine, BigDecimal surplusAllDiscountAmount) {
        // The share is the item's fraction of the base times the discount, rounded to 2 places;
        // hsbz is read from the item row.
        Map<String, Object> newDiscountMap = new HashMap<>(originalItemMap.size());
        BigDecimal discountAmount;
        BigDecimal discountTax;
        BigDecimal discountTaxAmount;
        if ("1".equals(originalItemMap.get("hsbz"))) {
            BigDecimal itemTaxAmount = new BigDecimal(originalItemMap.get("taxamount").toString());
            if (isLastLine) {
                discountTaxAmount = surplusAllDiscountAmount;
            } else {
                // Tax-inclusive example: an item of 113 in a base of 339 with discount -30 gets
                // 113/339 x -30 = -10.00, split into amount -10/1.13 = -8.85 and tax -1.15.
                discountTaxAmount = itemTaxAmount.divide(totalTaxAmount, 20, RoundingMode.HALF_UP).multiply(allDiscountAmount).setScale(2, RoundingMode.HALF_UP);
            }
            surplusAllDiscountAmount = surplusAllDiscountAmount.subtract(discountTaxAmount);
            discountAmount = discountTaxAmount.divide((BigDecimal.ONE.add(new BigDecimal(itemTaxRate))), 2, RoundingMode.HALF_UP);
            discountTax = discountTaxAmount.subtract(discountAmount);
        } else {
            BigDecimal itemAmount = new BigDecimal(originalItemMap.get("amount").toString());
            if (isLastLine) {
                discountAmount = surplusAllDiscountAmount;
            } else {
                // Tax-exclusive example: an item of 300 in a base of 1000 with discount -100 gets
                // -30.00, tax -30.00 x 0.13 = -3.90 and price-plus-tax -33.90.
                discountAmount = itemAmount.divide(totalAmount, 20, RoundingMode.HALF_UP).multiply(allDiscountAmount).setScale(2, RoundingMode.HALF_UP);
            }
            surplusAllDiscountAmount = surplusAllDiscountAmount.subtract(discountAmount);
            discountTax = discountAmount.multiply(new BigDecimal(itemTaxRate)).setScale(2, RoundingMode.HALF_UP);
            discountTaxAmount = discountAmount.add(discountTax);
        }
        // The new row starts as a copy of the goods row, so it keeps goods name, code, tax rate
        // and hsbz, then clearDiscountRowData blanks price, quantity and unit and sets rowtype 1.
        originalItemMap.forEach(newDiscountMap::put);
        clearDiscountRowData(newDiscountMap);
        newDiscountMap.put("tax", discountTax);
        newDiscountMap.put("amount", discountAmount);
        newDiscountMap.put("taxamount", discountTaxAmount);
        // The updated remainder travels back in the returned map for the caller's next share.
        newDiscountMap.put("surplusAllDiscountAmount", surplusAllDiscountAmount);
        return newDiscountMap;
    }

    private DynamicObject saveOriginBillItem(Map<String, Object> originalBill, DynamicObjectCollection originBillItem, Map<String, Object> originalItemMap, int index) {
        DynamicObject billItem = originBillItem.addNew();
        DynamicObjectUtil.map2DynamicObject(originalItemMap, billItem);
        // A row of type 3 (a goods row followed by its own discount row) is stored as an ordinary
        // goods row 2.
        if ("3".equals(originalItemMap.get("rowtype"))) {
            //折扣行统一当成普通行
            billItem.set("rowtype", "2");
        }
        billItem.set("seq", index + 1);
        // Rounds the money fields and sets the remaining-to-invoice values from them.
        writeRemainAmount(originalBill, billItem);
        return billItem;
    }

    /**
     * 校验普通型明细
     *
     * @param fieldMap             字段值
     * @param errMap               错误信息
     * @param isSplit              是否拆分
     * @param isHint               是否提示
     * @param isTobaccoEnterprise  是否卷烟企业
     * @param tobaccoHashSet       卷烟标识
     * @param originalItemMap      明细
     * @param row                  行信息
     * @param isAllEle             全电标识
     * @param originalBill         原始单据
     * @return boolean
     */
    private boolean normalRowType(Map<String, FileField> fieldMap, Map<String, String> errMap,
                                  boolean isSplit, boolean isHint, boolean isTobaccoEnterprise, HashSet<Integer> tobaccoHashSet,
                                  Map<String, Object> originalItemMap, Row row, boolean isAllEle,Map<String, Object> originalBill) {
        boolean checkFlag = true;

        // 明细校验
        if (!checkItemCommon(originalItemMap, fieldMap, errMap, isHint, isSplit)) {
            checkFlag = false;
        }
        String goodsCode = (String) originalItemMap.get("goodscode");
        //获取税收分类代码
        DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(goodsCode);
        if (taxClassCode == null) {
            checkFlag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("goodscode"), ResManager.loadKDString("该行税收分类编码有误，应为19位有效税收分类编码", "OriginalBillImportPlugin_148", "imc-sim-formplugin", new Object[0]), errMap);
        } else {
            // 补充税收分类编码ID和商品简码
            originalItemMap.put("taxratecodeid", taxClassCode.getPkValue());
            originalItemMap.put("goodssimplename", taxClassCode.getString("simplename"));
            if(TaxUtils.isTobaccoGoods(goodsCode)){
                tobaccoHashSet.add(1);
                // Tobacco goods on an invoice that is not all-electronic need a tobacco enterprise
                // seller.
                if(!InvoiceUtils.isAllEInvoice(originalItemMap.get("invoicetype").toString()) && !isTobaccoEnterprise){
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("goodscode"), ResManager.loadKDString("开具卷烟发票：非卷烟企业，不允许开卷烟明细发票。", "OriginalBillImportPlugin_149", "imc-sim-formplugin", new Object[0]), errMap);
                }
            }else{
                tobaccoHashSet.add(0);
            }

            // 销方非Lqpt渠道且商品编码属于煤炭类时，煤炭种类必填
            if (!EnterpriseHelper.isLqptChannel(originalBill.get("salertaxno") + "") && CoalTypeCodeEnum.coalTypeGoodsCode.contains(goodsCode) && StringUtils.isEmpty(originalItemMap.get("coaltypecode") + "")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("coaltypecode"), ResManager.loadKDString("煤炭种类必填", "OriginalBillImportPlugin_317", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }

        // 校验优惠政策标识和税率
        if (!checkTaxpremarkAndTaxRate(originalItemMap, fieldMap, errMap)) {
            checkFlag = false;
        }

        // 校验数量与单价
        if (!checkPriceNum(originalItemMap, fieldMap, errMap, isAllEle)) {
            checkFlag = false;
        }

        // 校验通过的作为有效的数据进行处理
        if (checkFlag) {

            // Runs only when the row already passed. After checkPriceNum has filled a missing unit
            // price or quantity from the other, estate sale and lease goods rows on all-electronic
            // or electronic-paper bills still need both, so a blank here means neither could be
            // derived.
            String specialType = (String) originalItemMap.get("specialtype");
            Object isElePaper = originalItemMap.get("iselepaper");
            boolean elePaper = InvoiceUtils.isAllEInvoice((String) originalItemMap.get("invoicetype")) || AllEleAuthHelper.isElePaper(isElePaper);
            // 全电或电子纸质发票，特定业务类型为E06或E05且行性质为2时，单价与数量不能为空
            if (elePaper && ("E06".equals(specialType) || "E05".equals(specialType)) && "2".equals(originalItemMap.get("rowtype"))) {
                String unitPrice = (String) originalItemMap.get("unitprice");
                if (StringUtils.isBlank(unitPrice)) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"), ResManager.loadKDString("不动产特定业务类型单价不能为空", "OriginalBillImportPlugin_150", "imc-sim-formplugin", new Object[0]), errMap);
                }
                String num = (String) originalItemMap.get("num");
                if (StringUtils.isBlank(num)) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("num"), ResManager.loadKDString("不动产特定业务类型数量不能为空", "OriginalBillImportPlugin_151", "imc-sim-formplugin", new Object[0]), errMap);
                }
            }
        }
        return checkFlag;
    }

    /**
     * 开票人、收款人、复核人
     *
     * @param strategy          开票人策略
     * @param devDynamicObject  开票配置信息
     * @param originalBill      原始单据
     */
    private void fillInDrawerInfo(DrawerStrategyDTO strategy, DynamicObject devDynamicObject, Map<String, Object> originalBill) {
        // Each of drawer, payee and reviewer is resolved by its own strategy from the same DTO.
        originalBill.put("drawer",getDrawer(strategy, devDynamicObject, originalBill,"drawer"));
        originalBill.put("payee",getDrawer(strategy, devDynamicObject, originalBill,"payee"));
        originalBill.put("reviewer",getDrawer(strategy, devDynamicObject, originalBill,"reviewer"));
    }
    private String getDrawer(DrawerStrategyDTO strategy, DynamicObject devDynamicObject, Map<String, Object> originalBill,String key) {
        // Strategy 0 always uses the current user name; 1 keeps the sheet value, filling a blank
        // drawer with the current user and a blank payee or reviewer with ""; 2 reads the same key
        // from the equipment object; 3 and 4 use the name fixed in the strategy; any other code
        // keeps the sheet value.
        String str = (String) originalBill.get(key);
        switch (getStrategy(strategy,key)) {
            case "0":
                str = RequestContext.get().getUserName();
                break;
            case "1":
                String currentName = RequestContext.get().getUserName();
                if ("payee".equals(key) || "reviewer".equals(key)) {
                    currentName = "";
                }
                str = StringUtils.isBlank(str) ?  currentName : str;
                break;
            case "2":
                str = devDynamicObject.getString(key);
                break;
            case "3":
            case "4":
                str = getSPecialUser(strategy,key);
                break;
            default:
                break;
        }
        return str;
    }
    //获取策略
    private String getStrategy(DrawerStrategyDTO strategy,String key){
        // An unknown key falls back to 0, which means the current user name.
        String strategyStr = "0";
        switch (key){
            case "drawer":
                strategyStr =  strategy.getDrawerStrategy();
                break;
            case "reviewer":
                strategyStr =  strategy.getReviewerStrategy();
                break;
            case "payee":
                strategyStr =  strategy.getPayeeStrategy();
                break;
            default:
                break;
        }
        return strategyStr;
    }
    //获取指定人
    private String getSPecialUser(DrawerStrategyDTO strategy,String key){
        // Names for strategies 3 and 4 come from the DTO; an unknown key gives "".
        String speicialUser = "";
        switch (key) {
            case "drawer":
                speicialUser =  strategy.getDrawerName();
                break;
            case "reviewer":
                speicialUser =  strategy.getReviewerName();
                break;
            case "payee":
                speicialUser =  strategy.getPayeeName();
                break;
            default:
                break;
        }
        return speicialUser;
    }

    /**
     * 校验明细通用校验, 校验项目名称、单位、规格型号
     *
     * @param originalItemMap    明细行
     * @param fieldMap           字段映射
     * @param errMap             错误信息缓存
     * @param isHint             是否确认提示
     * @param isSplit            是否确认拆分
     * @return 是否校验通过
     */
    private boolean checkItemCommon(Map<String,Object>originalItemMap, Map<String, FileField> fieldMap, Map<String, String> errMap, boolean isHint, boolean isSplit) {
        // Unit over 22 and specification over 40 GBK bytes are cut to that length when isSplit is
        // set, and reported when only isHint is set; with neither they pass unchanged.
        boolean flag = true;
        Row row = (Row) originalItemMap.get("row");
        String goodsName = (String) originalItemMap.get("goodsname");

        if (StringUtils.isBlank(goodsName)) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("goodsname"), ResManager.loadKDString("商品名称不能为空", "OriginalBillImportPlugin_152", "imc-sim-formplugin", new Object[0]), errMap);
        }

        String unit = (String) originalItemMap.get("unit");
        if (StringUtils.isNotBlank(unit) && GBKUtils.getGBKLength(unit) > 22) {
            if (isSplit) {
                originalItemMap.put("unit", GBKUtils.cutGBKString(unit, 22));
            } else {
                if (isHint) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("unit"), ApiErrCodeEnum.INVOICE_OPEN_GOODUNIT.getMsg(), errMap);
                }
            }
        }

        String specification = (String) originalItemMap.get("specification");
        if (StringUtils.isNotBlank(specification) && GBKUtils.getGBKLength(specification) > 40) {
            if (isSplit) {
                originalItemMap.put("specification", GBKUtils.cutGBKString(specification, 40));
            } else {
                if (isHint) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("specification"), ApiErrCodeEnum.INVOICE_OPEN_SPECIFICATION.getMsg(), errMap);
                }
            }
        }

        // 项目拆分
        String simpleName = "*" + originalItemMap.get("goodssimplename") + "*";
        // With splitting on, the name is prefixed with *shortname* and cut to 100 characters:
        // short name X and a 98-character name give 101, and the stored goods name keeps the first
        // 100. Without splitting, the hint check measures the name alone.
        if ((simpleName + goodsName).length() > 100 && isSplit) {
            originalItemMap.put("goodsname", StringUtils.substring(simpleName + goodsName, 0, 100));
        } else {
            if (goodsName != null && goodsName.length() > 100 && isHint) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("goodsname"), ApiErrCodeEnum.INVOICE_OPEN_GOODNAMELENGTH.getMsg(), errMap);
            }
        }

        return flag;
    }
    /**
     * 匹配原始单据的销方信息、购方抬头及开票项
     *
     * @param invoiceList           发票集合
     * @param saleAddrAndPaye       销方地址及收款人信息
     * @param orgId                 组织id
     */
    private void matchingOriginalBill(List<Map<String, Object>> invoiceList,SaleAddrAndPayeeDTO saleAddrAndPaye, long orgId) {
        // Seller info is set first, then buyer titles are matched, then goods codes are filled
        // when either the goods-info switch or material completion is on for the org.
        try {
            BillValidaterHelper.setSaleInfoByTaxNo(invoiceList, saleAddrAndPaye);
            LOGGER.info("匹配购方抬头：{}", invoiceList.size());
            // 赋值购方抬头
            InvTitleMatchHelper.matchInvTitle(invoiceList, orgId);
            // 赋值商品编码
            boolean goodsInfoSwitch = getGoodsInfoSwitch(orgId);
            boolean isCompletion = MaterialToGoodsInfoHelp.getCompletion(orgId);
            LOGGER.info(String.format("OriginalBillImportPlugin checkOriginalBill: %s", goodsInfoSwitch));
            Map<String, List<DynamicObject>> goodsNameMap = new HashMap<>(invoiceList.size());
            Map<String, List<DynamicObject>> goodsCodeMap = new HashMap<>(invoiceList.size());
            // Goods records by name and by number are loaded once for the whole group, using the
            // codes, names and material types collected from its rows.
            if(goodsInfoSwitch || isCompletion){
                Set<String> codeSet = Sets.newHashSet();
                Set<String> nameSet = Sets.newHashSet();
                Set<String> materialTypeSet = Sets.newHashSet();
                MaterialToGoodsInfoHelp.intiQuerySet(codeSet,nameSet,materialTypeSet,invoiceList);
                MaterialInfoUtil.getInstance(orgId, nameSet, codeSet, materialTypeSet, false);
                goodsNameMap = GoodsInfoCacheHelper.getGoodsInfoList("name", orgId, nameSet);
                goodsCodeMap = GoodsInfoCacheHelper.getGoodsInfoList("number", orgId, codeSet);
            }
            // 同名称明细已匹配到的商品编码
            Map<String, String> checkGoodsCodeMap = new HashMap<>(8);
            // With the goods-info switch on, rows already complete are skipped; the rest try the
            // goods records by code and name, and a row still unmatched reuses the code found for
            // an earlier row with the same goods name, or asks setGoodsInfoByInstitute, which
            // records that code for later rows.
            if (goodsInfoSwitch) {
                for (Map<String, Object> detail : invoiceList) {
                    String spbm = (String) detail.get("spbm");
                    String goodsName = (String) detail.get("goodsname");
                    // 数据已完整则无需映射开票项
                    if (checkGoodsInfo(detail)) {
                        LOGGER.info(String.format("编号：%s，名称：%s数据已完整，不需要进行开票项映射", spbm, goodsName));
                        continue;
                    }
                    // 先按商品编码、名称匹配开票项
                    fillInGoodsInfo(detail, goodsNameMap, goodsCodeMap, false, false);
                    if(goodsCodeMap.containsKey(spbm)||goodsNameMap.containsKey(goodsName)){
                        LOGGER.info(String.format("名称作为开票项已经匹配完成，直接返回 code:%s name:%s", spbm, goodsName));
                        continue;
                    }
                    // 记录匹配日志
                    MaterialToGoodsInfoHelp.matchGoodsInfoJournal(detail, spbm, goodsName);
                    // 同名称明细已匹配过商品编码则直接使用
                    String goodsCode = checkGoodsCodeMap.get(goodsName);
                    if(StringUtils.isBlank(goodsCode)){
                        MaterialToGoodsInfoHelp.setGoodsInfoByInstitute(detail, checkGoodsCodeMap);
                    }else {
                        detail.put("goodscode", goodsCode);
                    }
                }
            } else if (isCompletion) {
                // With only completion on, every row is filled from the goods records, with the
                // policy logo included when that org setting allows it.
                boolean isCompletionPolicylogo = MaterialToGoodsInfoHelp.getCompletionPolicylogo(orgId);
                for (Map<String, Object> detail : invoiceList) {
                    fillInGoodsInfo(detail, goodsNameMap, goodsCodeMap, true, isCompletionPolicylogo);
                }
            }
        } catch (MsgException msg){
            // MsgException is rethrown so checkOriginalBill reports it; any other exception is
            // only logged and the bill continues with what was matched.
            throw msg;
        } catch (Exception e) {
            LOGGER.error("开票申请单导入匹配物料异常 " + e.getMessage());
        } finally {
            // clear runs on every exit, including when an exception was thrown before getInstance
            // ran.
            MaterialInfoUtil.clear();
        }
    }



    // 写入默认的数据
    private void writeDefaultData(Map<String, Object> map) {
        // 默认字段：创建人、机器编号、确认状态、校验状态、拆分状态、优先级、来源
        map.put("creator", RequestContext.get().getUserId());
        // Called for every row by fillInData, so each row, not only a bill's first, carries these
        // defaults; jqbh is the device chosen on the form.
        map.put("jqbh", getModel().getValue("jqbh"));
        map.put("confirmstate", "0");
        map.put("validstate", "0");
        map.put("split", "1");
        map.put("priority", "0");
        map.put("billsource", "1");
        map.put("systemsource", "Kingdee_Excel");
        map.put("billsourcetype", "A");
    }

    // 写入主单的数据
    private void writeBillMainData(DynamicObject obj, BigDecimal invoiceAmount, BigDecimal totalTax, BigDecimal totalTaxAmount) {
        // setScale(2, 4) uses rounding mode 4, half up, so 12.345 becomes 12.35. totalamount is
        // the price-plus-tax total and invoiceamount the tax-exclusive one; the surplus fields
        // start equal to them, and billproperties is 1 for a total of zero or more and -1 for a
        // negative one.
        obj.set("billdate", new Date());
        obj.set("createdate", new Date());
        obj.set("buyertaxno", obj.getString("buyertaxno").toUpperCase());
        totalTaxAmount = totalTaxAmount.setScale(2, 4);
        obj.set("totalamount", totalTaxAmount);
        obj.set("oldtotalamount", totalTaxAmount);
        invoiceAmount = invoiceAmount.setScale(2, 4);
        obj.set("invoiceamount", invoiceAmount);
        obj.set("surplusamount", invoiceAmount);
        totalTax = totalTax.setScale(2, 4);
        obj.set("totaltax", totalTax);
        obj.set("surplustax", totalTax);
        obj.set("billproperties", totalTaxAmount.compareTo(BigDecimal.ZERO) >= 0 ? "1" : "-1");
        obj.set("producttype", "1");
    }

    private void writeBillShowConfig(DynamicObject obj,Set<String> importFieLdSet){
        // A show flag is taken from the sheet only when its column was imported and holds a value;
        // otherwise it comes from the bdm parameter of the request org, which is the importing
        // user's org and not the bill's org.
        if (!importFieLdSet.contains("showbuyerbank") || obj.get("showbuyerbank") == null) {
            obj.set("showbuyerbank", SystemParameterHelper.getBdmParameterBoolean(RequestContext.get().getOrgId(), "showbuyerbank"));
        }
        if (!importFieLdSet.contains("showbuyeraddresstel") || obj.get("showbuyeraddresstel") == null) {
            obj.set("showbuyeraddresstel", SystemParameterHelper.getBdmParameterBoolean(RequestContext.get().getOrgId(), "showbuyeraddresstel"));
        }
        if (!importFieLdSet.contains("showsalerbank") || obj.get("showsalerbank") == null) {
            obj.set("showsalerbank", SystemParameterHelper.getBdmParameterBoolean(RequestContext.get().getOrgId(), "showsalerbank"));
        }
        if (!importFieLdSet.contains("showsaleraddresstel") || obj.get("showsaleraddresstel") == null) {
            obj.set("showsaleraddresstel", SystemParameterHelper.getBdmParameterBoolean(RequestContext.get().getOrgId(), "showsaleraddresstel"));
        }
    }

// 写入明细的剩余可开数据
    private void writeRemainAmount(Map<String, Object> originalBill, DynamicObject originalItem) {
        // Rounds each money field half up to 2 places; the remaining tax-exclusive or
        // price-plus-tax amount follows hsbz, so hsbz 0 with amount 100 and price-plus-tax 113
        // leaves 100 to invoice, and any other hsbz leaves 113.
        originalItem.set("taxamount", originalItem.getBigDecimal("taxamount").setScale(2, 4));
        originalItem.set("amount", originalItem.getBigDecimal("amount").setScale(2, 4));
        originalItem.set("tax", originalItem.getBigDecimal("tax").setScale(2, 4));

        String hsbz = (String) originalBill.get("hsbz");
        originalItem.set("remainvalidamount", "0".equals(hsbz) ? originalItem.get("amount") : originalItem.get("taxamount"));
        originalItem.set("remainvalidtax", originalItem.get("tax"));
        originalItem.set("remainvalidnum", originalItem.get("num"));
    }

    /**
     * 判断折扣行
     */
    private void checkDiscount(Map.Entry<String, List<Map<String, Object>>> entry, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        List<Map<String, Object>> items = entry.getValue();
        // The first row may not be a discount row, and a discount rate on it must lie strictly
        // between 0 and 1; messages go to the bill's per-bill map.
        Map<String, Object> firstRow = items.get(0);
        String firstRowtype = (String) firstRow.get("rowtype");
        if ("1".equals(firstRowtype)) {
            ExcelHelper.setErrorMessage((Row) firstRow.get("row"),
                    fieldMap.get("rowtype"), ResManager.loadKDString("第一行不允许为折扣行", "OriginalBillImportPlugin_157", "imc-sim-formplugin", new Object[0]), errMap);
        }
        String firstDiscountRate = (String) firstRow.get("discountrate");
        if (StringUtils.isNotBlank(firstDiscountRate)) {
            BigDecimal discountRate = new BigDecimal(firstDiscountRate);
            if (discountRate.compareTo(BigDecimal.ONE) >= 0 || discountRate.compareTo(BigDecimal.ZERO) <= 0) {
                ExcelHelper.setErrorMessage((Row) firstRow.get("row"),
                        fieldMap.get("discountrate"), ResManager.loadKDString("折扣率不合法", "OriginalBillImportPlugin_158", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }

        // For each discount row with an amount the row above must be a goods row with a positive
        // amount and the same tax rate, and the discount minus that row's deduction may not exceed
        // it in size: a goods row of 100 accepts -10 but not -120. Most messages are placed on the
        // first row.
        for (int i = 1; i < items.size(); i++) {
            Map<String, Object> item = items.get(i);
            String rowType = (String) item.get("rowtype");
            if ("1".equals(rowType)) {
                String amount = (String) item.get("amount");
                if (!StringUtils.isBlank(amount)) {
                    String taxRate = (String) item.get("taxrate");
                    Map<String, Object> preItem = items.get(i - 1);//上一行
                    String deductionStr = (String) preItem.get("deduction");//被折扣行的扣除额
                    //校验折扣行上一行是否是被折扣行
                    String preItemRowType = (String) preItem.get("rowtype");
                    String preItemAmount = StringUtils.isBlank(preItem.get("amount")) ? "0" : (String) preItem.get("amount");
                    //被折扣行的税率
                    String preTaxRate = (String) preItem.getOrDefault("taxrate", "");
                    if ("0".equals(preItemRowType)) {
                        ExcelHelper.setErrorMessage((Row) firstRow.get("row"),
                                fieldMap.get("rowtype"), ResManager.loadKDString("折扣行上一行不允许是整单折扣行", "OriginalBillImportPlugin_159", "imc-sim-formplugin", new Object[0]), errMap);
                    } else if ("1".equals(preItemRowType)) {
                        ExcelHelper.setErrorMessage((Row) firstRow.get("row"),
                                fieldMap.get("rowtype"), ResManager.loadKDString("折扣行上一行不允许是折扣行", "OriginalBillImportPlugin_160", "imc-sim-formplugin", new Object[0]), errMap);
                    } else {
                        //  折扣行金额 － 扣除额 不能大于 被折扣行金额 （绝对值）
                        BigDecimal calcAmount = StringUtils.isBlank(deductionStr) ? new BigDecimal(amount) : new BigDecimal(amount).subtract(new BigDecimal(deductionStr));
                        if (calcAmount.abs().compareTo(new BigDecimal(preItemAmount).abs()) > 0) {
                            if(MathUtils.isZero(new BigDecimal(preItemAmount))){
                                ExcelHelper.setErrorMessage((Row) firstRow.get("row"),
                                        fieldMap.get("rowtype"), ResManager.loadKDString("填了折扣时，金额不能为0", "OriginalBillImportPlugin_161", "imc-sim-formplugin", new Object[0]), errMap);
                            }else {
                                ExcelHelper.setErrorMessage((Row) firstRow.get("row"),
                                        fieldMap.get("rowtype"), ResManager.loadKDString("折扣行金额不能大于被折扣行", "OriginalBillImportPlugin_162", "imc-sim-formplugin", new Object[0]), errMap);
                            }
                        }
                    }
                    // 蓝字 :  折扣行明细 的金额要小于 0
                    if (new BigDecimal(amount).compareTo(BigDecimal.ZERO) >= 0) {
                        ExcelHelper.setErrorMessage((Row) firstRow.get("row"),
                                fieldMap.get("rowtype"), ResManager.loadKDString("折扣行金额不能大于等于0", "OriginalBillImportPlugin_163", "imc-sim-formplugin", new Object[0]), errMap);
                    }
                    // 被折扣行金额 大于 0
                    if (new BigDecimal(preItemAmount).compareTo(BigDecimal.ZERO) <= 0) {
                        ExcelHelper.setErrorMessage((Row) item.get("row"),
                                fieldMap.get("rowtype"), ResManager.loadKDString("折扣行上一行金额不能小于等于0", "OriginalBillImportPlugin_164", "imc-sim-formplugin", new Object[0]), errMap);
                    }
                    //  被折扣行的税率要和 折扣行的税率一致
                    if (!preTaxRate.equals(taxRate)) {
                        ExcelHelper.setErrorMessage((Row) item.get("row"),
                                fieldMap.get("taxrate"), ResManager.loadKDString("折扣行应与被折扣行税率一致", "OriginalBillImportPlugin_165", "imc-sim-formplugin", new Object[0]), errMap);
                    }
                    // The discount row copies the policy and goods identity of the row it
                    // discounts, so both carry the same goods name and code.
                    item.put("policycontants", preItem.get("policycontants"));
                    item.put("policylogo", preItem.get("policylogo"));
                    item.put("goodsname", preItem.get("goodsname"));
                    item.put("goodscode", preItem.get("goodscode"));
                    item.put("goodssimplename", preItem.get("goodssimplename"));
                    item.put("origoodsname", preItem.get("origoodsname"));
                }
            }
        }
    }

    /**
     * 判断扣除额
     * <p>
     * 1.正数单据，扣除额不能为负数，且扣除额不能大于明细金额
     * 2.负数单据，不允许有扣除额
     *
     * @param originalBill 原始单
     */
    private void checkDeduction(Map<String, Object> originalBill, Map.Entry<String, List<Map<String, Object>>> entry,
                                Map<String, FileField> fieldMap, Map<String, String> errMap) {
        List<Map<String, Object>> list = entry.getValue();
        Map<String, Object> firstRow = list.get(0);
        String invoiceType = (String) originalBill.get("invoicetype");
        String taxAtionstyle = (String) originalBill.get("taxationstyle");
        Object isElePaper = originalBill.get("iselepaper");
        //判断是否开电票
        String promptText;
        String deductionStr;
        // For all-electronic or electronic-paper bills a blank taxation style means normal; for
        // other bills the style is set from whether the first row has a deduction and written back
        // to the header.
        if (InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(isElePaper)) {
            if (StringUtils.isBlank(taxAtionstyle)) {
                taxAtionstyle = TaxedTypeEnum.normal.getValue();
            }
        } else {
            promptText = StringUtils.isNotBlank(firstRow.get("deduction")) ? TaxedTypeEnum.deduction.getValue() : TaxedTypeEnum.normal.getValue();
            taxAtionstyle = promptText;
            originalBill.put("taxationstyle", promptText);
        }

        // Only styles other than normal and reduced tax need the deduction checks; for
        // all-electronic differential bills the first row's deduction is the sum set by
        // fillInAlleDeduction.
        if (!TaxedTypeEnum.normal.getValue().equals(taxAtionstyle) && !TaxedTypeEnum.all_e_reduced_tax.getValue().equals(taxAtionstyle)) {
            //验证差额征税的商品行不能多于1条
            long goodsCount = list.stream().filter(rowItem -> "2".equals(rowItem.get("rowtype")) || "3".equals(rowItem.get("rowtype"))).count();
            // Rows of type 2 and 3 count as goods rows, so a discounted goods row counts once; two
            // goods rows stop the check with one message.
            if (goodsCount > 1) {
                ExcelHelper.setErrorMessage((Row) list.get(0).get("row"), fieldMap.get("deduction"),
                        ResManager.loadKDString("差额征税最多只允许一行商品行", "OriginalBillImportPlugin_166", "imc-sim-formplugin", new Object[0]), errMap);
                return;
            }
            boolean anyMatch = list.stream().anyMatch(rowItem -> "0".equals(rowItem.get("rowtype")));
            if (anyMatch) {
                for (Map<String, Object> item : list) {
                    String rowType = (String) item.get("rowtype");
                    if ("0".equals(rowType)) {
                        ExcelHelper.setErrorMessage((Row) item.get("row"), fieldMap.get("deduction"),
                                ResManager.loadKDString("差额征税不允许有整单折扣行", "OriginalBillImportPlugin_167", "imc-sim-formplugin", new Object[0]), errMap);
                        return;
                    }
                }
            }

            // A blank first-row amount ends the check without a message.
            String amountStr = (String) firstRow.get("amount");
            if (StringUtils.isBlank(amountStr)) {
                return;
            }
            BigDecimal deduction;
            try {
                deductionStr = (String) firstRow.get("deduction");
                deduction = new BigDecimal(deductionStr);
                // A zero deduction is accepted only for the full-deduction style.
                if (deduction.compareTo(BigDecimal.ZERO) == 0) {
                    if (!TaxedTypeEnum.all_e_deduction_full.getValue().equals(taxAtionstyle)) {
                        ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("deduction"),
                                ResManager.loadKDString("扣除额不能为0", "OriginalBillImportPlugin_168", "imc-sim-formplugin", new Object[0]), errMap);
                        return;
                    }
                }
            } catch (Exception e) {
                // An unreadable deduction is treated as 0 and written back as "0".
                deduction = BigDecimal.ZERO;
                firstRow.put("deduction", "0");
            }

            BigDecimal amount = new BigDecimal(amountStr);
            // A positive amount needs a non-negative deduction, a negative amount must have none,
            // and the deduction may not exceed the amount in size: amount 100 with deduction 120
            // is reported.
            if (amount.compareTo(BigDecimal.ZERO) > 0 && deduction.compareTo(BigDecimal.ZERO) < 0) {
                ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("deduction"),
                        ResManager.loadKDString("正数单据，扣除额需要大于0", "OriginalBillImportPlugin_169", "imc-sim-formplugin", new Object[0]), errMap);
            } else if (amount.compareTo(BigDecimal.ZERO) < 0 && deduction.compareTo(BigDecimal.ZERO) != 0) {
                ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("deduction"),
                        ResManager.loadKDString("负数单据，不允许有扣除额", "OriginalBillImportPlugin_170", "imc-sim-formplugin", new Object[0]), errMap);
            }

            if (amount.abs().compareTo(deduction.abs()) < 0) {
                ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("deduction"),
                        ResManager.loadKDString("扣除额不能大于明细金额", "OriginalBillImportPlugin_171", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }
    }

    /**
     * 校验 单价、数量、金额与税额
     *
     * @param item     原始明细
     * @param fieldMap 数据库字段对应excel单元格
     * @param errMap   excel单元格对应错误信息
     */
    private boolean checkPriceNum(Map<String, Object> item, Map<String, FileField> fieldMap, Map<String, String> errMap, boolean isAllEle) {
        boolean flag = true;
        Row row = (Row) item.get("row");
        String hsbz = (String) item.get("hsbz"); //含税标志
        String unitPrice = (String) item.get("unitprice");
        // A non-numeric unit price is blanked so that it can be derived later; a numeric one is
        // limited to the maximum length, minus sign not counted, then normalized by PriceHelper.
        if (!BigDecimalUtil.isNumber(unitPrice)) {
            unitPrice = "";
            item.put("unitprice", unitPrice);
        } else {
            int maxLen = PriceHelper.getMaxPriceAllLen(isAllEle);
            if (unitPrice.replace("-", "").length() > maxLen) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"), String.format(ResManager.loadKDString("单价最多%s位数(包含小数点)", "OriginalBillImportPlugin_172", "imc-sim-formplugin", new Object[0]), maxLen), errMap);
            } else {
                try {
                    unitPrice = PriceHelper.getStrValue(unitPrice, "单价", isAllEle);
                } catch (KDBizException e) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"), e.getMessage(), errMap);
                }
            }
        }

        String num = (String) item.get("num");
        // The quantity follows the same pattern with a fixed 16-character limit.
        if (!BigDecimalUtil.isNumber(num)) {
            num = "";
            item.put("num", num);
        } else if (num.replace("-", "").length() > 16) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("num"), ResManager.loadKDString("数量最多16位数(包含小数点)", "OriginalBillImportPlugin_174", "imc-sim-formplugin", new Object[0]), errMap);
        } else {
            try {
                num = UnitPriceHelper.getNumStrValue(num, "数量");
            } catch (KDBizException e) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("num"), e.getMessage(), errMap);
            }
        }

        String amount = (String) item.get("amount");
        if (StringUtils.isNotBlank(amount)) {
            // Amount and tax are rounded half up to 2 places before any comparison.
            amount = new BigDecimal(amount).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
            item.put("amount", amount);
        }
        String deduction = (String) item.get("deduction");
        String taxRate = (String) item.get("taxrate");
        //校验 并计算出 税额
        String tax = (String) item.get("tax");
        if (StringUtils.isNotBlank(tax)) {
            tax = new BigDecimal(tax).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
            item.put("tax", tax);
        }
        //计算出 税额
        if (StringUtils.isBlank(taxRate)) {
            // A blank tax rate fails the row here without a message; checkTaxpremarkAndTaxRate
            // reports it.
            flag = false;
        } else {
            if (StringUtils.isNotBlank(amount)) {
                if (StringUtils.isBlank(tax)) {
                    // A blank tax is calculated from rate, hsbz, amount and deduction, then
                    // replaced by the reduced 1.5% result when that rule applies.
                    tax = calcTax(taxRate, hsbz, amount, deduction).toPlainString();
                    BigDecimal taxAmountBHS = new BigDecimal(tax);
                    tax = getTaxByReducedAllE(item, taxAmountBHS).toPlainString();
                    item.put("tax", tax);
                } else {
                    //校验 发票税额是否正确
                    BigDecimal calcTax = calcTax(taxRate, "0", "0".equals(hsbz) ? amount : new BigDecimal(amount).subtract(new BigDecimal(tax)).toString(), deduction);
                    // A given tax is checked against a recalculation on the tax-exclusive base
                    // (amount minus tax when hsbz is 1), and a difference above
                    // InvoiceConstant.DIFFF_06 fails the row.
                    BigDecimal taxAmountBHS = getTaxByReducedAllE(item, calcTax);
                    BigDecimal wc = taxAmountBHS.subtract(new BigDecimal(tax)).abs();
                    if (wc.compareTo(InvoiceConstant.DIFFF_06) > 0) {
                        flag = false;
                        ExcelHelper.setErrorMessage(row, fieldMap.get("amount"),
                                ResManager.loadKDString("金额乘以税率与税额的误差超过限度0.06", "OriginalBillImportPlugin_176", "imc-sim-formplugin", new Object[0]), errMap);
                    }
                }
            }
        }

        // oriunitprice keeps the price as entered or normalized, before fillInPrice converts it.
        item.put("oriunitprice", unitPrice);
        if (flag && StringUtils.isNotBlank(amount)) {
            if (StringUtils.isNotBlank(unitPrice) && StringUtils.isNotBlank(num)) {
                // 校验单价，数量，金额
                BigDecimal calcAmount = new BigDecimal(unitPrice).multiply(new BigDecimal(num)).setScale(2, BigDecimal.ROUND_HALF_UP);
                // With price and quantity both given, price x quantity rounded to 2 must match the
                // amount within InvoiceConstant.DIFF_01: 3.33 x 3 = 9.99 against an amount of
                // 10.00 differs by 0.01 and passes that limit only if DIFF_01 is at least 0.01.
                if (calcAmount.subtract(new BigDecimal(amount)).abs().compareTo(InvoiceConstant.DIFF_01) > 0) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("amount"),
                            ResManager.loadKDString("单价数量金额误差大于0.01", "OriginalBillImportPlugin_177", "imc-sim-formplugin", new Object[0]), errMap);
                } else {
                    //补全 单价、数量、税额 以及 含税单价等

                    fillInPrice(amount, tax, hsbz, num, unitPrice, item, isAllEle);
                }
            } else if (StringUtils.isNotBlank(unitPrice) && StringUtils.isBlank(num)) {
                //反填数量
                try {
                    // With only a price, the quantity is derived from amount and price and stored.
                    num = UnitPriceHelper.calcNum(new BigDecimal(amount), new BigDecimal(unitPrice)).toPlainString();
                } catch (KDBizException e) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("num"), e.getMessage(), errMap);
                }
                item.put("num", num);
                fillInPrice(amount, tax, hsbz, num, unitPrice, item, isAllEle);
            } else if (StringUtils.isBlank(unitPrice) && StringUtils.isNotBlank(num)) {
                //反填单价
                try {
                    // With only a quantity, the price is derived and oriunitprice then takes the
                    // converted tax-exclusive or tax-inclusive price depending on hsbz.
                    unitPrice = PriceHelper.calcPriceOrNum(new BigDecimal(amount), new BigDecimal(num), isAllEle).toPlainString();
                } catch (KDBizException e) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"), e.getMessage(), errMap);
                }
                fillInPrice(amount, tax, hsbz, num, unitPrice, item, isAllEle);
                item.put("oriunitprice", "0".equals(hsbz) ? item.get("unitprice") : item.get("taxunitprice"));
            } else if (StringUtils.isNotBlank(amount) && StringUtils.isNotBlank(tax)) {
                // 金额与税额都有值时，要反填价税合计, 换算金额
                String taxAmount = "0".equals(hsbz) ? new BigDecimal(amount).add(new BigDecimal(tax)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() : amount;
                // With neither price nor quantity, only the totals are split: hsbz 0 with amount
                // 100 and tax 13 gives price-plus-tax 113.00, and hsbz 1 with amount 113 and tax
                // 13 gives amount 100.00.
                amount = "1".equals(hsbz) ? new BigDecimal(amount).subtract(new BigDecimal(tax)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() : amount;
                item.put("taxamount", taxAmount);
                item.put("amount", amount);
            }
        }

        //单价校验
        if (StringUtils.isNotBlank(unitPrice) && new BigDecimal(unitPrice).compareTo(BigDecimal.ZERO) < 0) {
            // A negative unit price fails the row even when everything else passed.
            ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"), ResManager.loadKDString("单价不能为负数", "OriginalBillImportPlugin_178", "imc-sim-formplugin", new Object[0]), errMap);
            return false;
        }
        return flag;

    }

    private BigDecimal getTaxByReducedAllE(Map<String, Object> item, BigDecimal calcTax) {
        // Applies only to all-electronic rows at rate 0.015 (compareTo also matches "0.0150")
        // whose policy content is the reduced-1.5% text; the tax is then recomputed from the row's
        // own amount by ReduceOnePoint5Helper, ignoring the passed base.
        if (InvoiceUtils.isAllEInvoice(item.get("invoicetype")) &&
                new BigDecimal("0.015").compareTo(new BigDecimal(String.valueOf(item.get("taxrate")))) == 0 &&
                ZzstsglEnum.TEN.getDescription().equals(item.get("policycontants"))) {
            if ("0".equals(item.get("hsbz"))) {
                calcTax = ReduceOnePoint5Helper.getTaxAmountBHS(new BigDecimal((String) item.get("amount")),
                        new BigDecimal((String) item.get("taxrate")), (String) item.get("goodscode"));
            } else {
                calcTax = ReduceOnePoint5Helper.getTaxAmountHS(new BigDecimal((String) item.get("amount")),
                        new BigDecimal((String) item.get("taxrate")), (String) item.get("goodscode"));

            }
        }
        return calcTax;
    }

    /**
     * 补全价税字段
     */
    private void fillInPrice(String amountStr, String tax, String hsbz, String num, String unitPrice, Map<String, Object> item, boolean isAllEle) {
        // With hsbz 0 the entered amount and price are tax-exclusive, so price-plus-tax is amount
        // plus tax and the tax-inclusive price is derived. Otherwise the entered amount and price
        // are tax-inclusive: amount 113 with tax 13 stores price-plus-tax 113 and amount 100, and
        // the tax-exclusive price is derived.
        if ("0".equals(hsbz)) {
            // 填入公式生成的价税合计
            BigDecimal taxAmount = new BigDecimal(amountStr)
                    .add(new BigDecimal(tax));
            item.put("taxamount", taxAmount.toPlainString());
            // 导入的金额设置为不含税金额
            item.put("amount", amountStr);
            item.put("unitprice", unitPrice);
            BigDecimal numBig = new BigDecimal(num);
            String taxRate = (String) item.get("taxrate");
            if (!StringUtils.isBlank(unitPrice)) {
                // 计算含税单价
                BigDecimal taxUnitPriceByBHS = PriceHelper.getTaxUnitPriceByBHS(new BigDecimal(taxRate), numBig, taxAmount, new BigDecimal(unitPrice), isAllEle);
                item.put("taxunitprice", taxUnitPriceByBHS.toPlainString());
            }
        } else {
            BigDecimal amount = new BigDecimal(amountStr)
                    .subtract(new BigDecimal(tax));
            item.put("taxamount", amountStr);
            // 导入的金额设置为不含税金额
            item.put("amount", amount.toPlainString());
            item.put("taxunitprice", unitPrice);
            BigDecimal numBig = new BigDecimal(num);
            String taxRate = (String) item.get("taxrate");
            if (!StringUtils.isBlank(unitPrice)) {
                // 导入的价格为含税单价
                BigDecimal unitPriceByHS = PriceHelper.getUnitPriceByHS(new BigDecimal(taxRate), numBig, amount, new BigDecimal(unitPrice), isAllEle);
                item.put("unitprice", unitPriceByHS.toPlainString());
            }
        }
    }

    /**
     * 计算税额
     */
    private BigDecimal calcTax(String taxRateStr, String hsbz, String amountStr, String deductionStr) {
        BigDecimal taxRate = new BigDecimal(taxRateStr);
        // The deduction is taken off before the rate is applied: amount 100, deduction 20, rate
        // 0.06 and hsbz 0 give 80 x 0.06 = 4.80.
        BigDecimal amount = new BigDecimal(amountStr)
                .subtract(StringUtils.isBlank(deductionStr) ? BigDecimal.ZERO : new BigDecimal(deductionStr));
        BigDecimal tax;
        if ("0".equals(hsbz)) {
            // Tax-exclusive: amount x rate, divided by 1.035 for the 0.015 rate and by 1
            // otherwise; 100 at 0.13 gives 13.00, and 103.5 at 0.015 gives 1.5525 / 1.035 = 1.50.
            tax = amount
                    .multiply(taxRate)
                    .divide("0.015".equals(taxRateStr) ? new BigDecimal("1.035") : BigDecimal.ONE, 2, BigDecimal.ROUND_HALF_UP);
        } else {
            // Tax-inclusive: amount x rate divided by one plus the rate, with 0.05 used in place
            // of the rate for 0.015; 113 at 0.13 gives 14.69 / 1.13 = 13.00.
            tax = amount
                    .multiply(taxRate)
                    .divide(BigDecimal.ONE.add("0.015".equals(taxRateStr) ? new BigDecimal("0.05") : taxRate), 2, BigDecimal.ROUND_HALF_UP);
        }
        return tax;
    }

    /**
     * 校验优惠政策标识 + 税率
     */
    private boolean checkTaxpremarkAndTaxRate(Map<String, Object> itemMap, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        boolean flag = true;
        Row row = (Row) itemMap.get("row");
        String taxRate = (String) itemMap.get("taxrate");
        String invoiceType = (String) itemMap.get("invoicetype");
        String zzstsgl = (String) itemMap.get("policycontants");
        String taxpremark = (String) itemMap.get("policylogo");

        // policylogo is never blank here because the caller defaults it to 0, so for an
        // all-electronic 1.5% row a logo of 0 or any other policy content fails.
        if (InvoiceUtils.isAllEInvoice(invoiceType) && "0.015".equals(taxRate) && ("0".equals(taxpremark) || !ZzstsglEnum.TEN.getDescription().equals(zzstsgl))) {
            // 数电票税率为1.5%时，必须享受优惠政策且优惠政策内容须为减按1.5%计征
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"), ResManager.loadKDString("税率为减按1.5,优惠政策必须为享受,优惠政策内容必须为按5%%简易征收减按1.5%%计征", "OriginalBillImportPlugin_321", "imc-sim-formplugin"), errMap);
        }

        // A zero rate is refused on paper or electronic special invoices; with logo 0 its content
        // becomes 普通零税率, otherwise the content must be 免税, 不征税 or 出口退税.
        if (StringUtils.isBlank(taxRate)) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"), ResManager.loadKDString("税率不能为空", "OriginalBillImportPlugin_179", "imc-sim-formplugin"), errMap);
        } else if (BigDecimal.ZERO.compareTo(new BigDecimal(taxRate)) == 0) {
            //选择0税率时，发票种类为纸质专票或电子专票
            if (InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)
                    || InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"), ResManager.loadKDString("0税率不允许开专票", "OriginalBillImportPlugin_180", "imc-sim-formplugin"), errMap);
            }
            if ("0".equals(taxpremark)) {
                // 优惠政策标识为0，则优惠政策内容为普通零税率
                zzstsgl = "普通零税率";
                itemMap.put("policycontants", "普通零税率");
            } else if (!"免税".equals(zzstsgl) && !"不征税".equals(zzstsgl) && !"出口退税".equals(zzstsgl)) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("policycontants"), ResManager.loadKDString("明细税率为零, 享受优惠内容不合法，只能为[出口退税，免税，不征税]中的一种", "OriginalBillImportPlugin_185", "imc-sim-formplugin"), errMap);
            }
        } else if ("1".equals(taxpremark)
                && ("免税".equals(zzstsgl) || "不征税".equals(zzstsgl) || "出口退税".equals(zzstsgl))) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("policycontants"), ResManager.loadKDString("享受优惠内容不合法", "OriginalBillImportPlugin_186", "imc-sim-formplugin"), errMap);
        }
        // "1"享受优惠政策
        if ("1".equals(taxpremark)) {
            // A row that takes a preferential policy must name its content.
            if (StringUtils.isBlank(zzstsgl)) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("policycontants"), ResManager.loadKDString("享受优惠政策时优惠政策内容不能为空", "OriginalBillImportPlugin_187", "imc-sim-formplugin"), errMap);
            }
        }
        // 明细行税率不为0，不使用优惠政策内容
        else if ((StringUtils.isBlank(taxRate) || BigDecimal.ZERO.compareTo(new BigDecimal(taxRate)) != 0)) {
            // A row without the policy, at a non-zero or blank rate, has its content cleared, so
            // stray content from the sheet is not stored.
            itemMap.put("policycontants", "");
        }
        return flag;
    }

    /**
     * 校验单据主体信息
     */
    private void checkOrigianlBillMain(Map<String, String> errMap, Map<String, Object> originalBill, Map<String, FileField> fieldMap) {
        Object isElePaper;
        String buyerProperty;

        // Writes into the per-bill map passed by checkOriginalBill, so every message here fails
        // the bill.
        checkNull(errMap, originalBill, fieldMap.get("buyername"));

        String invoiceType = (String) originalBill.get("invoicetype");
        // 是否电子纸票
        isElePaper = originalBill.get("iselepaper");
        // 购方属性
        buyerProperty = (String) originalBill.get("buyerproperty");
        // Buyer property 0, the default from convertExcelDataToDbData, needs a well-formed tax
        // number, which may be blank only on common invoices; property 1 may not take special
        // invoices and any number given must be well-formed.
        if ("0".equals(buyerProperty)) {
            String buyerTaxNo = (String) originalBill.get("buyertaxno");
            if (StringUtils.isNotBlank(buyerTaxNo)) {
                checkTaxNo(errMap, originalBill, fieldMap.get("buyertaxno"), true);
                // 判断纳税人识别号格式
                if (!RegexUtil.isNsrsbh(buyerTaxNo, true)) {
                    ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyertaxno"), ResManager.loadKDString("购方纳税人识别号格式不正确", "OriginalBillImportPlugin_188", "imc-sim-formplugin"), errMap);
                }
            } else {
                // 普通发票的购方纳税人识别号可以为空
                if (!InvoiceUtils.isCommonInvoice(invoiceType)) {
                    ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyertaxno"), ResManager.loadKDString("购方纳税人识别号不能为空", "OriginalBillImportPlugin_189", "imc-sim-formplugin"), errMap);
                }
            }
        } else if ("1".equals(buyerProperty)) {
            if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
                // 个人不允许开专票
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyerproperty"), ResManager.loadKDString("个人不允许开专票", "OriginalBillImportPlugin_190", "imc-sim-formplugin"), errMap);
            }
            String buyerTaxNo = (String) originalBill.get("buyertaxno");
            if (StringUtils.isNotBlank(buyerTaxNo) && !RegexUtil.isNsrsbh((String) originalBill.get("buyertaxno"), true)) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyertaxno"), ResManager.loadKDString("购方身份证号格式不正确", "OriginalBillImportPlugin_191", "imc-sim-formplugin"), errMap);
            }
        }
        // Special invoices need buyer bank and address; seller bank and address are needed on
        // every invoice that is neither all-electronic nor electronic paper.
        if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
            checkNull(errMap, originalBill, fieldMap.get("buyerbank"));
            checkNull(errMap, originalBill, fieldMap.get("buyeraddr"));
        }
        if (!InvoiceUtils.isAllEInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(isElePaper)) {
            // 销方信息
            checkNull(errMap, originalBill, fieldMap.get("salerbank"));
            checkNull(errMap, originalBill, fieldMap.get("saleraddr"));
        }

        // 校验手机号码
        String buyerPhone = (String) originalBill.get("buyerphone");
        // The phone format is checked only when the phone check is on for the request org.
        if (StringUtils.isNotBlank(buyerPhone)
                && !StringUtils.isPhoneNumberValid(buyerPhone)
                && MsgAuthSettingCacheHelper.isCheckPhone(RequestContext.get().getOrgId())) {
            ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyerphone"),
                    ResManager.loadKDString("交付手机格式错误，请填写正确的手机格式", "OriginalBillImportPlugin_192", "imc-sim-formplugin"), errMap);
        }

        String buyerEmail = (String) originalBill.get("buyeremail");
        if (StringUtils.isNotBlank(buyerEmail)) {
            String[] emails = buyerEmail.split(";");
            if (emails.length <= 10) {
                for (String e : emails) {
                    if (!StringUtils.isEmail(e)) {
                        ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyeremail"),
                                ResManager.loadKDString("'交付邮箱'格式错误", "OriginalBillImportPlugin_194", "imc-sim-formplugin"), errMap);
                        break;
                    }
                }
            } else {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyeremail"),
                        ResManager.loadKDString("'交付邮箱'不能超过10个", "OriginalBillImportPlugin_193", "imc-sim-formplugin"), errMap);
            }
        }
    }

    private boolean checkAllEleSpecialType(Map<String, String> errMap, Map<String, Object> originalBill,
                                           DynamicObject billObject, Map<String, FileField> extraFieldMap,
                                           Map<String, FileField> fieldMap, List<Map<String, Object>> itemList) {

        boolean checkFlag = true;
        String invoiceType = (String) originalBill.get("invoicetype");
        String specialType = (String) originalBill.get("specialtype");
        // 是否电子纸票
        Object isElePaper = originalBill.get("iselepaper");
        // All-electronic and electronic-paper bills with a special type need a special-business
        // row and pass through type-specific checks; any other bill with such a type is rejected.
        if (InvoiceUtils.isAllEInvoice(invoiceType)
                || AllEleAuthHelper.isElePaper(isElePaper)) {
            if (InvoiceSpecialType.allEleSpecialType(specialType)) {
                Row row = (Row) originalBill.get("extra_row");
                if (row == null) {
                    ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("billno"), ResManager.loadKDString("表“2-特定业务信息”没有对应的开票申请编号","OriginalBillImportPlugin_268","imc-sim-formplugin"), errMap);
                    checkFlag = false;
                    return checkFlag;
                }
                Object flag = originalBill.get("flag");
                // A parser flag cleared by fillInAndCheckSpecialTypeData fails the bill here
                // without a new message.
                if (!(Boolean) flag) {
                    checkFlag = false;
                }
                String simpleAddress = (String) originalBill.get("simpleaddress");
                if (StringUtils.isNotBlank(simpleAddress)) {
                    // The short address must match an admin division by exact name; its id is then
                    // stored, and a failed lookup leaves "error" in the map so later checks do not
                    // report it as empty.
                    DynamicObject adminDivision = BusinessDataServiceHelper.loadSingleFromCache("bdm_admindivision",
                            new QFilter("name", "=", simpleAddress).toArray());
                    if (adminDivision == null) {
                        ExcelHelper.setErrorMessage(row, extraFieldMap.get("simpleaddress_" + specialType),
                                String.format(ResManager.loadKDString("%s不正确", "OriginalBillImportPlugin_196", "imc-sim-formplugin"),
                                        "E03".equals(specialType) ? ResManager.loadKDString("建筑服务发生地", "OriginalBillImportPlugin_197", "imc-sim-formplugin") : ResManager.loadKDString("不动产地址", "OriginalBillImportPlugin_198", "imc-sim-formplugin")), errMap);
                        originalBill.put("simpleaddress", "error");
                        checkFlag = false;
                    }else {
                        billObject.set("simpleaddress",adminDivision.getPkValue());
                    }
                }
                switch (specialType) {
                    case "E03":
                        if (!checkAllEleBuildType(specialType, row, originalBill, extraFieldMap, errMap))
                            checkFlag = false;
                        break;
                    case "E06":
                        if (!checkAllEleEstateSaleType(billObject, specialType, originalBill, extraFieldMap, errMap, fieldMap))
                            checkFlag = false;
                        break;
                    case "E05":
                        if (!checkAllEleEstateSaleType(billObject, specialType, originalBill, extraFieldMap, errMap, fieldMap))
                            checkFlag = false;
                        break;
                    case "E04":
                        if (!checkAllEleFreight(row, originalBill, extraFieldMap, errMap,fieldMap))
                            checkFlag = false;
                        break;
                    case "E01": // 石油石化
                        if (!checkAllEleOil(originalBill, fieldMap, errMap)) {
                            checkFlag = false;
                        }
                        break;
                    case "E18": // 烟草
                        if (!checkAllEleTobacco(originalBill, fieldMap, errMap, itemList)) {
                            checkFlag = false;
                        }
                        break;
                    case "E12": // 农产品销售
                        if (!checkFarmProduceSale(originalBill, fieldMap, errMap, itemList)) {
                            checkFlag = false;
                        }
                        break;
                    case "E09":
                        // Travel rows that are entirely blank are accepted as no traveler data
                        // instead of being checked field by field.
                        boolean flag1 = checkTravelerIsAllNull(originalBill);
                        if(flag1){
                            checkFlag = true ;
                            break;
                        }else{
                            if (!checkAllEleTraveler(row, originalBill, billObject, extraFieldMap, errMap,fieldMap)){
                                checkFlag = false;
                            }
                        }
                        break;

                    case "E07":
                        if (!checkAllEleVesselVehiche(row, originalBill, billObject, extraFieldMap, errMap,fieldMap)) {
                            checkFlag = false;
                        }
                        // The period text is written only after the vehicle-vessel rows passed.
                        if(checkFlag){
                            setVesselVehicheShipPeriodDateMethod(originalBill, billObject);
                        }
                        break;
                    default:
                        break;
                }

                // For one-row special types the rows of type 2 in the built items are counted,
                // which includes rows of type 3, since saveOriginBillItem stored them as 2.
                if (InvoiceSpecialType.allEleSpecialOneRow(specialType)) {
                    // 只允许一行商品行
                    long itemLineNum = billObject
                            .getDynamicObjectCollection("sim_original_bill_item")
                            .stream().filter(item -> "2".equals(item.getString("rowtype"))).count();
                    if (itemLineNum > 1) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("specialtype"),
                                String.format(ResManager.loadKDString("%s只允许有一行商品行", "OriginalBillImportPlugin_199", "imc-sim-formplugin")
                                        , InvoiceSpecialType.InvoiceSpecialTypeEnum.getDescriptionByCode(specialType)), errMap);
                    }
                }

            }
        } else {
            // 纸票 校验不允许开特定业务
            if (InvoiceSpecialType.allEleSpecialType(specialType)) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("specialtype"),
                        String.format(ResManager.loadKDString("当前发票种类为【%1$s】,不支持数电的特殊票种【%2$s】", "OriginalBillImportPlugin_260", "imc-sim-formplugin"),
                                InvoiceType.getDescription(invoiceType),
                                InvoiceSpecialType.InvoiceSpecialTypeEnum.getDescriptionByCode(specialType)), errMap);
                checkFlag = false;
            }
        }
        return checkFlag;
    }

	private void setVesselVehicheShipPeriodDateMethod(Map<String, Object> originalBill, DynamicObject billObject) {
		// Each built vehicle-vessel entry is paired by index with the map that produced it, and
		// its period becomes start and end joined by a space, in the form yyyy-MM yyyy-MM.
		List<Map<String, Object>> vesselVehicheShipList = (List)originalBill.get("vehichevesselships");
		DynamicObjectCollection dynamicObjectCollection = billObject.getDynamicObjectCollection("vehichevesselships");
		for(int i= 0;i<dynamicObjectCollection.size();i++){
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            Map<String,Object> vesselShipMap = vesselVehicheShipList.get(i);
            String periodDate = vesselShipMap.get("periodstartdate")+" "+vesselShipMap.get("periodenddate");
            dynamicObject.set("perioddate",periodDate);
        }
	}
	
	/**
	 * 校验代收车船税明细
	 */
	private boolean checkAllEleVesselVehiche(Row row, Map<String, Object> originalBillMap,
											 DynamicObject originalBillObject, Map<String, FileField> extraFieldMap,
											 Map<String, String> errMap, Map<String, FileField> fieldMap) {
		// Messages go to the special-business row of the bill.
		boolean checkFlag = true;

		List<Map<String, Object>> vesselVehicheShipList = (List) originalBillMap.get("vehichevesselships");
		if (CollectionUtils.isEmpty(vesselVehicheShipList)) {
			checkFlag = false;
			String errorMsg = ResManager.loadKDString("特殊票种类型为：代收车船税时，明细分录数据不能为空!", "BillValidaterHelper_134", "imc-sim-service");
			ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
		} else {

			// 只允许数电普票
			String invoiceType = originalBillObject.getString("invoicetype");
			// Only the all-electronic normal invoice type may carry collected vehicle and vessel
			// tax, in a single entry, and every goods row of type 2 must use the unit 辆.
			if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
				checkFlag = false;
				String errorMsg = ResManager.loadKDString("代收车船税特殊票种只允许开具数电票（普通发票）", "BillValidaterHelper_131",
						"imc-sim-service");
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
			}

			/**
			 * 大于1条
			 */
			int count = vesselVehicheShipList.size();
			if (count > 1) {
				checkFlag = false;
					String errorMsg = ResManager.loadKDString("代收车船税分录数据只限一行", "BillValidaterHelper_130",
							"imc-sim-service");
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
			}

			// 商品明细行单位必须为辆
			DynamicObjectCollection dynamicObjectCollection = originalBillObject.getDynamicObjectCollection("sim_original_bill_item");
			for (DynamicObject itemObject : dynamicObjectCollection) {
				String unit = itemObject.getString("unit");
				String rowtype = itemObject.getString("rowtype");
				if ("2".equals(rowtype) && !"辆".equals(unit)) {
					checkFlag = false;
					String errorMsg = ResManager.loadKDString("导入的商品明细，单位栏必须为:辆", "BillValidaterHelper_133",
							"imc-sim-service");
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
				}
			}
		}
		
		int seq = 1;
		for (Map<String, Object> vesselShipMap : vesselVehicheShipList) {
			// 保险单号
			if (checkMapValueNull(vesselShipMap, "policyno")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("policyno"),
						ResManager.loadKDString("保险单号不能为空", "OriginalBillImportPlugin_288", "imc-sim-formplugin"), errMap);
			} else {
				String policyNoLenError = String.format(ResManager.loadKDString("代收车船税明细第%s行，保险单号不能超过40个字符",
						"OriginalBillImportPlugin_289", "imc-sim-formplugin"), seq);
				String policyNo = vesselShipMap.get("policyno").toString();
				if (policyNo.length() > 40) {
					checkFlag = false;
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("policyno"), policyNoLenError, errMap);
				}
			}

			// 税款所属期起
			if (checkMapValueNull(vesselShipMap, "periodstartdate")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("periodstartdate"),
						ResManager.loadKDString("税款所属期起不能为空", "OriginalBillImportPlugin_304", "imc-sim-formplugin"),
						errMap);
			} else {
				String periodStartDate = vesselShipMap.get("periodstartdate").toString();
				boolean flag = InvoiceCheckService.isValidDateFormat(periodStartDate);
				if (!flag) {
					checkFlag = false;
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("periodstartdate"),
							ResManager.loadKDString("税款所属期起，格式不正确，必须是：yyyy-MM",
									"OriginalBillImportPlugin_306", "imc-sim-formplugin"),
							errMap);
				}
			}

			// 税款所属期止
			if (checkMapValueNull(vesselShipMap, "periodenddate")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("periodenddate"),
						ResManager.loadKDString("税款所属期止不能为空", "OriginalBillImportPlugin_305", "imc-sim-formplugin"),
						errMap);
			} else {
				String periodEndDate = vesselShipMap.get("periodenddate").toString();
				boolean flag = InvoiceCheckService.isValidDateFormat(periodEndDate);
				if (!flag) {
					checkFlag = false;
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("periodenddate"),
							ResManager.loadKDString("税款所属期止，格式不正确，必须是：yyyy-MM",
									"OriginalBillImportPlugin_307", "imc-sim-formplugin"),
							errMap);
				}
			}

			// 税款所属期
			String periodDate = vesselShipMap.get("periodstartdate") + " " + vesselShipMap.get("periodenddate");
			if (StringUtils.isBlank(periodDate)) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("perioddate"),
						ResManager.loadKDString("税款所属期不能为空", "OriginalBillImportPlugin_290", "imc-sim-formplugin"),
						errMap);
			} else {

				String periodDateLenError = String.format(
						ResManager.loadKDString("代收车船税明细第%s行，税款所属期格式不正确，必须是：yyyy-MM+空格+yyyy-MM",
								"OriginalBillImportPlugin_291", "imc-sim-formplugin"),
						seq);

				try {
					// checkFormat and checkComparedDate signal failure with MsgException, which is
					// caught here so the remaining fields are still checked.
					InvoiceCheckService.checkFormat(periodDate, periodDateLenError);
				} catch (MsgException msgException) {
					checkFlag = false;
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("perioddate"), periodDateLenError, errMap);
				}
				
				String periodDateComparedError = String.format(
                        ResManager.loadKDString("代收车船税明细第%s行，税款所属期结束日期不能够早于开始日期", "OriginalBillImportPlugin_302", "imc-sim-formplugin"),
                        seq);
                try {
                    InvoiceCheckService.checkComparedDate(periodDate, periodDateComparedError);
                } catch (MsgException msgException) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("perioddate"), periodDateComparedError, errMap);
                }
			}

			// 车牌号/船舶登记号码
			if (checkMapValueNull(vesselShipMap, "shipsno")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("shipsno"),
						ResManager.loadKDString("车牌号、船舶登记号不能为空", "OriginalBillImportPlugin_292", "imc-sim-formplugin"),
						errMap);
			} else {
				String shipsNoLenError = String.format(
						ResManager.loadKDString("代收车船税明细第%s行，车牌号/船舶登记号不能超过40个字符",
								"OriginalBillImportPlugin_293", "imc-sim-formplugin"),
						seq);
				String shipsNo = vesselShipMap.get("shipsno").toString();
				if (shipsNo.length() > 40) {
					checkFlag = false;
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("shipsno"), shipsNoLenError, errMap);
				}

			}

			// 车辆识别代码/车架号码
			if (checkMapValueNull(vesselShipMap, "vehiclecode")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclecode"),
						ResManager.loadKDString("车辆识别代码、车架号码不能为空", "OriginalBillImportPlugin_294", "imc-sim-formplugin"),
						errMap);
			} else {
				String vehicelCodeLenError = String.format(
						ResManager.loadKDString("代收车船税明细第%s行，车辆识别代码/车架号码不能超过17个字符",
								"OriginalBillImportPlugin_295", "imc-sim-formplugin"),
						seq);
				String vehicelCode = vesselShipMap.get("vehiclecode").toString();
				if (vehicelCode.length() > 17) {
					checkFlag = false;
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclecode"), vehicelCodeLenError, errMap);
				}
			}

			// 代收车船税金额
			if (checkMapValueNull(vesselShipMap, "vehiclevesselamount")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclevesselamount"),
						ResManager.loadKDString("代收车船税金额不能为空", "OriginalBillImportPlugin_296", "imc-sim-formplugin"),
						errMap);
			} else {
				// 校验是不是数字
				String vehiclevesselamount = vesselShipMap.get("vehiclevesselamount").toString();
				
				String amountError = String.format(
						ResManager.loadKDString("代收车船税明细第%s行，代收车船税金额必须是数字",
								"InvoiceAllESpecialCheckService_115", "imc-sim-common"),
						seq);
				try {
					// checkAmountRule and checkAmountLength also signal failure by MsgException,
					// caught per field.
					checkAmountRule(vehiclevesselamount, amountError);
				} catch (MsgException msgException) {
					checkFlag = false;
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclevesselamount"), amountError, errMap);
				}
				
				String vehicleVesselAmountLenError = String.format(
						ResManager.loadKDString("代收车船税明细第%s行，代收车船税金额整数位不能够超过13位",
								"OriginalBillImportPlugin_297", "imc-sim-formplugin"),
						seq);
				
				try {
					checkAmountLength(new BigDecimal(vehiclevesselamount), vehicleVesselAmountLenError, 13);
				} catch (MsgException e) {
					checkFlag = false;
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclevesselamount"), vehicleVesselAmountLenError,
							errMap);
				}
				
			}

			// 滞纳金金额
			if (checkMapValueNull(vesselShipMap, "vehiclelateamount")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclelateamount"),
						ResManager.loadKDString("滞纳金金额不能为空", "OriginalBillImportPlugin_298", "imc-sim-formplugin"),
						errMap);
			} else {
				// 校验是不是数字
				String vehicleLateAmount = vesselShipMap.get("vehiclelateamount").toString();
				
				String amountError = String.format(
						ResManager.loadKDString("代收车船税明细第%s行，滞纳金金额必须是数字",
								"InvoiceAllESpecialCheckService_116", "imc-sim-common"),
						seq);
				try {
					checkAmountRule(vehicleLateAmount, amountError);
				} catch (MsgException msgException) {
					checkFlag = false;
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclelateamount"), amountError, errMap);
				}

				String vehicleLateAmountLenError = String.format(
						ResManager.loadKDString("代收车船税明细第%s行，滞纳金金额整数位不能够超过13位",
								"OriginalBillImportPlugin_299", "imc-sim-formplugin"),
						seq);
				
				try {
					checkAmountLength(new BigDecimal(vehicleLateAmount), vehicleLateAmountLenError, 13);
				} catch (MsgException e) {
					checkFlag = false;
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclelateamount"), vehicleLateAmountLenError,
							errMap);
				}
				
			}

			// 合计金额
			if (checkMapValueNull(vesselShipMap, "vehicletotalamount")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehicletotalamount"),
						ResManager.loadKDString("总金额不能为空", "OriginalBillImportPlugin_300", "imc-sim-formplugin"),
						errMap);
			} else {
				// 校验是不是数字
				String toalAmount = vesselShipMap.get("vehicletotalamount").toString();
				
				String amountError = String.format(
						ResManager.loadKDString("代收车船税明细第%s行，合计金额必须是数字",
								"InvoiceAllESpecialCheckService_117", "imc-sim-common"),
						seq);
				try {
					checkAmountRule(toalAmount, amountError);
				} catch (MsgException msgException) {
					checkFlag = false;
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehicletotalamount"), amountError, errMap);
				}
				
				String totalAmountLenError = String.format(
						ResManager.loadKDString("代收车船税明细第%s行，合计金额数位不能够超过13位",
								"OriginalBillImportPlugin_301", "imc-sim-formplugin"),
						seq);
				
				try {
					checkAmountLength(new BigDecimal(toalAmount), totalAmountLenError, 13);
				} catch (MsgException e) {
					checkFlag = false;
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehicletotalamount"), totalAmountLenError,
							errMap);
				}
				 
			}
		}

		return checkFlag;
	}

	private boolean checkTravelerIsAllNull(Map<String, Object> originalBillMap) {

		List<Map<String, Object>> travelerList = (List<Map<String, Object>>) originalBillMap
				.get("travelers");
		// Returns true only when the list is non-empty and every row has all eight traveler fields
		// blank; one filled field in any row makes it false, and an empty or absent list is false.
		if (CollectionUtils.isNotEmpty(travelerList)) {
			// 旅客明细空白的条数
			int num = 0;
			for (Map<String, Object> travelerMap : travelerList) {
				Object traveler = travelerMap.get("traveler");
				Object cardType = travelerMap.get("travelercardtype");
				Object cardNo = travelerMap.get("travelercardno");
				Object travelDate = travelerMap.get("traveldate");
				Object startPlace = travelerMap.get("travelerstartplace");
				Object endPlace = travelerMap.get("travelerendplace");
				Object transportType = travelerMap.get("travelertransporttype");
				Object seatClass = travelerMap.get("travelerseatclass");

				// 校验是否都是空
				Object[] objects = {traveler, cardType, cardNo, travelDate, startPlace, endPlace, transportType,
						seatClass};
				int count = 0;
				for (Object object : objects) {
					if (StringUtils.isBlank(object)) {
						count++;
					}
				}
				if (objects.length == count) {
					num++;
				}
			}
			return travelerList.size() == num && num > 0;
		}
		return false;
	}

	private boolean checkAllEleTraveler(Row row, Map<String, Object> originalBillMap,
			DynamicObject billObject, Map<String, FileField> extraFieldMap, Map<String, String> errMap,
			Map<String, FileField> fieldMap) {
		// 全电旅客运输服务必录的字段校验
		boolean checkFlag = true;
		// Collects every field error before returning; on success the travelers on the built bill
		// are converted from descriptions to codes.
		List<Map<String, Object>> travelerList = (List<Map<String, Object>>) originalBillMap
				.get("travelers");
		if (CollectionUtils.isEmpty(travelerList)) {
			checkFlag = false;
		} else {
			// 旅客运输只能对应一行商品明细，如果对应了多行商品明细，
			// 提示：旅客运输只支持一行商品明细。
			DynamicObjectCollection itemObjectCollection = billObject
					.getDynamicObjectCollection("sim_original_bill_item");
			// Travel service bills may have only one goods row, as counted by
			// BillValidaterHelper.countItemNumMethod.
			int count = BillValidaterHelper.countItemNumMethod(itemObjectCollection, null);
			if (count > 1) {
				checkFlag = false;
				String errorMsg = ResManager.loadKDString("旅客运输只支持一行商品明细", "BillValidaterHelper_129",
						"imc-sim-service", new Object[0]);
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
			}
		}
		for (Map<String, Object> travelerMap : travelerList) {
			if (this.checkMapValueNull(travelerMap, "traveler")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("traveler"),
						ResManager.loadKDString("出行人不能为空", "OriginalBillImportPlugin_269",
								"imc-sim-formplugin", new Object[0]),
						errMap);
			}
			if (this.checkMapValueNull(travelerMap, "travelercardtype")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelercardtype"),
						ResManager.loadKDString("出行人证件类型不能为空", "OriginalBillImportPlugin_270",
								"imc-sim-formplugin", new Object[0]),
						errMap);
			}
			if (this.checkMapValueNull(travelerMap, "travelercardno")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelercardno"),
						ResManager.loadKDString("出行人证件号码不能为空", "OriginalBillImportPlugin_271",
								"imc-sim-formplugin", new Object[0]),
						errMap);
			}
			if (this.checkMapValueNull(travelerMap, "traveldate")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("traveldate"),
						ResManager.loadKDString("出行日期不能为空", "OriginalBillImportPlugin_272",
								"imc-sim-formplugin", new Object[0]),
						errMap);
			}
			if (this.checkMapValueNull(travelerMap, "travelerstartplace")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelerstartplace"),
						ResManager.loadKDString("出发地不能为空", "OriginalBillImportPlugin_273",
								"imc-sim-formplugin", new Object[0]),
						errMap);
			}
			if (this.checkMapValueNull(travelerMap, "travelerendplace")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelerendplace"),
						ResManager.loadKDString("到达地不能为空", "OriginalBillImportPlugin_211",
								"imc-sim-formplugin", new Object[0]),
						errMap);
			}
			if (this.checkMapValueNull(travelerMap, "travelertransporttype")) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelertransporttype"),
						ResManager.loadKDString("交通工具类型不能为空", "OriginalBillImportPlugin_274",
								"imc-sim-formplugin", new Object[0]),
						errMap);
			} else {
				String transportType = (String) travelerMap.get("travelertransporttype");
				// The transport type must be one of the enum descriptions; for flight, train and
				// ship the seat class is required and must belong to that transport type.
				List<String> list = TransportTypeEnum.getTransportDescList();
				if (!list.contains(transportType)) {
					checkFlag = false;
					ExcelHelper
							.setErrorMessage(row, extraFieldMap.get("travelertransporttype"),
									ResManager.loadKDString(
											"交通工具类型应该是飞机、火车、长途汽车、公共交通、出租车、汽车、船舶、其他中的一种",
											"OriginalBillImportPlugin_275", "imc-sim-formplugin",
											new Object[0]),
									errMap);
				}

				if (TransportTypeEnum.FLIGHT.getDesc().equals(transportType)
						|| TransportTypeEnum.TRAIN.getDesc().equals(transportType)
						|| TransportTypeEnum.SHIP.getDesc().equals(transportType)) {
					if (this.checkMapValueNull(travelerMap, "travelerseatclass")) {
						checkFlag = false;
						ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelerseatclass"),
								ResManager.loadKDString("等级不能为空", "OriginalBillImportPlugin_276",
										"imc-sim-formplugin", new Object[0]),
								errMap);
					} else {
						String seatClass = (String) travelerMap.get("travelerseatclass");
						List<String> seatClassList = SeatClassTypeEnum.getSeatClassNameByDesc(transportType);
						if (!seatClassList.contains(seatClass)) {
							checkFlag = false;
							ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelerseatclass"),
									ResManager.loadKDString("交通工具类与座位等级两者不匹配",
											"OriginalBillImportPlugin_277", "imc-sim-formplugin",
											new Object[0]),
									errMap);
						}
					}
				}
			}
		}
		if (checkFlag) {
			// 格式化“旅客运输服务”数据，卡片类型和交通工具类型分别用编码值存储
			dealFormatTravelerDataMethod(billObject);
		}
		return checkFlag;
	}

	private void dealFormatTravelerDataMethod(DynamicObject billObject) {

		DynamicObjectCollection travelerCollection = billObject
				.getDynamicObjectCollection("travelers");
		// Card type and transport type are stored as codes on the built bill, not as the
		// descriptions typed in the sheet.
		for (DynamicObject travelerObject : travelerCollection) {
			String travelerCardType = travelerObject.getString("travelercardtype");
			travelerObject.set("travelercardtype", TravelerCardTypeEnum.getCodeByDesc(travelerCardType));

			String transportType = travelerObject.getString("travelertransporttype");
			travelerObject.set("travelertransporttype", TransportTypeEnum.getCodeByDesc(transportType));
		}
	}

	private boolean checkFarmProduceSale(Map<String, Object> originalBill, Map<String, FileField> fieldMap,
			Map<String, String> errMap, List<Map<String, Object>> itemList) {
		String invoiceType = (String) originalBill.get("invoicetype");
		boolean isSuccess = true;
		// Farm produce sale bills must be all-electronic normal invoices, and every row, discount
		// rows included, must take the policy with content 免税 at rate 0.
		if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
			isSuccess = false;
			Row invoiceRow = (Row) originalBill.get("row");
			ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("invoicetype"),
					ResManager.loadKDString("该发票类型不支持自产农产品收购发票", "OriginalBillImportPlugin_309",
							"imc-sim-formplugin", new Object[0]),
					errMap);
		}
		if (itemList != null && !itemList.isEmpty()) {
			for (Map<String, Object> originalItemMap : itemList) {
				Row row = (Row) originalItemMap.get("row");
				BigDecimal taxRateDecimalValue = BigDecimal.TEN;
				try {
					taxRateDecimalValue = new BigDecimal((String) originalItemMap.get("taxrate"));
				} catch (Exception e) {
					// 税率无法解析时保留非零默认值，由下方税率校验报错
				}
				String policyLogo = (String) originalItemMap.get("policylogo");
				String policyContant = (String) originalItemMap.get("policycontants");
				if (!"1".equals(policyLogo)) {
					ExcelHelper.setErrorMessage(row, fieldMap.get("policylogo"),
							ResManager.loadKDString("优惠政策标识必须为：享受", "OriginalBillImportPlugin_310",
									"imc-sim-formplugin", new Object[0]),
							errMap);
					isSuccess = false;
				}

				if (!"免税".equals(policyContant)) {
					ExcelHelper.setErrorMessage(row, fieldMap.get("policycontants"),
							ResManager.loadKDString("自产农产品销售发票优惠政策内容必须为免税",
									"OriginalBillImportPlugin_311", "imc-sim-formplugin", new Object[0]),
							errMap);
					isSuccess = false;
				}
				if (taxRateDecimalValue.compareTo(BigDecimal.ZERO) != 0) {
					ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"),
							ResManager.loadKDString("自产农产品销售发票税率必须为0",
									"OriginalBillImportPlugin_312", "imc-sim-formplugin", new Object[0]),
							errMap);
					isSuccess = false;
				}
			}
		}
		return isSuccess;

	}

	private boolean checkAllEleTobacco(Map<String, Object> originalBill, Map<String, FileField> fieldMap,
			Map<String, String> errMap, List<Map<String, Object>> itemList) {
		boolean checkTobacco = true;
		if (itemList != null && !itemList.isEmpty()) {
			// Only rows whose invoice type is not all-electronic are checked, and their non-blank
			// goods codes must be tobacco codes; a blank code passes.
			for (Map<String, Object> originalItemMap : itemList) {
				String goodsCode = (String) originalItemMap.get("goodscode");
				Row row = (Row) originalItemMap.get("row");
				if (!InvoiceUtils.isAllEInvoice(originalItemMap.get("invoicetype").toString())) {
					if (StringUtils.isNotEmpty(goodsCode) && !TaxUtils.isTobaccoGoods(goodsCode)) {
						checkTobacco = false;
						ExcelHelper.setErrorMessage(row, fieldMap.get("goodscode"),
								ResManager.loadKDString("卷烟发票不能选择非卷烟税收分类编码",
										"OriginalBillImportPlugin_202", "imc-sim-formplugin", new Object[0]),
								errMap);
					}
				}
			}
		}
		return checkTobacco;
	}

	private boolean checkAllEleOil(Map<String, Object> originalBill, Map<String, FileField> fieldMap,
			Map<String, String> errMap) {
		// Only the bill's first row is checked; when it is a discount row nothing is checked. Its
		// unit must be one of the oil units and its quantity non-blank and non-zero.
		boolean checkOil = true;
		String xmdw = (String) originalBill.get("unit");
		String rowtype = (String) originalBill.get("rowtype");
		if (!"1".equals(rowtype)) {
			if (StringUtils.isEmpty(xmdw) || !Arrays.asList(GoodsInfoConstant.getOilUnit()).contains(xmdw)) {
				ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("unit"),
						ResManager.loadKDString("请按要求填写单位。成品油只能使用“吨”或“升”为单位！",
								"OriginalBillImportPlugin_206", "imc-sim-formplugin", new Object[0]),
						errMap);
				checkOil = false;
			}
			String xmsl = (String) originalBill.get("num");
			if (StringUtils.isEmpty(xmsl) || 0 == BigDecimal.valueOf(0L).compareTo(new BigDecimal(xmsl))) {
				ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("num"),
						ResManager.loadKDString("请按要求填写数量。成品油明细的数量不能为空或者0",
								"OriginalBillImportPlugin_207", "imc-sim-formplugin", new Object[0]),
						errMap);
				checkOil = false;
			}
		}
		return checkOil;
	}

	private boolean checkAllEleFreight(Row row, Map<String, Object> originalBill,
			Map<String, FileField> extraFieldMap, Map<String, String> errMap, Map<String, FileField> fieldMap) {
		// 全电货物运输服务必录的字段校验
		boolean checkFreight = true;
		// The freight list must be present, and every freight row needs start and end place, a
		// transport type from the allowed set, a plate and a goods name.
		List<Map<String, Object>> freights = (List<Map<String, Object>>) originalBill
				.get("freights");

		if (CollectionUtils.isEmpty(freights)) {
			ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("specialtype"),
					ResManager.loadKDString("特定业务类型为货物运输（数电票）-特定业务信息页-货物运输服务必填",
							"OriginalBillImportPlugin_208", "imc-sim-formplugin", new Object[0]),
					errMap);
			checkFreight = false;
		}

		for (Map<String, Object> freightItem : freights) {
			if (this.checkMapValueNull(freightItem, "startplace")) {
				checkFreight = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("startplace"),
						ResManager.loadKDString("起运地不能为空", "OriginalBillImportPlugin_209",
								"imc-sim-formplugin", new Object[0]),
						errMap);
			}
			if (this.checkMapValueNull(freightItem, "endplace")) {
				checkFreight = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("endplace"),
						ResManager.loadKDString("到达地不能为空", "OriginalBillImportPlugin_211",
								"imc-sim-formplugin", new Object[0]),
						errMap);
			}
			if (this.checkMapValueNull(freightItem, "transporttype")) {
				checkFreight = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("transporttype"),
						ResManager.loadKDString("运输工具种类不能为空", "OriginalBillImportPlugin_213",
								"imc-sim-formplugin", new Object[0]),
						errMap);
			} else {

				if (!InvoiceAllESpecialCheckService.transportTypeSet.contains(freightItem.get("transporttype"))) {
					checkFreight = false;
					ExcelHelper.setErrorMessage(row, extraFieldMap.get("transporttype"),
							ResManager.loadKDString(
									"运输工具种类应该是铁路运输、公路运输、水路运输、航空运输、管道运输、其它运输工具中的一种",
									"OriginalBillImportPlugin_214", "imc-sim-formplugin", new Object[0]),
							errMap);
				}

			}
			if (this.checkMapValueNull(freightItem, "licenseplate")) {
				checkFreight = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("licenseplate"),
						ResManager.loadKDString("运输工具牌号不能为空", "OriginalBillImportPlugin_215",
								"imc-sim-formplugin", new Object[0]),
						errMap);
			}
			if (this.checkMapValueNull(freightItem, "transportgoods")) {
				checkFreight = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("transportgoods"),
						ResManager.loadKDString("运输货物名称不能为空", "OriginalBillImportPlugin_217",
								"imc-sim-formplugin", new Object[0]),
						errMap);
			}
		}
		return checkFreight;
	}

	private boolean checkAllEleEstateSaleType(DynamicObject billObject,String specialType, Map<String, Object> originalBill,
			Map<String, FileField> extraFieldMap, Map<String, String> errMap, Map<String, FileField> fieldMap) {
		// Messages about the whole list go to the bill's first row, while row-level ones go to the
		// special-business row recorded in each entry.
		boolean checkEstate = true;
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> estatesales = (List<Map<String, Object>>) originalBill.get("estatesales");
        String specialTypeStr = InvoiceSpecialType.InvoiceSpecialTypeEnum.getDescriptionByCode(specialType);
		if(CollectionUtils.isEmpty(estatesales)) {
			checkEstate = false;
            ExcelHelper.setErrorMessage((Row) originalBill.get("row"),fieldMap.get("specialtype"),
             ResManager.loadKDString("特定业务类型为%1$s（数电票）-特定业务信息页-%1$s必填", "OriginalBillImportPlugin_282", "imc-sim-formplugin", specialTypeStr),errMap);
		}
		// The number of estate entries must equal the number of built goods rows of type 2: two
		// goods rows with one estate entry are reported.
		long itemSize = billObject.getDynamicObjectCollection("sim_original_bill_item").stream()
				.filter(item -> "2".equals(item.getString("rowtype"))).count();
		if(estatesales.size() != itemSize) {
			checkEstate = false;
            ExcelHelper.setErrorMessage((Row) originalBill.get("row"),fieldMap.get("specialtype"),
             ResManager.loadKDString("特定业务类型为%1$s（数电票）-特定业务信息页-%1$s明细与商品行明细行不一致", "OriginalBillImportPlugin_287", "imc-sim-formplugin", specialTypeStr),errMap);
		}
		if ("E05".equals(specialType)) {
			// When any row answered yes for co-buying, at least one co-buyer is required and each
			// needs name, card type and card number.
			String cobuyerflag = originalBill.get("cobuyerflag") + "";
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> cobuyers = (List<Map<String, Object>>) originalBill.get("cobuyers");
			if (("1".equals(cobuyerflag)) && CollectionUtils.isEmpty(cobuyers)) {
				checkEstate = false;
	            ExcelHelper.setErrorMessage((Row) originalBill.get("row"),fieldMap.get("specialtype"),
	             ResManager.loadKDString("特定业务类型为不动产销售（数电票）-特定业务信息页-多方共同购买标志为是时共同购买方信息必填", "OriginalBillImportPlugin_283", "imc-sim-formplugin"),errMap);
			}
			if (("1".equals(cobuyerflag)) && !CollectionUtils.isEmpty(cobuyers)) {
				for (int i = 0; i < cobuyers.size(); i++) {
					Map<String, Object> cobuyerMap = cobuyers.get(i);
					Row extraRow = (Row) cobuyerMap.get("extra_row");
					if (checkMapValueNull(cobuyerMap, "cobuyer")) {
						checkEstate = false;
			            ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("cobuyer"),
			                    ResManager.loadKDString("共同购买方不能为空", "OriginalBillImportPlugin_284", "imc-sim-formplugin"), errMap);
					}
					if (checkMapValueNull(cobuyerMap, "cobuyercardtype")) {
						checkEstate = false;
			            ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("cobuyercardtype"),
			                    ResManager.loadKDString("证件类型不能为空", "OriginalBillImportPlugin_285", "imc-sim-formplugin"), errMap);
					}
					if (checkMapValueNull(cobuyerMap, "cobuyercardno")) {
						checkEstate = false;
			            ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("cobuyercardno"),
			                    ResManager.loadKDString("证件号码不能为空", "OriginalBillImportPlugin_286", "imc-sim-formplugin"), errMap);
					}
				}
			}
		}
		// Every estate entry needs a province from the address split, a detail address with one of
		// the required keywords and at most 80 characters, a cross-city sign and a known area
		// unit.
		for (int i = 0; i < estatesales.size(); i++) {
			Map<String, Object> estatesaleMap = estatesales.get(i);
	        Row extraRow = (Row) estatesaleMap.get("extra_row");
	        if (checkMapValueNull(estatesaleMap, "saleprincename")) {
	        	checkEstate = false;
		        ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("simpleaddress_"+specialType),
		             ResManager.loadKDString("不动产地址不能为空", "OriginalBillImportPlugin_219", "imc-sim-formplugin"),errMap);
	        }
	        String detailAddress = (String) estatesaleMap.get("saledetailaddress");
	        if (checkMapValueNull(estatesaleMap, "saledetailaddress")) {
	        	checkEstate = false;
		        ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("detailaddress_"+specialType),
		             ResManager.loadKDString("不动产详细地址不能为空", "OriginalBillImportPlugin_220", "imc-sim-formplugin"),errMap);
	        } else if (!InvoiceAllESpecialCheckService.checkDetailAddress(detailAddress)) {
	        	checkEstate = false;
		        ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("detailaddress_"+specialType),
		             ResManager.loadKDString("不动产详细地址必须包含“街、路、村、乡、镇、道、巷、号”等关键词之一", "OriginalBillImportPlugin_227", "imc-sim-formplugin"),errMap);
	        }
	        if(Handle.isNotEmpty(detailAddress) && detailAddress.length() > 80) {
	        	checkEstate = false;
		        ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("simpleaddress_"+specialType),
			             ResManager.loadKDString("不动产详细地址长度限制为80字符", "OriginalBillImportPlugin_303", "imc-sim-formplugin"),errMap);
	        }
	        if (checkMapValueNull(estatesaleMap, "salecrosscitysign")) {
	        	checkEstate = false;
		         ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("crosscitysign_"+specialType),
		             ResManager.loadKDString("跨地市标志不能为空", "OriginalBillImportPlugin_230", "imc-sim-formplugin"),errMap);
	        }
	        if (checkMapValueNull(estatesaleMap, "saleunit")) {
	        	checkEstate = false;
		         ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("areaunit_"+specialType),
		             ResManager.loadKDString("面积单位不能为空", "OriginalBillImportPlugin_231", "imc-sim-formplugin"),errMap);
	        } else {
	        	String areaUnit = (String) estatesaleMap.get("saleunit");
	        	if (!InvoiceCheckService.areaUnitSet.contains(areaUnit)) {
		        	checkEstate = false;
		            ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("areaunit_"+specialType),
		                    ResManager.loadKDString("面积单位应该包含平方米、亩、㎡、平方千米、公顷、h㎡、k㎡关键词", "OriginalBillImportPlugin_232", "imc-sim-formplugin"), errMap);
	        	}
	        }

			// For sales, an approved price or turnover is checked only when it is numeric and then
			// may not be negative; a non-numeric value passes this check.
			if ("E05".equals(specialType)) {
				String approvedPrice = (String) estatesaleMap.get("assessmenttaxamount");
	        	if (StringUtils.isNotBlank(approvedPrice) && BigDecimalUtil.isNumber(approvedPrice)
	        			&& new BigDecimal(approvedPrice).compareTo(BigDecimal.ZERO) < 0) {
		        	checkEstate = false;
		            ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("approvedprice_"+specialType),
		                    ResManager.loadKDString("核定计税价格不能小于0", "OriginalBillImportPlugin_238", "imc-sim-formplugin"), errMap);
	        	}
				String actualTurnover = (String) estatesaleMap.get("actualtotalamount");
	        	if (StringUtils.isNotBlank(actualTurnover) && BigDecimalUtil.isNumber(actualTurnover)
	        			&& new BigDecimal(actualTurnover).compareTo(BigDecimal.ZERO) < 0) {
		        	checkEstate = false;
		            ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("actualturnover_"+specialType),
		                    ResManager.loadKDString("实际成交含税金额不能小于0", "OriginalBillImportPlugin_239", "imc-sim-formplugin"), errMap);
				}
			}
			// Leases need the certificate number and both lease dates.
			if ("E06".equals(specialType)) {
				//不动产权证书/不动产权证号
		        if (checkMapValueNull(estatesaleMap, "saleestateid")) {
		        	checkEstate = false;
			         ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("estateid_"+specialType),
			             ResManager.loadKDString("房屋产权证书/不动产权证号不能为空", "OriginalBillImportPlugin_233", "imc-sim-formplugin"),errMap);
		        }

				//租赁期起
		        if (checkMapValueNull(estatesaleMap, "leasestartdate")) {
		        	checkEstate = false;
			         ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("startleasedate_"+specialType),
			             ResManager.loadKDString("租赁期起不能为空", "OriginalBillImportPlugin_234", "imc-sim-formplugin"),errMap);
		        }
				//租赁期止
		        if (checkMapValueNull(estatesaleMap, "leaseenddate")) {
		        	checkEstate = false;
			         ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("endleasedate_"+specialType),
			             ResManager.loadKDString("租赁期止不能为空", "OriginalBillImportPlugin_235", "imc-sim-formplugin"),errMap);
		        }
			}
		}
		return checkEstate;
	}

    private boolean checkAllEleBuildType(String specialType, Row row, Map<String, Object> originalBill,
    		Map<String, FileField> extraFieldMap, Map<String, String> errMap) {
        boolean checkBuild = true;
        // The construction address is required; the "error" placeholder set by
        // checkAllEleSpecialType counts as present.
        if (checkMapValueNull(originalBill, "simpleaddress")) {
        	checkBuild = false;
	        ExcelHelper.setErrorMessage(row, extraFieldMap.get("simpleaddress_"+specialType),
	             ResManager.loadKDString("建筑服务发生地不能为空", "OriginalBillImportPlugin_240", "imc-sim-formplugin"),errMap);
        }
        String detailAddress = (String) originalBill.get("detailaddress");
        // The address and detail together may not exceed 120 characters: 30 and 95 give 125 and
        // are reported.
        if (checkBuild) {
        	String totalAddress = originalBill.get("simpleaddress") + (detailAddress == null ? "" : detailAddress);
			if (totalAddress.length() > 120) {
				checkBuild = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("simpleaddress_" + specialType),
						ResManager.loadKDString("建筑服务发生地+发生地详细地址长度限制为120字符",
								"OriginalBillImportPlugin_241", "imc-sim-formplugin"),
						errMap);
			}
		}
        if (checkMapValueNull(originalBill, "crosscitysign")) {
        	checkBuild = false;
	         ExcelHelper.setErrorMessage(row, extraFieldMap.get("crosscitysign_"+specialType),
	             ResManager.loadKDString("跨地市标志不能为空", "OriginalBillImportPlugin_230", "imc-sim-formplugin"),errMap);
        }
        if (checkMapValueNull(originalBill, "buildingname")) {
        	checkBuild = false;
	         ExcelHelper.setErrorMessage(row, extraFieldMap.get("buildingname_"+specialType),
	             ResManager.loadKDString("建筑服务名称不能为空", "OriginalBillImportPlugin_242", "imc-sim-formplugin"),errMap);
        }
        return checkBuild;
    }

    private boolean checkAllEleDeduction(Map<String, String> errMap, Map<String, Object> originalBill, DynamicObject bill, Map<String, FileField> extraFieldMap, Map<String, FileField> fieldMap) {
        //差额征税-差额开票的时候，差额明细必填
        String taxationStyle = (String) originalBill.get("taxationstyle");
        // Only the differential-invoicing style needs deduction rows; every other style passes
        // without checks.
        if (!TaxedTypeEnum.all_e_deduction.getValue().equals(taxationStyle)) {
            return true;
        }
        // 数据格式校验
        List<Map<String, Object>> deductionList = (List<Map<String, Object>>) originalBill.get("deductions");
        if (CollectionUtils.isEmpty(deductionList)) {
            ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("taxationstyle"), ResManager.loadKDString("征税方式为差额征税-差额开票，差额明细必填", "OriginalBillImportPlugin_244",
                    "imc-sim-formplugin", new Object[0]), errMap);
            return false;
        }
        boolean checkFlag = true;

        // Accumulates deductions per referenced invoice, so several rows against one invoice are
        // checked together against its amount.
        HashMap<String, JSONObject> deducInvoiceMap = new HashMap<>();

        for (Map<String, Object> deductionItem : deductionList) {
            Row row = (Row) deductionItem.get("row");
            if (!(Boolean) deductionItem.get("flag")) {
                checkFlag = false;
            }
            //发票是否已在系统中存在
            boolean flag = false;
            //凭证类型
            String evidenceType = (String) deductionItem.get("evidencetype");
            // The evidence type is the code set by fillInExtraData; an unknown text became blank
            // and is reported here.
            if (StringUtils.isBlank(evidenceType)) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("etaxinvoiceno"), ResManager.loadKDString("凭证类型不能为空", "OriginalBillImportPlugin_267", "imc-sim-formplugin", new Object[0]), errMap);
            } else {
                //校验，发票号码、代码是否存在
                // 查询数字发票
                switch (evidenceType) {
                    case "01":
                        // 数电票的校验
                        if (checkMapValueNull(deductionItem, "etaxinvoiceno")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("etaxinvoiceno"), ResManager.loadKDString("数电票号码不能为空", "OriginalBillImportPlugin_245", "imc-sim-formplugin", new Object[0]), errMap);
                            break;
                        }
                        // The code is empty because a digital invoice is looked up by number
                        // alone. The lookup is limited to the bill's org.
                        QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo("", (String) deductionItem.get("etaxinvoiceno")).and("orgid", "=", Long.parseLong(originalBill.get("orgid").toString()));
                        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "totalamount", "issuetime"), qFilter.toArray());
                        // A found invoice supplies the original amount and the issue date, and its
                        // total is offered as the evidence amount.
                        if (loadSingle != null) {
                            flag = true;
                            deductionItem.put("orievidenceamount", loadSingle.getBigDecimal("totalamount"));
                            deductionItem.put("invoicedate", DateUtils.format(loadSingle.getDate("issuetime")));
                            fillInMapValue(deductionItem, "evidenceamount", loadSingle.getBigDecimal("totalamount").stripTrailingZeros().toPlainString());
                        }
                        break;
                    case "02":
                    case "03":
                    case "04":
                        // 按发票代码、号码校验
                        String invoiceCode = (String) deductionItem.get("deductioninvoicecode");
                        String invoiceNo = (String) deductionItem.get("deductioninvoiceno");
                        if (StringUtils.isNotBlank(invoiceCode) && StringUtils.isNotBlank(invoiceNo)) {
                            qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).and("orgid", "=", Long.parseLong(originalBill.get("orgid").toString()));
                            loadSingle = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "totalamount", "issuetime"), qFilter.toArray());
                            if (loadSingle != null) {
                                flag = true;
                                deductionItem.put("orievidenceamount", loadSingle.getBigDecimal("totalamount"));
                                deductionItem.put("invoicedate", DateUtils.format(loadSingle.getDate("issuetime")));
                                fillInMapValue(deductionItem, "evidenceamount", loadSingle.getBigDecimal("totalamount").stripTrailingZeros().toPlainString());
                            }
                        }
                        break;
                    default:
                        break;
                }
                //凭证合计金额必填
                String evidenceAmountStr = (String) deductionItem.get("evidenceamount");
                BigDecimal evidenceAmount = BigDecimal.ZERO;
                // Evidence and deduction amounts must both be numeric, and the deduction may not
                // exceed a non-zero evidence amount: evidence 100 with deduction 120 is reported.
                if (StringUtils.isBlank(evidenceAmountStr) || !BigDecimalUtil.isNumber(evidenceAmountStr)) {
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("evidenceamount"), ResManager.loadKDString("凭证合计金额必填", "OriginalBillImportPlugin_246",
                            "imc-sim-formplugin", new Object[0]), errMap);
                    checkFlag = false;
                } else {
                    evidenceAmount = new BigDecimal(evidenceAmountStr);
                }
                //本次扣除金额必填
                String deductionAmountStr = (String) deductionItem.get("deductionamount");
                BigDecimal deductionAmount = BigDecimal.ZERO;
                if (StringUtils.isBlank(deductionAmountStr) || !BigDecimalUtil.isNumber(deductionAmountStr)) {
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductionamount"), ResManager.loadKDString("本次扣除金额必填", "OriginalBillImportPlugin_247",
                            "imc-sim-formplugin", new Object[0]), errMap);
                    checkFlag = false;
                } else {
                    deductionAmount = new BigDecimal(deductionAmountStr);
                }
                //本次扣除金额 不能大于凭证合计金额
                if (evidenceAmount.compareTo(BigDecimal.ZERO) != 0 && deductionAmount.compareTo(evidenceAmount) > 0) {
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductionamount"), ResManager.loadKDString("本次扣除金额不能大于凭证合计金额", "OriginalBillImportPlugin_248",
                            "imc-sim-formplugin", new Object[0]), errMap);
                    checkFlag = false;
                }


                // A valid type has two characters, starts with 0 and leaves one digit once zeros
                // are removed: "05" passes, "00" leaves "" and fails, "10" and "0a" fail.
                if (StringUtils.isNotBlank(evidenceType)) {
                    //校验凭证类型是否符合编码规则
                    if (evidenceType.length() != 2 || !evidenceType.startsWith("0")) {
                        ExcelHelper.setErrorMessage(row, extraFieldMap.get("evidencetype"), ResManager.loadKDString("凭证类型错误", "OriginalBillImportPlugin_249",
                                "imc-sim-formplugin", new Object[0]), errMap);
                        checkFlag = false;
                    } else {
                        String substring = evidenceType.replace("0", "");
                        if (substring.length() != 1 || !BigDecimalUtil.isNumber(substring)) {
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("evidencetype"), ResManager.loadKDString("凭证类型错误", "OriginalBillImportPlugin_249",
                                    "imc-sim-formplugin", new Object[0]), errMap);
                            checkFlag = false;
                        }
                    }
                }


                // Each type keeps only its own reference fields and blanks the others: type 01
                // keeps the digital number, 02 to 04 keep code and number, and 08 and 09 keep
                // neither but need a remark.
                switch (evidenceType) {
                    case "01":
                        if (checkMapValueNull(deductionItem, "invoicedate")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("invoicedate"), ResManager.loadKDString("开票日期不能为空", "OriginalBillImportPlugin_250",
                                    "imc-sim-formplugin", new Object[0]), errMap);
                        }
                        deductionItem.put("deductioninvoicecode", "");
                        deductionItem.put("deductioninvoiceno", "");
                        // Rows that point to the same invoice share one entry in deducInvoiceMap.
                        // When the invoice was found in the system, the accumulated deduction is compared to
                        // the original amount by absolute value, so negative amounts are compared
                        // by size.
                        JSONObject json = getJsonObject(deducInvoiceMap, deductionItem, (String) deductionItem.get("etaxinvoiceno"), flag);
                        // Rows against the same found invoice add up: deductions of 60 and 50
                        // against an invoice of 100 reach 110 and throw, which the per-bill
                        // handler in checkOriginalBill reports as the bill's error.
                        if (null != json && flag) {
                            BigDecimal orievidenceamount = json.getBigDecimal("orievidenceamount");
                            if (json.getBigDecimal("deductionamount").abs().compareTo(orievidenceamount.abs()) > 0) {
                                throw new MsgException(ResManager.loadKDString("发票代码%1$s、发票号码%2$s,扣除金额超过发票金额", "OriginalBillImportPlugin_261",
                                        "imc-sim-formplugin", new Object[0]));
                            }
                        }
                        break;
                    case "02":
                    case "03":
                    case "04":
                        if (checkMapValueNull(deductionItem, "deductioninvoicecode")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductioninvoicecode"), ResManager.loadKDString("发票代码不能为空", "OriginalBillImportPlugin_252",
                                    "imc-sim-formplugin", new Object[0]), errMap);
                        }
                        if (checkMapValueNull(deductionItem, "deductioninvoiceno")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductioninvoiceno"), ResManager.loadKDString("发票号码不能为空", "OriginalBillImportPlugin_253",
                                    "imc-sim-formplugin", new Object[0]), errMap);
                        }
                        if (checkMapValueNull(deductionItem, "invoicedate")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("invoicedate"), ResManager.loadKDString("开票日期不能为空", "OriginalBillImportPlugin_250",
                                    "imc-sim-formplugin", new Object[0]), errMap);
                        }
                        deductionItem.put("etaxinvoiceno", "");
                        json = getJsonObject(deducInvoiceMap, deductionItem, "" + deductionItem.get("deductioninvoicecode") + deductionItem.get("deductioninvoiceno"), flag);
                        if (null != json && flag) {
                            BigDecimal orievidenceamount = json.getBigDecimal("orievidenceamount");
                            if (json.getBigDecimal("deductionamount").abs().compareTo(orievidenceamount.abs()) > 0) {
                                throw new MsgException(ResManager.loadKDString("发票代码%1$s、发票号码%2$s,扣除金额超过发票金额", "OriginalBillImportPlugin_261",
                                        "imc-sim-formplugin", new Object[0]));
                            }
                        }

                        break;
                    case "08":
                    case "09":
                        deductionItem.put("deductioninvoicecode", "");
                        deductionItem.put("deductioninvoiceno", "");
                        deductionItem.put("etaxinvoiceno", "");
                        deductionItem.put("invoicedate", "");
                        if (checkMapValueNull(deductionItem, "deductionremark")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductionremark"), ResManager.loadKDString("备注不能为空", "OriginalBillImportPlugin_254",
                                    "imc-sim-formplugin", new Object[0]), errMap);
                        }
                        break;
                    default:
                        deductionItem.put("deductioninvoicecode", "");
                        deductionItem.put("deductioninvoiceno", "");
                        deductionItem.put("etaxinvoiceno", "");
                        deductionItem.put("invoicedate", "");
                        break;
                }
            }
        }


        // The deductions collection on the built bill is rebuilt from the rows only when every row
        // passed.
        if (checkFlag) {
            DynamicObjectCollection deductions = bill.getDynamicObjectCollection("deductions");
            deductions.clear();
            for (Map<String, Object> deduction : deductionList) {
                DynamicObject billItem = deductions.addNew();
                DynamicObjectUtil.map2DynamicObject(deduction, billItem);
            }
        }

        return checkFlag;
    }

    private JSONObject getJsonObject(HashMap<String, JSONObject> deduc_invoice_map, Map<String, Object> deductionItem, String key, boolean flag) {
        // Only invoices found in the system are tracked: the first row stores the original amount
        // and its deduction, later rows add theirs. For an invoice not found, the existing entry
        // or null is returned unchanged.
        JSONObject json = deduc_invoice_map.get(key);
        String deductionAmountStr = (String) deductionItem.get("deductionamount");
        BigDecimal deductionAmount = BigDecimal.ZERO;
        // A blank or non-numeric deduction counts as zero in the running total.
        if (StringUtils.isNotBlank(deductionAmountStr) && BigDecimalUtil.isNumber(deductionAmountStr)) {
            deductionAmount = new BigDecimal(deductionAmountStr);
        }
        if (null == json && flag) {
            json = new JSONObject();
            json.put("orievidenceamount", deductionItem.get("orievidenceamount"));// 原票金额
            json.put("deductionamount", deductionAmount);// 扣除总金额
            deduc_invoice_map.put(key, json);
        } else {
            if (null != json && flag) {
                // 已有该发票重复项，累加扣除金额
                json = deduc_invoice_map.get(key);
                json.put("deductionamount", json.getBigDecimal("deductionamount").add(deductionAmount));
            }
        }
        return json;
    }

    private boolean checkOrigianlBillCustPhoneAndEmail(Map<String, String> errMap, Map<String, Object> originalBill, Map<String, FileField> fieldMap,String checkPhone) {
        String invoiceType = (String) originalBill.get("invoicetype");
        //电子票时，  手机与邮箱至少填一个
        if (InvoiceUtils.isEtcInvoice(invoiceType) && (CheckPhoneEnum.DEFAULT.getCode().equals(checkPhone))) {
            String buyerphone = (String) originalBill.get("buyerphone");
            String buyeremail = (String) originalBill.get("buyeremail");
            if (StringUtils.isBlank(buyerphone) && StringUtils.isBlank(buyeremail)) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyerphone"), ResManager.loadKDString("开电子票时交付手机与交付邮箱不能同时为空", "OriginalBillImportPlugin_255",
                        "imc-sim-formplugin", new Object[0]), errMap);
                return false;
            }
        }
        return true;
    }

    /**
     * 根据导入数据数据，填充关联字段
     */
    private void fillInData(List<Map<String, Object>> dataList) {
        // A blank billno becomes "billno" plus the current list index, so each such row forms a
        // bill of its own; inserted discount rows copy their goods row's billno and stay in the
        // same bill.
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> data = dataList.get(i);
            //未填单据编号时，生成默认编号
            String billNo = (String) data.get("billno");
            if (StringUtils.isBlank(billNo)) {
                data.put("billno", "billno" + i);
            }
            convertExcelDataToDbData(data);
            writeDefaultData(data);
            String rowType = (String) data.get("rowtype");
            //折扣行（行性质为折扣时，金额字段为折扣额，及负数，其他字段不填），直接填入折扣行
            if ("1".equals(rowType)) {
                // 折扣金额转为负数
                String discountamount = (String) data.get("amount");
                // A discount row's amount is rounded to 2 places and made negative: "20" becomes
                // "-20.00".
                if (StringUtils.isNotBlank(discountamount) && BigDecimalUtil.isNumber(discountamount)) {
                    BigDecimal bigDecimal = new BigDecimal(discountamount).setScale(2, BigDecimal.ROUND_HALF_UP);
                    if (!MathUtils.bigDecimalIsNegativeValue(bigDecimal)) {
                        bigDecimal = bigDecimal.negate();
                    }
                    data.put("amount", bigDecimal.toPlainString());
                }

                // 上一行为被折扣行
                if (i > 0) {
                    // The row above a discount row, when it is a plain goods row, is marked 3 as a
                    // discounted goods row.
                    Map<String, Object> mapChange = dataList.get(i - 1);
                    if ("2".equals(mapChange.get("rowtype"))) {
                        mapChange.put("rowtype", "3");
                    }
                }
                clearDiscountRowData(data);
            } else if ("0".equals(rowType)) {
                // 普通票折扣金额直接取折扣金额
                String discountamount = (String) data.get("discountamount");
                // A whole-bill discount row takes its amount from the discount amount column
                // through transToPoint, or "" when that is not numeric.
                if (StringUtils.isNotBlank(discountamount) && BigDecimalUtil.isNumber(discountamount)) {
                    data.put("amount", BigDecimalUtil.transToPoint(discountamount));
                } else {
                    data.put("amount", "");
                }
                clearDiscountRowData(data);
            }
            // clearDiscountRowData sets rowtype to 1, so the row's own type is put back; without
            // this a whole-bill discount row would become an ordinary discount row.
            data.put("rowtype", rowType);
            //折扣行，新增一行折扣行
            String discountamount = (String) data.get("discountamount");
            // A goods row with a discount amount, entered or derived from a rate, becomes type 3
            // and gets a discount row inserted after it: amount 200 with discount 20 adds a row of
            // -20.00 with blank tax, which checkPriceNum then calculates.
            if (StringUtils.isNotBlank(discountamount)) {
                data.put("discountamount", "");
                data.put("rowtype", "3");
                Map<String, Object> discountData = new HashMap<>(data.size());
                data.forEach(discountData::put);
                clearDiscountRowData(discountData);
                discountData.put("tax", "");
                BigDecimal bigDecimal = new BigDecimal(discountamount).setScale(2, BigDecimal.ROUND_HALF_UP);
                if (!MathUtils.bigDecimalIsNegativeValue(bigDecimal)) {
                    bigDecimal = bigDecimal.negate();
                }
                discountData.put("amount", bigDecimal.toPlainString());
                // The index moves past the inserted row so it is not processed again.
                i++;
                dataList.add(i, discountData);
            }
        }
    }

    /**
     * 折扣行，其他的数据需要为空
     */
    private void clearDiscountRowData(Map<String, Object> discountData) {
        // Blanks price, quantity, unit, specification, discount and deduction fields and sets
        // rowtype to 1; callers that reuse it for other row types restore rowtype afterwards.
        discountData.put("unitprice", "");
        discountData.put("taxunitprice", "");
        discountData.put("num", "");
        discountData.put("rowtype", "1");
        discountData.put("discountamount", "");
        discountData.put("discountrate", "");
        discountData.put("specification", "");
        discountData.put("unit", "");
        discountData.put("deduction", "");
    }

	/**
	 * 填充购销方数据
	 * @param map
	 * @param info
	 */
	private void fillInSaleAndBuyerData(Map<String,Object> map, SaleAddrAndPayeeDTO info,Map<String, DynamicObject> bueryAddrMap) {

		//填充购方数据
		String buyertaxno = "";
		// The sheet's buyer name, address and bank are kept in ori fields before any title data is
		// applied.
		String buyerbank = "";
		String buyeraddr = "";
		String buyerphone = "";
		String buyeremail = "";
		boolean isPerson = "1".equals(map.get("buyerproperty"));

		String buyername = (String) map.get("buyername");
		//保存缓存原始数据
		fillInMapValue(map, "oribuyername", buyername);
		fillInMapValue(map, "oribuyeraddr", map.get("buyeraddr"));
		fillInMapValue(map, "oribuyerbank", map.get("buyerbank"));

		// A matching title supplies tax number, bank and address for company buyers and only phone
		// and email for buyer property 1; those values are passed to fillInMapValue, blank when no
		// title matched.
		DynamicObject obj = bueryAddrMap.get(buyername);
		if (obj != null) {
			if (!isPerson) {
				buyertaxno = obj.getString("taxno");
				buyerbank = obj.getString("openingbank");
				buyeraddr = obj.getString("addr");
			}
			buyerphone = obj.getString("mobilephone");
			buyeremail = obj.getString("email");
		}

		fillInMapValue(map, "buyertaxno", buyertaxno);
		fillInMapValue(map, "buyeraddr", buyeraddr);
		fillInMapValue(map, "buyerbank", buyerbank);
		fillInMapValue(map, "buyerphone", buyerphone);
		fillInMapValue(map, "buyeremail", buyeremail);

		//填充销方数据
		fillInMapValue(map, "salername", info.getSaleName());
		// Seller fields come from the org's seller DTO.
		fillInMapValue(map, "salertaxno", info.getSaleTaxNo());
		fillInMapValue(map, "saleraddr", info.getInvoiceAddr());
		fillInMapValue(map, "salerbank", info.getOpenUserBank());
	}

	/**
	 * 将导入界面上数据转换为数据库存储数据形式
	 * @param map
	 */
	private void convertExcelDataToDbData(Map<String, Object> map) {

		//发票类型
		String invoiceType = (String) map.get("invoicetype");
		// Descriptions become codes: an unknown invoice type becomes the all-electronic special
		// code, hsbz defaults to 1, buyer property to 0 and row type to 2, while an unknown policy
		// logo becomes "".
		invoiceType = InvoiceType.getCodeByDesc(invoiceType);
		map.put("invoicetype", StringUtils.isNotBlank(invoiceType) ? invoiceType : InvoiceType.ALL_E_SPECIAL.getTypeCode());

		//是否含税标识
		String hsbz = (String) map.get("hsbz");
		hsbz = (String) InvoiceConstant.HSBZ_MAP.get(hsbz);
		map.put("hsbz", StringUtils.isNotBlank(hsbz) ? hsbz : "1");

		//购买方属性
		String buyerProperty = (String) map.get("buyerproperty");
		buyerProperty = (String) InvoiceConstant.BUYER_PROPERTY_MAP.get(buyerProperty);
		map.put("buyerproperty", StringUtils.isNotBlank(buyerProperty) ? buyerProperty : "0");

		//行性质
		String rowType = (String) map.getOrDefault("rowtype", "普通商品行");
		rowType = (String) InvoiceConstant.ROWTYPE_MAP.get(rowType);
		map.put("rowtype", StringUtils.isNotBlank(rowType) ? rowType : "2");

		//税收优惠政策
		String taxpremark = (String) map.get("policylogo");
		taxpremark = (String) InvoiceConstant.TAXPREMARK_MAP.get(taxpremark);
		map.put("policylogo", StringUtils.isNotBlank(taxpremark) ? taxpremark : "");

		//税率
		String taxRate = (String) map.get("taxrate");
		// 将百分比税率转为小数税率入库例如9%转换为0.09、3%转换为0.03
		if (StringUtils.isNotBlank(taxRate)) {
			// Rates are converted from percent text to fractions, 9% to 0.09, before tax
			// calculation uses them.
			map.put("taxrate", TaxRateUtil.convertTaxRate(taxRate));
		}
		//折扣金额
		String discountAmount = (String) map.get("discountamount");
		// A non-numeric discount amount is cleared so that a discount rate can be used instead.
		if (!BigDecimalUtil.isNumber(discountAmount)) {
			map.put("discountamount", "");
		}

		//折扣率
		String discountRate = (String) map.get("discountrate");
		if (StringUtils.isNotBlank(discountRate)) {
			if (BigDecimalUtil.isNumber(discountRate)) {
				discountRate = TaxRateUtil.convertTaxRate(discountRate);
			} else {
				discountRate = "";
			}
			map.put("discountrate", discountRate);
		}
		//未填充折扣金额时按折扣率计算折扣金额
		String amount = (String) map.get("amount");
		// A discount amount is derived from the rate when only the rate is given: amount 200 at
		// rate 0.1 gives 20.0, negated to -20.0 for a positive amount; a negative amount keeps the
		// product as it is.
		if (StringUtils.isBlank(discountAmount) && StringUtils.isNotBlank(discountRate) && StringUtils.isNotBlank(amount)) {
			//折扣金额=金额*折扣率
			discountAmount = new BigDecimal(amount).multiply((new BigDecimal(discountRate))).toString();
			//金额为正时折扣金额取负
			if (new BigDecimal(amount).compareTo(BigDecimal.ZERO) > 0) {
				discountAmount = new BigDecimal(discountAmount).negate().toString();
			}
			map.put("discountamount", discountAmount);
		}
		//差额征收扣除额
		String deduction = (String) map.get("deduction");
		if (StringUtils.isNotBlank(deduction)) {
			if (BigDecimalUtil.isNumber(deduction)) {
				// A numeric deduction is stored through transToPoint and a non-numeric one is
				// cleared.
				map.put("deduction", BigDecimalUtil.transToPoint(deduction));
			} else {
				map.put("deduction", "");
			}

		}
		map.put("specialtype", InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeByExcelDescription((String) map.get("specialtype")));

		// Only all-electronic codes keep a taxation style, mapped from its text with 0 as
		// fallback; other invoice types are set to 0. The check uses the converted code held in
		// invoiceType.
		if (!InvoiceUtils.isAllEInvoice(invoiceType)) {
			map.put("taxationstyle", "0");
		} else {
			// 征收方式, 数字电票时才有
			String taxedType = (String) map.getOrDefault("taxationstyle", "0");
			taxedType = (String) InvoiceConstant.TAXEDTYPE_MAP.get(taxedType);
			map.put("taxationstyle", StringUtils.isNotBlank(taxedType) ? taxedType : "0");
		}
		String coalTypeCode=(String) map.get("coaltypecode");//煤炭种类代码
		if (StringUtils.isNotBlank(coalTypeCode)){
			map.put("coaltypecode", CoalTypeCodeEnum.getCodeByDesc(coalTypeCode));
		}
		String reductionTaxType=(String) map.get("reductiontaxtype");//减按计税代码
		// The reduction tax type is always replaced by its code lookup, including when the cell
		// was blank.
		map.put("reductiontaxtype", ReductionTaxTypeEnum.getCodeByDesc(reductionTaxType));
	}

   	/**
   	 * 下载模板
   	 */
	protected void downloadTemplate() {
		// Downloads the template described by the same column file the parser uses.
		downloadTemplate(TEMPLATE_DIR, "开票申请单导入模板.xlsx", TEMPLATE_JSON_NAME);
	}
	
	/**
	 * 填充组织信息  id number
	 * @param list
	 */
	private void fillOrgInfo(List<Map<String, Object>> list) {
		
		// Distinct org codes are collected first so a single cached query loads all orgs; a blank
		// code gives the request org, and an unknown code gives a null orgid that
		// checkOriginalBill reports.
		Set<String> orgCodeSet = new HashSet<>(1);
		
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> map = list.get(i);
			if (StringUtils.isNotBlank(map.get("orgcode"))) {
				orgCodeSet.add(map.get("orgcode") + "");
			}
		}
		
		Map<Object, DynamicObject> receiverObj = BusinessDataServiceHelper.loadFromCache("bos_org", "id,number",
				new QFilter("number", "in", orgCodeSet).toArray());
		Map<String, Long> orgMap = new HashMap<>(1);
		for (DynamicObject org : receiverObj.values()) {
			orgMap.put(org.getString("number"), org.getLong("id"));
		}
		
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> map = list.get(i);
			if (StringUtils.isNotBlank(map.get("orgcode"))) {
				map.put("orgid", orgMap.get(map.get("orgcode")));
			}else {
				map.put("orgid", RequestContext.get().getOrgId());
			}
		}
	}
	
	private void fillInAlleCoalQuality(Map<String, Object> originalBill, List<Map<String, Object>> extraBillList) {
		// Coal quality values come from the first special-business row of the bill only.
		originalBill.put("coalheat", extraBillList.get(0).get("coalheat"));
		originalBill.put("totalsulfurindry", extraBillList.get(0).get("totalsulfurindry"));
		originalBill.put("dryashfreevolatilematter", extraBillList.get(0).get("dryashfreevolatilematter"));
	}
	
	private boolean checkAllEleCoalQuality(Map<String, String> errMap, Map<String, Object> originalBill, DynamicObject bill,
			Map<String, FileField> extraFieldMap, Map<String, FileField> fieldMap) {
		boolean checkFlag = true;
		// Each coal quality value may be at most 10 characters, and the messages go to the bill's
		// special-business row.
		if(StringUtils.isNotEmpty((String) originalBill.get("coaltypecode"))){
			Row row = (Row)originalBill.get("extra_row");
			if (StringUtils.isNotEmpty((String) originalBill.get("coalheat")) &&  ((String) originalBill.get("coalheat")).length() > 10 ) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("coalheat"), ResManager.loadKDString("煤炭质量信息每千克煤炭发热量(千卡)长度不能超过10个字符", "OriginalBillImportPlugin_318", "imc-sim-formplugin", new Object[0]), errMap);
			}
			if (StringUtils.isNotEmpty((String) originalBill.get("totalsulfurindry")) &&  ((String) originalBill.get("totalsulfurindry")).length() > 10 ) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("totalsulfurindry"), ResManager.loadKDString("煤炭质量信息干基全硫(%)长度不能超过10个字符", "OriginalBillImportPlugin_319", "imc-sim-formplugin", new Object[0]), errMap);
			}
			if (StringUtils.isNotEmpty((String) originalBill.get("dryashfreevolatilematter")) &&  ((String) originalBill.get("dryashfreevolatilematter")).length() > 10 ) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("dryashfreevolatilematter"), ResManager.loadKDString("煤炭质量信息干燥无灰基挥发分(%)长度不能超过10个字符", "OriginalBillImportPlugin_320", "imc-sim-formplugin", new Object[0]), errMap);
			}
		}
		return  checkFlag;
	}
	
	
	private Map<String, DynamicObject> getBueryAddrMap(Map<Long, Map<String, DynamicObject>> orgBueryAddrMap, long orgId,
			String buyerName) {
		// When the org's title setting is absent or not complete, a fresh empty map is returned
		// and not cached, so no buyer details are filled from titles.
		Map<String, DynamicObject> bueryAddrMap = Collections.synchronizedMap(new HashMap<>(4));

		DynamicObject invTitleSetting = InvTitleSettingHelper.getInvTitleSetting(orgId);
		if (null == invTitleSetting || !invTitleSetting.getBoolean("iscomplete")) {
			return bueryAddrMap;
		}

		if (orgBueryAddrMap.containsKey(orgId)) {
			bueryAddrMap = orgBueryAddrMap.get(orgId);
		}
		// Each buyer name is looked up once per org and kept in the shared per-org map, a null
		// result included, so later bills for the same buyer reuse it.
		if (!bueryAddrMap.containsKey(buyerName)) {
			bueryAddrMap.put(buyerName, InvoiceTitleCacheHelper.getInvoiceTitleByBuyerName(orgId, buyerName));
			orgBueryAddrMap.put(orgId, bueryAddrMap);
		}
		return bueryAddrMap;
	}
}
