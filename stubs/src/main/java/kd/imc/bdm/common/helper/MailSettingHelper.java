/*
 * Replacement for the other module (kd.imc.bdm): mail contents: tables of invoices, placeholders
 * "[field]" of an invoice, and replacements of keys.
 */
package kd.imc.bdm.common.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class MailSettingHelper {

    /** The invoice fields a mail may show, with their captions. */
    public static Map<String, String> getSelectMap() {
        Map<String, String> fields = new LinkedHashMap<>();
        String[] pairs = {"buyername", "购方名称", "salername", "销方名称", "invoicecode", "发票代码", "invoiceno", "发票号码",
            "issuetime", "开票日期", "totalamount", "价税合计"};
        for (int i = 0; i < pairs.length; i += 2) {
            fields.put(pairs[i], pairs[i + 1]);
        }
        return fields;
    }

    /** A table of the invoices: a column for each of the fields (comma separated). */
    public static String generateContentTable(String fields, List<DynamicObject> invoices, Map<String, String> captions) {
        StringBuilder table = new StringBuilder("<table><tr>");
        for (String field : fields.split(",")) {
            table.append("<th>").append(captions.getOrDefault(field, field)).append("</th>");
        }
        table.append("</tr>");
        for (DynamicObject invoice : invoices) {
            table.append("<tr>");
            for (String field : fields.split(",")) {
                table.append("<td>").append(invoice.getString(field)).append("</td>");
            }
            table.append("</tr>");
        }
        return table.append("</table>").toString();
    }

    /** The default content: the invoices' table and the download address key. */
    public static String generateDefaultContent(List<DynamicObject> invoices) {
        return "您好，您的发票如下：" + generateContentTable("buyername,totalamount,invoicecode,invoiceno,issuetime", invoices, getSelectMap())
                + "，下载地址：[&amp;zip文件下载地址&amp;]";
    }

    public static String replacceKey2Value(String text, String key, String value) {
        return text == null ? null : text.replace(key, value == null ? "" : value);
    }

    /** Each "[field]" of the text replaced by the invoice's value. */
    public static String replacePlaceholder(String text, DynamicObject invoice, Boolean title) {
        String out = text;
        for (String field : getSelectMap().keySet()) {
            out = replacceKey2Value(out, "[" + field + "]", invoice.getString(field));
        }
        return out;
    }
}
