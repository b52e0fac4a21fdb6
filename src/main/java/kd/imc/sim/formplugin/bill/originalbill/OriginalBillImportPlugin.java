package kd.imc.sim.formplugin.bill.originalbill;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.CommonConstant;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Import of original bill spreadsheets: parsing, field cleanup, matching and saving.
 */
public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin  implements SimFormPluginConstellationUntrans {
    private static final Log LOGGER = LogFactory.getLog(OriginalBillImportPlugin.class);
    private static final String TEMPLATE_DIR = "excel_templates";
    private static final String TEMPLATE_JSON_NAME = "originalBill.json";
    private static final String TEMPLATE_EXTRA_JSON_NAME = "originalBillSpecialType.json";
    public static final int GOODSNAME_LENGTH = 92;
    public static final int UNIT_LENGTH = 22;
    public static final int SPECIFICATION_LENGTH = 40;

    @Override
    public void afterCreateNewData(EventObject e) {
        getView().setVisible(Boolean.FALSE, new String[]{"filepanel"});
        EquipmentUtil.bindDevNoByOrg(this, "jqbh", RequestContext.get().getOrgId(), null);
    }

    @Override
    protected void uploadFile(String filepath, InputStream inputStream, Workbook workbook) {
        PermissionHelper.checkPermission("sim", "sim_original_bill", ImcPermItemEnum.BDM_TITLE_IMPORT);
        // The suffix keeps its leading dot; a path with no dot makes lastIndexOf return -1 and
        // substring throw before the try block.
        String suffix = filepath.substring(filepath.lastIndexOf('.'));
        String errFileName = ExcelHelper.getErrorExcelFileName(filepath, suffix);
        if (ExcelHelper.isExcelFile(suffix)) {
            try {
                //数据开始行
                int startRow = 2;
                //一共多少行
                int dataNum = workbook.getSheetAt(0).getLastRowNum() - startRow + 1;
                if (dataNum < 1) {
                    getView().showTipNotification(ResManager.loadKDString("请填充数据再引入",
                            "OriginalBillImportPlugin_130", "imc-sim-formplugin"), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                    return;
                }
                if (dataNum > 20000) {
                    getView().showTipNotification(ResManager.loadKDString("一次最多引入20000行明细信息",
                            "OriginalBillImportPlugin_131", "imc-sim-formplugin"), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                    return;
                }
                // 模板内容
                List<FileField> fileFieldList = ExcelHelper.readTemplate(TEMPLATE_DIR, TEMPLATE_JSON_NAME);
                ExcelHelper.replaceFieldName(fileFieldList, "sim_original_bill");
                //标题头
                List<FileField> fileFields = ExcelHelper.getFileFields(workbook.getSheetAt(0).getRow(startRow - 1), fileFieldList);
                dealSetGbkRuleMethod(workbook, fileFields, startRow);
                // Header cells that map to the same field code keep the first column; later
                // duplicates are dropped instead of throwing from toMap.
                Map<String, FileField> fieldMap = fileFields.stream().collect(Collectors.toMap(FileField::getFieldCode, t -> t, (v1, v2) -> v1));
                // errMap is sized to half the row count, for example 10000 buckets for 20000 rows.
                Map<String, String> errMap = new ConcurrentHashMap<>(dataNum >> 1);
                //发票数据解析
                List<Map<String, Object>> list = ExcelHelper.doParse(workbook, fileFields, startRow, true, errMap);
                // Rows that parse to nothing count as an empty upload, the same as a sheet with no
                // data rows.
                if (CollectionUtils.isEmpty(list)) {
                    getView().showTipNotification(ResManager.loadKDString("请填充数据再引入",
                            "OriginalBillImportPlugin_130", "imc-sim-formplugin"), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                    return;
                }
                //特定业务的模板开始解析
                Sheet extraSheet = workbook.getSheet(ResManager.loadKDString("2-特定业务信息（仅数电票适用）",
                        "OriginalBillImportPlugin_132", "imc-sim-formplugin"));
                List<Map<String, Object>> extraList = new ArrayList<>(4);
                Map<String, FileField> extraFieldMap = new HashMap<>();
                if (extraSheet != null) {
                    //特定处理模板读取
                    List<FileField> extraFileFieldList = ExcelHelper.readTemplate(TEMPLATE_DIR, TEMPLATE_EXTRA_JSON_NAME);
                    // On the special-type sheet the header is the row at startRow, one lower than
                    // on the main sheet, so its data starts at startRow + 1.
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
                List<DynamicObject> objs = (List<DynamicObject>) returnMap.get("objs");
                BillMatchHelper billMatchHelper = new BillMatchHelper();
                // Matching and the push fields are set before special characters are stripped, so
                // they see the unstripped item text.
                billMatchHelper.matchAll(objs, "1");
                //推送应收系统字段赋值
                BotpHelper.dealPushArFields(objs.toArray(new DynamicObject[0]));
                removeSpecialChars(objs);
                ImcSaveServiceHelper.save(objs);
                int successSize = Integer.parseInt(returnMap.get("successSize").toString());
                // Only a fully successful import closes the form; any failed row leaves it open
                // and offers the error workbook built from errMap.
                if (successSize == list.size()) {
                    super.resetFile();
                    getView().returnDataToParent("refresh");
                    getView().close();
                } else {
                    ExcelHelper.showErrorResult(workbook, list.size(), successSize, errMap, errFileName,
                            this, "sim_original_bill_import", "sim_inv_import_result");
                }
            } catch (Exception e) {
                // Some exceptions have no message, so their toString is shown in its place.
                getView().showErrorNotification(StringUtils.isBlank(e.getMessage()) ? e.toString() : e.getMessage());
                LOGGER.error("原始单据导入出错", e);
            }
        }
    }

    // 存在发票类型不满足 InvoiceType.checkIsTaxInvoice 的行时，购方、销方信息字段不再按 GBK 长度校验
    private void dealSetGbkRuleMethod(Workbook workbook, List<FileField> fileFields, int startRow) {
        // Only the first sheet is scanned; it holds the main bill rows, the same sheet that
        // doParse reads below.
        Sheet sheet = workbook.getSheetAt(0);
        if (null == sheet) {
            return;
        }
        Set<Integer> idxSet = new HashSet<>(fileFields.size());
        int rowNum = sheet.getLastRowNum();
        // Rows start at startRow (2, zero-based), the first data row after the header row at
        // startRow - 1.
        for (int i = startRow; i <= rowNum; i++) {
            Row row = sheet.getRow(i);
            if (!ExcelHelper.isRowNotEmpty(row) || row.getPhysicalNumberOfCells() <= 0) {
                continue;
            }
            try {
                for (FileField field : fileFields) {
                    String fieldCode = field.getFieldCode();
                    if ("invoicetype".equals(fieldCode)) {
                        // The template column index is one-based while POI cells are zero-based,
                        // so column 3 reads cell 2.
                        int index = field.getColIndex() - 1;
                        String invoiceType = ExcelHelper.getStringValueFromCell(row.getCell(index));
                        // A blank invoice type cell falls back to the template default, so a
                        // defaulted row is judged by the default type.
                        if (StringUtils.isBlank(invoiceType) && StringUtils.isNotBlank(field.getDefaultValue())) {
                            invoiceType = field.getDefaultValue();
                        }
                        if (!InvoiceType.checkIsTaxInvoice(invoiceType)) {
                            // The first invoicetype match decides the row; break stops scanning
                            // the remaining fields.
                            idxSet.add(i);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // A row that fails to read is logged and skipped, so it never relaxes the GBK rule
                // and never stops the import.
                LOGGER.error(e);
            }
        }

        // The relaxation is applied to the shared FileField objects, not per row, so one
        // qualifying row turns off GBK length checks on these columns for the whole sheet.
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
                if ("buyertaxno".equals(fieldCode) || "buyername".equals(fieldCode) ||
                        "buyerbank".equals(fieldCode) || "buyeraddr".equals(fieldCode)) {
                    // Buyer and seller tax number, name, bank and address all get the same
                    // treatment in both branches.
                    field.setGbkLength(false);
                } else if ("salertaxno".equals(fieldCode) || "salername".equals(fieldCode) ||
                        "salerbank".equals(fieldCode) || "saleraddr".equals(fieldCode)) {
                    field.setGbkLength(false);
                }
            }
        }
    }

    private void removeSpecialChars(List<DynamicObject> objs) {
        String specialChars = ImcConfigUtil.getValue(CacheKeyEnum.SIM_REPLACE_SPCIAL_CHARACTERS.getConfigType(), CacheKeyEnum.SIM_REPLACE_SPCIAL_CHARACTERS.getConfigKey());
        // With no configured characters, item text is saved unchanged.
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
            // The configured value is a comma-separated list, so a comma itself can never be one
            // of the characters removed.
            String[] charArray = specialChars.split(",");
            String goodsName = item.getString("goodsname");
            for (String c : charArray) {
                goodsName = getReplacedChar(goodsName, c);
            }
            // The cleaned name is written to both goodsname and origoodsname so the two stay
            // equal.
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
        String result = goodsName.replace(c, "");
        // If a single pass of replace still leaves the entry in the text, the method recurses
        // until none is left.
        if (!result.contains(c)) {
            return result;
        }
        return getReplacedChar(result, c);
    }

    /**
     * 填充特殊业务信息保存时用得到的信息
     */
    private void fillInExtraData(List<Map<String, Object>> extraList) {
        for (int i = 0; i < extraList.size(); i++) {
            Map<String, Object> extraBill = extraList.get(i);
            String billNo = (String) extraBill.get("billno");
            if (StringUtils.isBlank(billNo)) {
                // 未填单据编号时按行号生成
                extraBill.put("billno", "extrabillno" + i);
            }
            // 凭证种类
            String evidenceType = (String) extraBill.getOrDefault("evidencetype", "");
            // Evidence types missing from ALL_E_DEDUCTION_MAP, or left blank, are stored as an
            // empty string.
            extraBill.put("evidencetype", InvoiceConstant.ALL_E_DEDUCTION_MAP.getOrDefault(evidenceType, ""));
        }
    }

}
