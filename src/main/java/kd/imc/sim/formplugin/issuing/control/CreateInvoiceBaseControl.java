/*
 * Prepares the invoicing page: picks the org and seller data, sets field visibility and
 * editability for the invoice type and taxation style, and turns item lines from the custom
 * control into priced, taxed lines. getItemsArs parses the control's payload and runs deriveItem
 * on each line. putItemsCacheFromArs sums those lines into the page totals, caches them as
 * issueItemData and sends them back to the control. The custom-view control also calls deriveItem
 * per line, so both paths share the same rate check and rounding.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票页面的基础处理：组织、销方、票种与明细
 */
public class CreateInvoiceBaseControl {

    /** 可开具的税率 */
    private static final List<BigDecimal> TAX_RATES = Arrays.asList(new BigDecimal("0"), new BigDecimal("0.01"),
            new BigDecimal("0.015"), new BigDecimal("0.03"), new BigDecimal("0.05"), new BigDecimal("0.06"),
            new BigDecimal("0.09"), new BigDecimal("0.1"), new BigDecimal("0.11"), new BigDecimal("0.13"));

    public static void enableInventoryMark(AbstractFormPlugin plugin) {
        plugin.getView().setEnable(Boolean.TRUE, "inventorymark");
    }

    /** 页面的开票组织：组织字段，未选时为页面缓存的组织，再无则为当前组织 */
    public static Long getOrgIdByView(AbstractFormPlugin plugin) {
        // The org field is read first; a zero here means no org is selected.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(plugin.getModel().getValue("orgid"));
        // Falls back to invOrg, which changeOrg writes when the org field changes; if both give
        // zero, the current request org is used.
        if (orgId == 0L && StringUtils.isNotBlank(plugin.getPageCache().get("invOrg"))) {
            orgId = Long.parseLong(plugin.getPageCache().get("invOrg"));
        }
        return orgId == 0L ? RequestContext.get().getOrgId() : orgId;
    }

    /** 组织的销方信息；组织未维护开票企业时提示并返回null */
    public static SaleInfo getSaleInfoByOrg(long orgId, IFormView view) {
        // A null result is passed back to the caller; initSellerData treats null as nothing to
        // fill.
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        if (saleInfo == null) {
            view.showTipNotification(ResManager.loadKDString("当前组织未维护开票企业信息", "CreateInvoiceBaseControl_0", "imc-sim-formplugin"));
        }
        return saleInfo;
    }

    /** 记住用户上次单张开票的票种的缓存键 */
    public static String getSingleIssueCacheInvoiceTypeKey() {
        // The key is per user, so each user's last chosen type is kept apart; user 42, for
        // example, gives sim_single_issue_invoicetype_42.
        return "sim_single_issue_invoicetype_" + RequestContext.get().getUserId();
    }

    /** 征税方式：未选时为普通征税；只有数电票可选 */
    public static void initInvoiceTaxationStyle(AbstractFormPlugin plugin, String invoiceType) {
        // Only a blank style is filled, so a style already loaded on the page is kept.
        if (StringUtils.isBlank((String) plugin.getModel().getValue("taxedtype"))) {
            plugin.getModel().setValue("taxedtype", TaxedTypeEnum.normal.getValue());
        }
        // The field is disabled for every type that is not all-e, but any value already chosen
        // stays.
        plugin.getView().setEnable(InvoiceUtils.isAllEInvoice(invoiceType), "taxedtype");
    }

    /** 销方名称、税号、地址电话、开户行及账号，开票人、收款人、复核人（未填时） */
    public static void initSellerData(AbstractFormPlugin plugin, SaleInfo saleInfo, boolean lock) {
        if (saleInfo == null) {
            return;
        }
        plugin.getModel().setValue("salername", saleInfo.getSaleName());
        plugin.getModel().setValue("salertaxno", saleInfo.getSaleTaxNo());
        plugin.getModel().setValue("saleraddr", saleInfo.getSaleAddressAndTel());
        plugin.getModel().setValue("salerbank", saleInfo.getSaleBankAndAccount());
        // Drawer, payee and reviewer keep what the user typed; the four seller fields above are
        // overwritten every time.
        setIfBlank(plugin, "drawer", saleInfo.getDrawer());
        setIfBlank(plugin, "payee", saleInfo.getPayee());
        setIfBlank(plugin, "reviewer", saleInfo.getReviewer());
        // With lock true, the four seller fields stay read-only; changeOrg passes false.
        plugin.getView().setEnable(!lock, "salername", "salertaxno", "saleraddr", "salerbank");
    }

