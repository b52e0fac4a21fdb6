/*
 * Drives the invoicing page outside item pricing. It fills page fields from an existing invoice
 * for the wait-edit, reissue, copy and red flows, and it resets or switches the issue type. It
 * also looks up goods, buyer titles, credit quota and the next invoice number, and relays events
 * to the custom control "customcontrolap". bindInvoice is the common loader: it writes head fields
 * into the model, caches the items as issueItemData and sends them to the control in one init
 * event. Page cache keys such as has_change_issue_type and issueItemData are shared with the other
 * control classes shown.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.issuing.helper.ViewBuildInvoiceHelper;

/**
 * 开票界面控制
 */
public class CreateInvoiceControl {

    /**
     * 开票项（bdm_goods_info）选择返回：项目名称 xmmc（*简称*名称）、商品编码 spbm、规格型号 ggxh、单位 dw、税率 sl
     */
    public static Map<String, Object> handleGoodsCodeCloseCallBack(ClosedCallBackEvent event, AbstractFormPlugin plugin) {
        Map<String, Object> goods = new HashMap<>(8);
        // Only the first selected row is used; if the record no longer exists, an empty map is
        // returned.
        DynamicObject info = BusinessDataServiceHelper.loadSingle(((ListSelectedRowCollection) event.getReturnData()).get(0).getPrimaryKeyValue(),
                "bdm_goods_info");
        if (info == null) {
            return goods;
        }
        String shortName = info.getString("taxcodeshortname");
        // With a short name, the project name becomes *short*name, e.g. short "A" and name "B"
        // give "*A*B"; without one, it is just the name.
        goods.put("xmmc", StringUtils.isBlank(shortName) ? info.getString("name") : "*" + shortName + "*" + info.getString("name"));
        goods.put("spbm", info.getString("taxcode"));
        goods.put("ggxh", info.getString("specification"));
        goods.put("dw", info.getString("unit"));
        goods.put("sl", info.get("taxrate"));
        return goods;
    }

    private static final String CUSTOM_CONTROL = "customcontrolap";

