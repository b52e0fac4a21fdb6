/*
 * Imports issued invoices from a spreadsheet into sim_vatinvoice. Header cells are mapped to
 * fields through COLUMNS, and each later row becomes a new invoice filled by that mapping. Rows
 * with no number, or whose number already exists, are reported instead of saved. The result counts
 * rows and successes.
 */
package kd.imc.sim.formplugin.invoicebatch;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.FileUploadUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 电子税局导出的发票文件导入：第一个工作表首行为列名（发票号码、开票日期、销方税号、销方名称、购方税号、
 * 购方名称、金额、税额、价税合计），其后每行一张发票；已有的发票和缺号码的行记为失败
 */
public class TaxInvoiceImportUtil {

    /**
     * Entries come in pairs: a header label at an even index, followed by its field name.
     */
    private static final String[] COLUMNS = {"发票号码", "invoiceno", "开票日期", "issuetime", "销方税号", "salertaxno", "销方名称",
        "salername", "购方税号", "buyertaxno", "购方名称", "buyername", "金额", "invoiceamount", "税额", "totaltax", "价税合计", "totalamount"};

    /**
     * @return total 行数，success 导入数，errMap 失败的发票号码（或行号）与原因
     */
    public JSONObject parseTaxFile(Object option, String url, String fileName) throws Exception {
        byte[] file = FileUploadUtils.get(url);
        // A missing file is rejected before any parsing.
        if (file == null) {
            throw new IllegalArgumentException("文件不存在：" + fileName);
        }
        Map<String, String> errMap = new LinkedHashMap<>();
        int total = 0;
        int success = 0;
        try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(file))) {
            Sheet sheet = book.getSheetAt(0);
            DataFormatter format = new DataFormatter();
            Map<Integer, String> fields = new HashMap<>();
            Row head = sheet.getRow(0);
            // Headers that match no label are ignored. If a label appears twice, both columns are
            // mapped to the same field.
            for (int c = 0; c < head.getLastCellNum(); c++) {
                for (int i = 0; i < COLUMNS.length; i += 2) {
                    if (COLUMNS[i].equals(format.formatCellValue(head.getCell(c)).trim())) {
                        fields.put(c, COLUMNS[i + 1]);
                    }
                }
            }
            // Row 0 is the header row. Null rows are skipped and not counted in total.
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null) {
                    continue;
                }
                total++;
                DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
                for (Map.Entry<Integer, String> field : fields.entrySet()) {
                    String value = format.formatCellValue(row.getCell(field.getKey())).trim();
                    // Cell text is trimmed, and only issuetime goes through DateUtils.handleDate;
                    // the amounts stay text as DataFormatter renders them.
                    invoice.set(field.getValue(), "issuetime".equals(field.getValue()) ? DateUtils.handleDate(value) : value);
                }
                String invoiceNo = invoice.getString("invoiceno");
                if (StringUtils.isBlank(invoiceNo)) {
                    // Error keys use 1-based sheet rows, so the first data row, index 1, is
                    // reported as row 2.
                    errMap.put(String.format("第%s行", r + 1), "发票号码为空");
                } else if (QueryServiceHelper.exists("sim_vatinvoice", new QFilter("invoiceno", "=", invoiceNo).toArray())) {
                    errMap.put(invoiceNo, "发票已存在");
                } else {
                    invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
                    // A saved invoice is marked issued with issue source "12".
                    invoice.set("issuesource", "12");
                    ImcSaveServiceHelper.save(invoice);
                    success++;
                }
            }
        }
        JSONObject result = new JSONObject();
        result.put("total", total);
        result.put("success", success);
        result.put("errMap", errMap);
        return result;
    }
}