    static void setIfBlank(AbstractFormPlugin plugin, String field, String value) {
        Object old = plugin.getModel().getValue(field);
        // Writes only when the current value is null or empty and the new one has non-blank text,
        // so a blank fallback never clears a field.
        if ((old == null || old.toString().isEmpty()) && StringUtils.isNotBlank(value)) {
            plugin.getModel().setValue(field, value);
        }
    }

    /** 特定业务只有数电票可选 */
    public static void initSpecialTypeView(AbstractFormPlugin plugin, String salerTaxNo, Object invoiceType) {
        boolean allE = InvoiceUtils.isAllEInvoice(invoiceType);
        plugin.getView().setVisible(allE, "specialtype");
        // The field is shown for all-e types but becomes editable only once a seller tax number is
        // known.
        plugin.getView().setEnable(allE && StringUtils.isNotBlank(salerTaxNo), "specialtype");
    }

    /** 票种切换后的页面：税控票才有设备与终端，专票的购方税号必填 */
    public static void updateInvoiceTypeView(boolean isSpecialInvoice, String invoiceType, IFormView view) {
        boolean allE = InvoiceUtils.isAllEInvoice(invoiceType);
        // Device, terminal and code fields apply only to types that are not all-e; account and
        // special type apply only to all-e types.
        view.setVisible(!allE, "jqbh", "terminalno", "invoicecode");
        view.setVisible(allE, "account", "specialtype");
        Map<String, Object> mustInput = new HashMap<>(2);
        // The buyer tax number is required for special invoices and for type "08xdp"; the flag is
        // stored as JSON under mustInput, e.g. {"buyertaxno":true}.
        mustInput.put("buyertaxno", isSpecialInvoice || "08xdp".equals(invoiceType));
        view.getPageCache().put("mustInput", JSON.toJSONString(mustInput));
    }

    /**
     * 自定义控件传来的明细（{"hsbz": 含税标志, "items": [...]}，或明细数组本身），按行算出金额、单价与税额：
     * 金额未填时为数量×单价，单价为金额÷数量；含税（hsbz 为 1，未给时按含税）时填的是含税金额，税额 = 含税金额×税率÷(1+税率)，
     * 否则税额 = 金额×税率；都保留2位小数。商品名称为空、税率不可开具、金额无法得出时报错。
     */
    public static String getItemsArs(String ars) {
        // Blank input yields an empty array, which putItemsCacheFromArs then rejects.
        if (StringUtils.isBlank(ars)) {
            return "[]";
        }
        Object parsed = JSON.parse(ars);
        // Accepts a bare array, or an object with an items array; an object without items gives no
        // lines.
        JSONArray lines = parsed instanceof JSONArray ? (JSONArray) parsed
                : parsed instanceof JSONObject && ((JSONObject) parsed).getJSONArray("items") != null
                ? ((JSONObject) parsed).getJSONArray("items") : new JSONArray();
        // Only an object with hsbz "0" means tax-exclusive; a bare array or a missing hsbz counts
        // as tax-included.
        boolean taxIncluded = !(parsed instanceof JSONObject) || !"0".equals(((JSONObject) parsed).getString("hsbz"));
        JSONArray items = new JSONArray();
        for (int i = 0; i < lines.size(); i++) {
            // Rows are numbered from 1 for error messages; the first failing line throws, and
            // nothing is returned.
            items.add(deriveItem(lines.getJSONObject(i), taxIncluded, i + 1));
        }
        return items.toJSONString();
    }