    /** 新开蓝票：开票类型蓝票、含税 */
    public static void normalBlueInvoiceInitData(AbstractFormPlugin plugin) {
        // The flag is set before issuetype is written.
        plugin.getPageCache().put("has_change_issue_type", "yes");
        plugin.getModel().setValue("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
        plugin.getModel().setValue("hsbz", "1");
    }

    /** 开票人：未填时为开票企业的开票人，再无为当前用户 */
    public static void initDrawer(AbstractFormPlugin plugin) {
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(CreateInvoiceBaseControl.getOrgIdByView(plugin));
        // Falls back to the current user's name when there is no seller info or its drawer is
        // blank; setIfBlank still keeps any drawer already on the page.
        String drawer = saleInfo == null || StringUtils.isBlank(saleInfo.getDrawer()) ? RequestContext.get().getUserName() : saleInfo.getDrawer();
        CreateInvoiceBaseControl.setIfBlank(plugin, "drawer", drawer);
    }

    public static void changeInvoiceType(String invoiceType, AbstractFormPlugin plugin) {
        // Field visibility and the buyer tax number requirement are updated first, then the
        // control is told the new type.
        CreateInvoiceBaseControl.updateInvoiceTypeView(InvoiceUtils.isSpecialInvoice(invoiceType), invoiceType, plugin.getView());
        Map<String, Object> showData = new HashMap<>(4);
        showData.put("eventkey", "setinvoicetype");
        showData.put("invoicetype", invoiceType);
        ViewUtil.bindDataToHtml(plugin, showData, CUSTOM_CONTROL);
    }

    /** 征税方式改变后通知控件重算明细 */
    public static void changeZsff(String taxedType, AbstractFormPlugin plugin, IFormView view) {
        Map<String, Object> showData = new HashMap<>(4);
        showData.put("eventkey", "setzsfs");
        showData.put("zsfs", taxedType);
        ViewUtil.bindDataToHtml(plugin, showData, CUSTOM_CONTROL);
    }

    /** 开票：向控件要明细（控件以 openinvoice 事件带回明细），开票按钮在开完前不可用 */
    public static void doIssueInvoice(AbstractFormPlugin plugin, Map<String, Object> showDataMap) {
        // eventkey is added to the caller's map, so that map is changed in place.
        showDataMap.put("eventkey", "openinvoice");
        ViewUtil.bindDataToHtml(plugin, showDataMap, CUSTOM_CONTROL);
        plugin.getView().setEnable(Boolean.FALSE, "openinvoice");
    }

    /** 清空购方、备注、合计与明细 */
    public static void flushPageData(AbstractFormPlugin plugin) {
        // Buyer fields and remark become null, while the totals below become zero rather than
        // null.
        for (String field : new String[]{"buyername", "buyertaxno", "buyeraddr", "buyerbank", "buyeremail", "buyerphone", "remark"}) {
            plugin.getModel().setValue(field, null);
        }
        for (String field : new String[]{"invoiceamount", "totaltax", "totalamount"}) {
            plugin.getModel().setValue(field, BigDecimal.ZERO);
        }
        // Removing the cached items and flushing the control together keeps the page and the
        // control in step.
        plugin.getPageCache().remove("issueItemData");
        Map<String, Object> showData = new HashMap<>(2);
        showData.put("eventkey", "flush");
        ViewUtil.bindDataToHtml(plugin, showData, CUSTOM_CONTROL);
    }

    /** 回到蓝票，票种为给定的 */
    public static void selectBlueInvoice(String invoiceType, AbstractFormPlugin plugin, IFormView view) {
        plugin.getPageCache().put("has_change_issue_type", "yes");
        plugin.getModel().setValue("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
        // The type is written only when it differs from the current value; switching back to the
        // same type leaves the field alone.
        if (!invoiceType.equals(plugin.getModel().getValue("invoicetype"))) {
            plugin.getModel().setValue("invoicetype", invoiceType);
        }
    }

    /** 数电剩余授信额度：开票企业的授信额度（creditquota）减本月已开具的数电发票价税合计 */
    public static void setCreditQuota(AbstractFormPlugin plugin) {
        DynamicObject enterprise = TaxUtils.getEpInfoByOrg(CreateInvoiceBaseControl.getOrgIdByView(plugin));
        // If the org has no enterprise, the quota field is left as it is.
        if (enterprise == null) {
            return;
        }
        Date now = new Date();
        // Sums totalamount of issued (ok) all-e invoices for this seller tax number from the start
        // of the month. With "d" as the day of month, day 17 gives an offset of 1-17 = -16 from
        // today's truncated date. An empty result sums to zero, so the full quota is shown.
        BigDecimal used = QueryServiceHelper.query("sim_vatinvoice", "totalamount", new QFilter("salertaxno", "=", enterprise.getString("number"))
                .and("invoicetype", "in", InvoiceUtils.getAllEInvoiceType()).and("issuestatus", "=", IssueStatusEnum.ok.getCode())
                .and("issuetime", ">=", DateUtils.addDay(DateUtils.trunc(now), 1 - Integer.parseInt(DateUtils.format(now, "d")))).toArray())
                .stream().map(r -> r.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        plugin.getModel().setValue("creditquota", enterprise.getBigDecimal("creditquota").subtract(used));
    }

    /** 下一张发票的代码与号码（税控票，选了设备时） */
    public static void setNextInvoiceCodeNo(IFormView view) {
        String taxNo = (String) view.getModel().getValue("salertaxno");
        // Both a seller tax number and a device are needed; otherwise nothing is requested and the
        // fields keep their values.
        if (StringUtils.isBlank(taxNo) || StringUtils.isBlank(view.getModel().getValue("jqbh"))) {
            return;
        }
        JSONObject request = new JSONObject();
        request.put("request_path", AllEleInterfaceTypeEnum.INVOICE_NEXT_NO.getRequestPath());
        // Besides request_path, the request carries these four page values.
        for (String field : new String[]{"salertaxno", "invoicetype", "iselepaper", "jqbh"}) {
            request.put(field, view.getModel().getValue(field));
        }
        JSONObject next = AllEleServiceHelper.doPost(taxNo, request, JSONObject.class).getData();
        // Only the code and number are taken from the reply's data.
        view.getModel().setValue("invoicecode", next.getString("invoicecode"));
        view.getModel().setValue("invoiceno", next.getString("invoiceno"));
    }

    public static void setNextInvoiceCodeNoNull(IFormView view) {
        view.getModel().setValue("invoicecode", null);
        view.getModel().setValue("invoiceno", null);
    }

    /** 待开发票进入编辑：页面取待开发票的单据头与明细，开票沿用其流水号 */
    public static void batchJumpShowView(Object invoiceBatchFid, AbstractFormPlugin plugin) {
        DynamicObject waitInvoice = BusinessDataServiceHelper.loadSingle(invoiceBatchFid, "sim_vatinvoice");
        if (waitInvoice == null) {
            throw new KDBizException(ResManager.loadKDString("待开发票不存在", "CreateInvoiceControl_0", "imc-sim-formplugin"));
        }
        // Head and items are loaded first; the cache entries below keep the wait invoice's serial
        // number, device and terminal for the later issue.
        bindInvoice(plugin, waitInvoice);
        plugin.getPageCache().put("batchOrderNo", waitInvoice.getString("orderno"));
        plugin.getPageCache().put("waitInvoiceJQBH", waitInvoice.getString("jqbh"));
        plugin.getPageCache().put("waitInvoiceTerminalNo", waitInvoice.getString("terminalno"));
    }

    /** 作废重开：页面取作废发票的单据头与明细 */
    public static void bindViewFromReIssue(String orderNo, Object invalidPrimaryKey, AbstractFormPlugin plugin) {
        DynamicObject invalid = BusinessDataServiceHelper.loadSingle(invalidPrimaryKey, "sim_vatinvoice");
        if (invalid == null) {
            throw new KDBizException(ResManager.loadKDString("作废发票不存在", "CreateInvoiceControl_1", "imc-sim-formplugin"));
        }
        bindInvoice(plugin, invalid);
        // Set after bindInvoice, so the given serial number replaces whatever the loaded head
        // fields wrote.
        plugin.getModel().setValue("orderno", orderNo);
    }

    /** 发票的单据头写入页面，明细缓存并送给控件 */
    static void bindInvoice(AbstractFormPlugin plugin, DynamicObject invoice) {
        // The flag covers only the head-field writes and is reset to empty right after them.
        plugin.getPageCache().put("has_change_issue_type", "yes");
        for (String field : ViewBuildInvoiceHelper.HEAD_FIELDS) {
            // Head fields the record lacks are skipped, leaving those page values as they were.
            if (invoice.containsProperty(field)) {
                plugin.getModel().setValue(field, invoice.get(field));
            }
        }
        plugin.getPageCache().put("has_change_issue_type", "");
        JSONArray items = new JSONArray();
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            JSONObject line = new JSONObject(true);
            for (String field : ViewBuildInvoiceHelper.ITEM_FIELDS) {
                // Every listed item field is copied, including null values.
                line.put(field, item.get(field));
            }
            items.add(line);
        }
        plugin.getPageCache().put("issueItemData", items.toJSONString());
        // The control receives hsbz and taxedtype as they stand after the head fields were
        // written.
        CreateInvoiceCustomViewControl.initCustomViewData(plugin, (String) plugin.getModel().getValue("hsbz"),
                (String) plugin.getModel().getValue("taxedtype"), items);
    }

    /** 选定的发票卷（发票卷选择页面返回） */
    public static void handleSelectInvoiceVolumn(ClosedCallBackEvent event, AbstractFormPlugin plugin) {
        // String.valueOf turns a null return into the text "null".
        plugin.getPageCache().put("invoiceVolumn", String.valueOf(event.getReturnData()));
    }

    /** 按购方名称查购方抬头（bdm_invoice_title），送给控件 */
    public static void queryBuyerTitle(String buyerName, String eventKey, AbstractFormPlugin plugin, String pageId) {
        // A null name becomes an empty search that matches every title; each row is copied into a
        // plain map for the control.
        List<Map<String, Object>> titles = QueryServiceHelper.query("bdm_invoice_title", "name,taxno,address,bank",
                new QFilter("name", "like", "%" + (buyerName == null ? "" : buyerName) + "%").toArray()).stream()
                .map(row -> new HashMap<>(row.values())).collect(Collectors.toList());
        Map<String, Object> showData = new HashMap<>(4);
        showData.put("eventkey", eventKey);
        showData.put("titles", titles);
        ViewUtil.bindDataToHtml(plugin, showData, CUSTOM_CONTROL);
    }
}
