/*
 * Helpers shared by original-bill import plugins: they complete an imported detail row, held as a
 * map keyed by column name, from goods master records, validate goods fields, read an
 * organisation's import switch, and serve the Excel import template. fillInGoodsInfo picks
 * candidate goods by "spbm" or "goodsname" and lets filterGoodsInfoByTaxRate choose one before
 * copying its fields into the row. downloadTemplate serves a custom template path when one exists.
 * Otherwise it rewrites the title row of a bundled workbook from the template configuration and
 * opens the result as a temporary file URL.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.InvItemSettingConstant;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.InvItemConfigHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.plugin.AbstractImportPlugin;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public abstract class AbstractOriginalBillImportPlugin extends AbstractImportPlugin{

    /**
     * Used only by downloadTemplate to record stream-closing and download failures.
     */
    private static final Log LOGGER = LogFactory.getLog(AbstractOriginalBillImportPlugin.class);
    /** 补全商品信息 **/
    protected void fillInGoodsInfo(Map<String, Object> map, Map<String, List<DynamicObject>> goodsNameMap, Map<String, List<DynamicObject>> goodsCodeMap, boolean completion, boolean isCompletionPolicylogo) {
        // The row's goods code and name select candidate goods records; when none is chosen the
        // row is left untouched.
        String goodsCode = (String) map.get("spbm");
        String goodsName = (String) map.get("goodsname");
        // Lookup by code wins whenever the code map holds a list for that key. Only an absent key
        // falls back to the name map, so an empty list under the code key yields no match.
        List<DynamicObject> objs = goodsCodeMap.get(goodsCode) == null ? goodsNameMap.get(goodsName) : goodsCodeMap.get(goodsCode);
        DynamicObject obj = filterGoodsInfoByTaxRate(objs,map);

        if (obj == null) {
            return;
        }
        // The tax rate is filled in both modes, before the mode-specific fields.
        fillInMapValue(map, "taxrate", obj.getString("taxrate"));

        String rowType = (String) map.get("rowtype");
        // Only row types "2" and "3" take specification and unit from the goods record.
        boolean isNormal = "2".equals(rowType) || "3".equals(rowType);
        if (completion) {
            fillInMapValue(map, "goodsname", obj.getString("name"));
            if (isCompletionPolicylogo){
                fillInMapValue(map, "policylogo", obj.getString("privilegeflag"));
                // The flag is read back from the map after filling, so policy contents are filled
                // only when the resulting flag is "1".
                String policylogo = (String) map.get("policylogo");
                if ("1".equals(policylogo)){
                    fillInMapValue(map, "policycontants", obj.getString("privilegetype"));
                }
            }
            fillInMapValue(map, "goodscode", obj.getString("taxcode.mergecode"));
            fillInMapValue(map, "goodsid", obj.get("id"));
            fillInMapValue(map, "spbm", obj.getString("number"));
            if (isNormal) {
                fillInMapValue(map, "specification", obj.getString("specifications"));
                fillInMapValue(map, "unit", obj.getString("unit"));
            }
            fillInMapValue(map, "coaltypecode", obj.getString("coaltypecode"));
        } else {
            // Without completion every field is overwritten with put, including policy contents
            // whatever the flag is.
            map.put("goodsname", obj.getString("name"));
            map.put("spbm", obj.getString("number"));
            map.put("goodscode", obj.getString("taxcode.mergecode"));
            map.put("goodsid", obj.get("id"));
            map.put("policylogo", obj.getString("privilegeflag"));
            map.put("policycontants", obj.getString("privilegetype"));
            if (isNormal) {
                map.put("specification", obj.getString("specifications"));
                map.put("unit", obj.getString("unit"));
            }
            map.put("coaltypecode", obj.getString("coaltypecode"));
        }
    }

    /**
     * A lower "priority" value wins. Example: priorities 3, 1 and 2 with tax rates "0.13", "0.06"
     * and "0.13", and a row rate of "0.13". The filter keeps priorities 3 and 2, so priority 2 is
     * returned. With no rate match, priority 1 would be returned.
     */
    protected  DynamicObject filterGoodsInfoByTaxRate(List<DynamicObject> objs, Map<String, Object> map) {
        if (objs == null || objs.isEmpty()) {
            return null;
        }
        // 只有一条直接返回 或者没有有税率则取优先级最高
        if (objs.size() == 1) {
            return objs.get(0);
        }
        Object taxRateObj = map.get("taxrate");
        // A blank row tax rate skips rate matching and takes the lowest priority among all
        // candidates.
        if (StringUtils.isBlank(taxRateObj)) {
            return  objs.stream().min(Comparator.comparingInt(obj -> obj.getInt("priority"))).get();
        }
        // 税率有的情况下优先取税率相同的 优先级最高的
        String targetTaxRate = (String) taxRateObj;
        // Rates are compared as exact strings, so "0.13" and "0.130" do not match.
        List<DynamicObject> sameTaxRateObjs = objs.stream().filter(obj -> targetTaxRate.equals(obj.getString("taxrate"))).collect(Collectors.toList());
        if (sameTaxRateObjs.size() > 0) {
            return  sameTaxRateObjs.stream().min(Comparator.comparingInt(obj -> obj.getInt("priority"))).get();
        }
        return  objs.stream().min(Comparator.comparingInt(obj -> obj.getInt("priority"))).get();

    }

    /** 校验商品 **/
    protected boolean checkGoodsInfo(Map<String, Object> detail) {
        // True only when all four keys pass checkMapValueNull.
        return !checkMapValueNull(detail, "number") && !checkMapValueNull(detail, "name")
                && !checkMapValueNull(detail, "taxcode") && !checkMapValueNull(detail, "taxrate");
    }


    protected boolean getGoodsInfoSwitch(long orgId) {
        Map<String, Object> invItemConfig = InvItemConfigHelper.getInvItemConfig(orgId);
        // A missing map gives false. A missing entry becomes the string "null" and parses to
        // false. Only a value whose text is "true", in any letter case, enables the switch.
        return null != invItemConfig && Boolean.parseBoolean(String.valueOf(invItemConfig.get(InvItemSettingConstant.BusTypeEnum.ORIGINAL_BILL_IMPORT.getValue())));
    }

    protected void downloadTemplate(String templateDir, String templateName, String templateJsonName) {
        // 有自定义模板时直接下载自定义模板
        String path = ExcelHelper.getCustomTemplate(templateDir, templateJsonName);
        // A configured custom template is downloaded as is, without rewriting its titles.
        if (StringUtils.isNotBlank(path)) {
            ExcelHelper.downloadTemplate(this, path);
            return;
        }
        try (InputStream inStream = this.getClass().getClassLoader().getResourceAsStream(templateDir + '/' + templateName)) {
            if (inStream == null) {
                // Thrown inside the try, so the outer catch logs it and rethrows it wrapped in
                // another download-failure exception.
                throw new KDBizException(String.format(ResManager.loadKDString("下载失败：%s","AbstractOriginalBillImportPlugin_4", "imc-sim-formplugin"), ""));
            }
            try (Workbook workbook = WorkbookFactory.create(inStream)) {
                // Column titles are taken from the second row of the first sheet.
                Row titleRow = workbook.getSheetAt(0).getRow(1);
                // 根据模板配置文件替换标题行的列名
                List<FileField> fileFieldList = ExcelHelper.readTemplate(templateDir, templateJsonName);
                ExcelHelper.replaceFieldName(fileFieldList, "sim_original_bill");
                // A duplicate field order makes toMap throw, and that is reported as a download
                // failure.
                Map<String, FileField> fieldMap = fileFieldList.stream().collect(Collectors.toMap(FileField::getFieldOrder, v -> v));
                for (int i = 0; i <= titleRow.getLastCellNum(); i++) {
                    // Column index i is converted from the 1-based number i+1 and matched against
                    // each field's order value.
                    String colIndex = ExcelHelper.excelColIndexToStr(i+1);
                    FileField fileField = fieldMap.get(colIndex);
                    if (fileField != null && fileField.getNeedReplaceName()) {
                        Cell cell = titleRow.getCell(i);
                        cell.setCellValue(fileField.getFieldName());
                    }
                }
                ByteArrayInputStream bais = null;
                try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                    workbook.write(byteArrayOutputStream);
                    bais = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                    // The rewritten workbook bytes are stored in the temp-file cache under the
                    // template name, and the returned URL is opened in the current view.
                    String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(templateName, bais, 5000);
                    this.getView().openUrl(urls);
                } finally {
                    if (null != bais) {
                        try {
                            bais.close();
                        } catch (IOException e) {
                            LOGGER.error("关闭文件流失败");
                        }
                    }
                }
            }
        } catch (Exception exception) {
            // Any failure, including a missing resource, is logged with its stack and surfaced to
            // the user with the exception message.
            LOGGER.error("downloadTemplateFail:" + exception.getMessage(), exception);
            throw new KDBizException(String.format(ResManager.loadKDString("下载失败：%s", "AbstractOriginalBillImportPlugin_4", "imc-sim-formplugin"), exception.getMessage()));
        }
    }
}