    /**
     * 校验并计算自定义控件传来的明细（getItemsArs），结果缓存为 issueItemData，合计写回页面，明细送回控件（setitems）；
     * 有错时报错，什么也不开。
     */
    public static void putItemsCacheFromArs(String ars, AbstractFormPlugin plugin) {
        JSONArray items = JSONArray.parseArray(getItemsArs(ars));
        // getItemsArs throws or returns before any of the writes below, so a bad line leaves the
        // cache, the totals and the control untouched.
        if (items.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请录入发票明细", "CreateInvoiceBaseControl_1", "imc-sim-formplugin"));
        }
        BigDecimal amountSum = BigDecimal.ZERO;
        BigDecimal taxSum = BigDecimal.ZERO;
        for (int i = 0; i < items.size(); i++) {
            amountSum = amountSum.add(items.getJSONObject(i).getBigDecimal("amount"));
            taxSum = taxSum.add(items.getJSONObject(i).getBigDecimal("tax"));
        }
        plugin.getPageCache().put("issueItemData", items.toJSONString());
        plugin.getModel().setValue("invoiceamount", amountSum);
        plugin.getModel().setValue("totaltax", taxSum);
        // The total is amount plus tax, e.g. 100.00 + 13.00 = 113.00.
        plugin.getModel().setValue("totalamount", amountSum.add(taxSum));
        Map<String, Object> showData = new HashMap<>(4);
        showData.put("eventkey", "setitems");
        showData.put("items", items);
        ViewUtil.bindDataToHtml(plugin, showData, "customcontrolap");
    }

    /** 一行明细的金额、单价与税额（不含税） */
    public static JSONObject deriveItem(JSONObject line, boolean taxIncluded, int row) {
        if (StringUtils.isBlank(line.getString("goodsname"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%s行商品名称不能为空", "CreateInvoiceBaseControl_2", "imc-sim-formplugin"), row));
        }
        BigDecimal rate = line.getBigDecimal("taxrate");
        // compareTo ignores scale, so 0.130 matches 0.13; a missing rate also fails here.
        if (rate == null || TAX_RATES.stream().noneMatch(r -> r.compareTo(rate) == 0)) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行税率%2$s不可开具", "CreateInvoiceBaseControl_3", "imc-sim-formplugin"),
                    row, line.getString("taxrate")));
        }
        BigDecimal num = line.getBigDecimal("num");
        BigDecimal price = line.getBigDecimal("unitprice");
        BigDecimal money = line.getBigDecimal("amount");
        // An explicit amount wins over quantity × price; for example, 2 × 56.5 gives 113.0.
        if (money == null && num != null && price != null) {
            money = num.multiply(price);
        }
        // A zero amount also counts as missing; negative amounts pass.
        if (money == null || money.signum() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%s行金额不能为空", "CreateInvoiceBaseControl_4", "imc-sim-formplugin"), row));
        }
        money = money.setScale(2, RoundingMode.HALF_UP);
        // Tax-included: 113.00 at 0.13 gives 113.00×0.13÷1.13 = 13.00 tax and an amount of 100.00.
        // Tax-exclusive: 100.00 at 0.13 gives 13.00 tax, and the amount stays 100.00.
        BigDecimal tax = taxIncluded ? money.multiply(rate).divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP)
                : money.multiply(rate).setScale(2, RoundingMode.HALF_UP);
        BigDecimal amount = taxIncluded ? money.subtract(tax) : money;
        JSONObject item = new JSONObject(true);
        // Incoming keys are copied first, so amount, tax and taxrate below override them.
        item.putAll(line);
        item.put("amount", amount);
        item.put("tax", tax);
        item.put("taxrate", rate);
        // The unit price is recomputed from the tax-exclusive amount only when the quantity is
        // non-zero, e.g. 100.00÷3 = 33.33333333 (8 places, trailing zeros stripped); otherwise any
        // incoming unitprice stays as copied.
        if (num != null && num.signum() != 0) {
            item.put("num", num);
            item.put("unitprice", new BigDecimal(amount.divide(num, 8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()));
        }
        return item;
    }
}
