/*
 * Builds an invoice object from the issuing page: head fields are copied from the view model, item
 * rows are rebuilt from a JSON array, and the head totals are derived from those rows. fillItems
 * is also used by other helpers to load item JSON into an invoice.
 */
package kd.imc.sim.formplugin.issuing.helper;

import java.math.BigDecimal;
import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;

/**
 * 按开票页面组织发票：单据头取页面字段，明细取页面自定义控件的明细（已算好金额、税额的JSON）
 */
public class ViewBuildInvoiceHelper {

    /** 发票头上由页面填写的字段 */
    public static final String[] HEAD_FIELDS = {"orgid", "invoicetype", "issuetype", "specialtype", "hsbz", "taxedtype",
        "iselepaper", "buyertype", "buyerproperty", "buyername", "buyertaxno", "buyeraddr", "buyerbank", "buyeremail",
        "buyerphone", "salername", "salertaxno", "saleraddr", "salerbank", "drawer", "payee", "reviewer", "remark", "jqbh",
        "terminalno", "issuesource", "account", "inventorymark", "originalinvoicecode", "originalinvoiceno", "redreason",
        "deduction", "reductiontaxtype"};

    /** 明细行的字段 */
    public static final String[] ITEM_FIELDS = {"goodsname", "goodscode", "specification", "unit", "num", "unitprice",
        "amount", "taxrate", "tax"};

    /**
     * The entity name selects which invoice table the new object belongs to; the status starts as
     * not issued.
     */
    public DynamicObject buildInvoiceByView(AbstractFormPlugin plugin, IFormView view, String itemJsonArray, String entity) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject(entity);
        for (String field : HEAD_FIELDS) {
            invoice.set(field, view.getModel().getValue(field));
        }
        invoice.set("billdate", new Date());
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        fillItems(invoice, itemJsonArray);
        return invoice;
    }

    /** 以明细JSON替换发票明细，并按明细重算不含税合计、税额合计与价税合计 */
    public static void fillItems(DynamicObject invoice, String itemJsonArray) {
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        // Existing rows are cleared so that the JSON fully replaces the items.
        items.clear();
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        // Null or empty text means no rows, which leaves all three totals at zero.
        JSONArray lines = itemJsonArray == null || itemJsonArray.isEmpty() ? new JSONArray() : JSONArray.parseArray(itemJsonArray);
        for (int i = 0; i < lines.size(); i++) {
            JSONObject line = lines.getJSONObject(i);
            DynamicObject item = items.addNew();
            // Rows are numbered from 1 in JSON order.
            item.set("seq", i + 1);
            for (String field : ITEM_FIELDS) {
                Object value = line.get(field);
                // Numbers pass through their text form into BigDecimal, so a JSON 0.1 is stored as
                // exactly 0.1.
                item.set(field, value instanceof Number ? new BigDecimal(value.toString()) : value);
            }
            // The rate is set again through getBigDecimal, which also turns a rate given as text,
            // such as "0.13", into a number.
            item.set("taxrate", line.getBigDecimal("taxrate"));
            amount = amount.add(item.getBigDecimal("amount"));
            tax = tax.add(item.getBigDecimal("tax"));
        }
        invoice.set("invoiceamount", amount);
        invoice.set("totaltax", tax);
        // E.g. rows of 100/13 and 50/6.5 give 150, 19.5 and 169.5.
        invoice.set("totalamount", amount.add(tax));
    }
}
