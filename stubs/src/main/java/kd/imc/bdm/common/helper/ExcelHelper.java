/*
 * Replacement for the other module (kd.imc.bdm): Excel import and export with Apache POI. An import
 * template is a workbook on the class path with a JSON file of its columns (FileField). Errors of an
 * import are kept in a map by cell ("SHEET#ROW#COLUMN", 0-based row, 1-based column, 0 for the row)
 * and written back into the uploaded workbook as a last column for the user to download.
 */
package kd.imc.bdm.common.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;

public class ExcelHelper {

    public static String getErrorExcelFileName(String filepath, String suffix) {
        String name = filepath.replace('\\', '/').substring(filepath.replace('\\', '/').lastIndexOf('/') + 1);
        return name.substring(0, name.length() - suffix.length()) + "_错误信息" + suffix;
    }

    public static boolean isExcelFile(String suffix) {
        return ".xls".equalsIgnoreCase(suffix) || ".xlsx".equalsIgnoreCase(suffix);
    }

    /** The columns of the template DIR/JSON on the class path, new objects on each call. */
    public static List<FileField> readTemplate(String templateDir, String jsonName) {
        try (InputStream in = ExcelHelper.class.getClassLoader().getResourceAsStream(templateDir + '/' + jsonName)) {
            if (in == null) {
                throw new IllegalStateException("no import template " + templateDir + '/' + jsonName);
            }
            return JSON.parseArray(IOUtils.toString(in, StandardCharsets.UTF_8)).stream()
                    .map(o -> JSON.parseObject(o.toString(), FileField.class, Feature.SupportNonPublicField)).collect(Collectors.toList());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Columns that take their name from the entity get the name set for it (settings of type ENTITY_caption, key the field). */
    public static void replaceFieldName(List<FileField> fields, String entity) {
        Map<String, String> captions = ImcConfigUtil.getValue(entity + "_caption");
        for (FileField field : fields) {
            String caption = captions.get(field.getFieldCode());
            if (field.getNeedReplaceName() && caption != null && !caption.trim().isEmpty()) {
                field.setFieldName(caption.trim());
            }
        }
    }

    /** A customer's own template for the JSON's import (setting excel_template.JSON), or null. */
    public static String getCustomTemplate(String templateDir, String jsonName) {
        return ImcConfigUtil.getValue("excel_template", jsonName);
    }

    public static void downloadTemplate(AbstractFormPlugin plugin, String url) {
        plugin.getView().openUrl(url);
    }

    /** 1 is "A", 26 "Z", 27 "AA". */
    public static String excelColIndexToStr(int index) {
        StringBuilder text = new StringBuilder();
        for (int i = index; i > 0; i = (i - 1) / 26) {
            text.insert(0, (char) ('A' + (i - 1) % 26));
        }
        return text.toString();
    }

    /** The template's columns that the title row holds (a leading "*" marks a required one), with their column. */
    public static List<FileField> getFileFields(Row titleRow, List<FileField> templateFields) {
        Map<String, FileField> byName = new HashMap<>();
        templateFields.forEach(f -> byName.putIfAbsent(f.getFieldName(), f));
        List<FileField> fields = new ArrayList<>();
        for (int i = 0; titleRow != null && i < titleRow.getLastCellNum(); i++) {
            FileField field = byName.get(getStringValueFromCell(titleRow.getCell(i)).replaceFirst("^\\*", "").trim());
            if (field != null) {
                field.setColIndex(i + 1);
                fields.add(field);
            }
        }
        return fields;
    }

    /** A cell's text: numbers plainly ("13", "0.13"), dates as yyyy-MM-dd, formulas by their value; "" for none. */
    public static String getStringValueFromCell(Cell cell) {
        if (cell == null) {
            return "";
        }
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return new SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue());
                }
                BigDecimal number = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros();
                return number.signum() == 0 ? "0" : number.toPlainString();
            case STRING:
                return cell.getStringCellValue().trim();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            default:
                return "";
        }
    }

    public static boolean isRowNotEmpty(Row row) {
        if (row == null) {
            return false;
        }
        for (Cell cell : row) {
            if (!getStringValueFromCell(cell).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public static List<Map<String, Object>> doParse(Workbook workbook, List<FileField> fields, int startRow, boolean check, Map<String, String> errMap) {
        return doParse(workbook.getSheetAt(0), fields, startRow, check, errMap);
    }

    /**
     * The rows from startRow on that hold anything: each a map of field code to its text (the
     * column's default for a blank cell, "" without one), "row" (the sheet row) and "flag" (false
     * when, with check, a cell is missing, too long or no number, which is noted in errMap).
     */
    public static List<Map<String, Object>> doParse(Sheet sheet, List<FileField> fields, int startRow, boolean check, Map<String, String> errMap) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = startRow; i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            if (!isRowNotEmpty(row)) {
                continue;
            }
            Map<String, Object> data = new HashMap<>();
            boolean flag = true;
            for (FileField field : fields) {
                String value = getStringValueFromCell(row.getCell(field.getColIndex() - 1));
                if (value.isEmpty() && field.getDefaultValue() != null) {
                    value = field.getDefaultValue();
                }
                data.put(field.getFieldCode(), value);
                String error = !check ? null : value.isEmpty() ? (field.isRequired() ? "%s不能为空" : null)
                        : field.getLength() > 0 && (field.isGbkLength() ? GBKUtils.getGBKLength(value) : value.length()) > field.getLength()
                        ? "%s长度不能超过" + field.getLength() + (field.isGbkLength() ? "个字节" : "个字符")
                        : field.isNumber() && !value.matches("-?\\d+(\\.\\d+)?") ? "%s必须是数字" : null;
                if (error != null) {
                    flag = false;
                    setErrorMessage(row, field, String.format(ResManager.loadKDString(error, "ExcelHelper_0", "imc-bdm-common"), field.getFieldName()), errMap);
                }
            }
            data.put("row", row);
            data.put("flag", flag);
            list.add(data);
        }
        return list;
    }

    /** Notes the message at the row's cell of the field (the row itself without a field); a cell keeps each message once. */
    public static void setErrorMessage(Row row, FileField field, String message, Map<String, String> errMap) {
        String key = row.getSheet().getSheetName() + '#' + row.getRowNum() + '#' + (field == null ? 0 : field.getColIndex());
        String text = String.valueOf(message);
        errMap.merge(key, text, (old, add) -> ("；" + old + "；").contains("；" + add + "；") ? old : old + "；" + add);
    }

    public static List<FileField> getIsvFieldList(Map<String, FileField> fieldMap) {
        return fieldMap.values().stream().filter(FileField::isIsv).collect(Collectors.toList());
    }

    /** Sets the extension fields of the bill from the row's values. */
    public static void setIsvField(DynamicObject bill, Map<String, Object> data, MainEntityType type, List<FileField> isvFields, Map<String, Object> isvValMap) {
        for (FileField field : isvFields) {
            bill.set(field.getFieldCode(), data.get(field.getFieldCode()));
        }
    }

    /**
     * Writes the errors into the workbook (a last column "错误信息" of each sheet, a row's messages
     * after their column's title), keeps it in the temporary file cache as errFileName and opens the
     * result form with total, success, fail, errorfileurl and errors ("SHEET 第N行 COLUMN: message").
     */
    public static void showErrorResult(Workbook workbook, int total, int success, Map<String, String> errMap, String errFileName,
                                       AbstractFormPlugin plugin, String actionId, String resultFormId) {
        Map<String, Map<Integer, Map<Integer, String>>> bySheet = new TreeMap<>();
        errMap.forEach((key, message) -> {
            String[] parts = key.split("#");
            bySheet.computeIfAbsent(parts[0], k -> new TreeMap<>()).computeIfAbsent(Integer.parseInt(parts[1]), k -> new TreeMap<>())
                    .put(Integer.parseInt(parts[2]), message);
        });
        List<String> errors = new ArrayList<>();
        bySheet.forEach((sheetName, rows) -> {
            Sheet sheet = workbook.getSheet(sheetName);
            int errorCol = 0;
            for (Row row : sheet) {
                errorCol = Math.max(errorCol, row.getLastCellNum());
            }
            for (Map.Entry<Integer, Map<Integer, String>> row : rows.entrySet()) {
                List<String> texts = new ArrayList<>();
                for (Map.Entry<Integer, String> cell : row.getValue().entrySet()) {
                    String title = cell.getKey() == 0 ? "" : titleOf(sheet, cell.getKey() - 1);
                    texts.add(title.isEmpty() ? cell.getValue() : title + ": " + cell.getValue());
                }
                Row sheetRow = sheet.getRow(row.getKey());
                sheetRow.createCell(errorCol).setCellValue(String.join("；", texts));
                texts.forEach(t -> errors.add(sheetName + " 第" + (row.getKey() + 1) + "行 " + t));
            }
            if (titleRow(sheet) != null) {
                titleRow(sheet).createCell(errorCol).setCellValue(ResManager.loadKDString("错误信息", "ExcelHelper_1", "imc-bdm-common"));
            }
        });
        String url;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(errFileName, new ByteArrayInputStream(out.toByteArray()), 5000);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(resultFormId);
        parameter.setCustomParam("total", total);
        parameter.setCustomParam("success", success);
        parameter.setCustomParam("fail", total - success);
        parameter.setCustomParam("errorfileurl", url);
        parameter.setCustomParam("errors", errors);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

    /** The title row of a sheet: the first row with more than one cell filled (rows above it are notes). */
    private static Row titleRow(Sheet sheet) {
        for (Row row : sheet) {
            int filled = 0;
            for (Cell cell : row) {
                filled += getStringValueFromCell(cell).isEmpty() ? 0 : 1;
            }
            if (filled > 1) {
                return row;
            }
        }
        return null;
    }

    private static String titleOf(Sheet sheet, int col) {
        Row title = titleRow(sheet);
        return title == null ? "" : getStringValueFromCell(title.getCell(col)).replaceFirst("^\\*", "");
    }
}
