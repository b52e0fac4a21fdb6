/*
 * Builds QFilter conditions for invoice report queries from the values a report's FilterInfo holds
 * under the keys declared here. Each init method reads one criterion and returns a filter, or null
 * when that criterion is blank, and callers combine the non-null results themselves. The
 * organisation builders share the orgIdsSet field: getOrgFilter fills it from the chosen
 * organisations or the login organisation, and getOrgNameFilter then narrows it to the ids whose
 * name also matches. queryEnterpriseName works apart from the filters, turning the seller or
 * organisation criteria into a set of enterprise names read from bdm_org.
 */
package kd.imc.sim.formplugin.report;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.DateUtils;

/**
 * 报表公共方法
 */
public abstract class AbstractReportDataPlugin extends AbstractReportListDataPlugin {

    /** 开始日期 */
    public static final String KEY_SEARCH_CRITERIA_START_DATE = "startdate";
    /** 结束日期 */
    public static final String KEY_SEARCH_CRITERIA_END_DATE = "enddate";
    /** 组织信息 */
    protected static final String KEY_SEARCH_CRITERIA_ORG = "org";
    /** 发票类型 */
    protected static final String KEY_SEARCH_CRITERIA_INVOICE_KIND = "invoicekind";
    /** 开票设备 */
    protected static final String KEY_SEARCH_CRITERIA_ISSUE_DEVICE = "issuedevice";
    /** 发票性质 */
    protected static final String KEY_SEARCH_CRITERIA_INVOICE_NATURE = "invoicenature";

    /** 当前条件下的所有组织集合 */
    protected HashSet<Object> orgIdsSet = null;

    /** 组织名称 */
    protected String KEY_SEARCH_CRITERIA_ORG_NAME = "org_name";
    /** 项目名称 */
    protected String KEY_SEARCH_CRITERIA_GOODS = "goods";
    /** 项目编码 */
    protected String KEY_SEARCH_CRITERIA_GOODS_CODE = "goodscode";
    /** 购买方名称 */
    protected String KEY_SEARCH_CRITERIA_BUYER_NAME = "buyer_name";
    /** 购买方识别号 */
    protected String KEY_SEARCH_CRITERIA_BUYER_TAX_NO = "buyer_taxno";
    /** 销售方识别号 */
    protected String KEY_SEARCH_CRITERIA_SELLER_TAX_NO = "seller_taxno";
    /** 销售方名称 */
    protected String KEY_SEARCH_CRITERIA_SELLER_NAME = "seller_name";


    /**
     * 构造日期相关过滤条件
     * @Param [filterInfo]
     **/
    protected QFilter initTimePeriodFilter(FilterInfo filterInfo) {
        // The dates are read by the public keys startdate and enddate, which AbstractReportPlugin
        // also uses to validate and prefill the same form fields.
        Date startDate = filterInfo.getDate(KEY_SEARCH_CRITERIA_START_DATE);
        Date endDate = filterInfo.getDate(KEY_SEARCH_CRITERIA_END_DATE);
        return getDateFilter(startDate, endDate);
    }

    /**
     * The dates are only used as a pair. If either is null, both are replaced by the first day of
     * the current month and the end of today, so a half-filled form never leaves the range open.
     */
    private QFilter getDateFilter(Date startDate, Date endDate) {
        //时间维度
        if (null != startDate && null != endDate) {
            // Moving the end date to the end of its day lets invoices issued on that day fall
            // under the "<" bound below; a day-10 end date at midnight becomes the last moment of
            // day 10.
            endDate = DateUtils.getDayEnd(endDate);
        } else {
            Date now = new Date();
            startDate = DateUtils.getFirstDateOfMonth(now);
            endDate = DateUtils.getDayEnd(now);
        }
        QFilter startFilter = new QFilter("issuetime", ">=", startDate);
        QFilter endFilter = new QFilter("issuetime", "<", endDate);
        return startFilter.and(endFilter);
    }

    /**
     * 构造组织维度
     * @Param [filterInfo]
     **/
    protected QFilter initOrgFilter(FilterInfo filterInfo) {
        //组织维度
        DynamicObjectCollection collection = filterInfo.getDynamicObjectCollection(KEY_SEARCH_CRITERIA_ORG);
        String orgName = filterInfo.getString(KEY_SEARCH_CRITERIA_ORG_NAME);
        return getOrgFilter(collection,orgName);
    }

    /**
     * There are three cases. A non-empty org collection gives an "in" filter over its id values
     * and records the same ids in orgIdsSet. An empty collection with an org name returns null and
     * leaves orgIdsSet untouched, so getOrgNameFilter must supply the organisation constraint.
     * Otherwise both the filter and orgIdsSet fall back to the login organisation from
     * RequestContext.
     */
    public QFilter getOrgFilter(DynamicObjectCollection collection,String orgName) {
        int size;
        // The size is captured in the condition so the array can be allocated before the loop; two
        // selected organisations with ids 11 and 12 give orgid in [11, 12] and orgIdsSet {11, 12}.
        if (null != collection && (size = collection.size()) != 0) {
            orgIdsSet = new HashSet<>();
            Object[] ids = new Object[size];
            for (int i = 0; i < collection.size(); i++) {
                Object id = collection.get(i).get("id");
                orgIdsSet.add(id);
                ids[i] = id;
            }
            return new QFilter("orgid", "in",ids);
        } else if (StringUtils.isNotBlank(orgName)) {
            return null;
        } else {
            orgIdsSet = new HashSet<>();
            Object orgId = RequestContext.get().getOrgId();
            orgIdsSet.add(orgId);
            return new QFilter("orgid", "=", orgId);
        }
    }

    /**
     * 构建发票类型过滤条件
     * @Param [filterInfo]
     **/
    protected QFilter initInvoiceKindFilter(FilterInfo filterInfo) {
        //发票类型
        String invoiceKind = filterInfo.getString(KEY_SEARCH_CRITERIA_INVOICE_KIND);
        // A comma marks a multi-value selection. "A,,B" splits into "A", "" and "B", the blank is
        // dropped, and the result is invoicetype in [A, B]. "A," still takes this branch with a
        // single entry, while "A" alone uses equality.
        if (StringUtils.isNotBlank(invoiceKind) && invoiceKind.contains(",")) {
            //发票种类
            String[] array = invoiceKind.split(",");
            Object[] invoiceTypeArray = Arrays.stream(array).filter(o -> StringUtils.isNotBlank(o)).toArray();
            return new QFilter("invoicetype", "in", invoiceTypeArray);
        } else if (StringUtils.isNotBlank(invoiceKind)) {
            return new QFilter("invoicetype", "=", invoiceKind);
        } else {
            return null;
        }
    }

    /**
     * 构造设备相关过滤条件
     * @Param [filterInfo]
     **/
    protected QFilter initIssueDeviceFilter(FilterInfo filterInfo) {
        String issueDevice = filterInfo.getString(KEY_SEARCH_CRITERIA_ISSUE_DEVICE);
        if (StringUtils.isNotBlank(issueDevice)) {
            //开票设备
            if (issueDevice.startsWith(",")) {
                // Leading and trailing commas are cut once each so split yields no empty first
                // entry; ",d1,d2," becomes "d1,d2" and gives jqbh in [d1, d2]. Empty entries
                // between two commas stay in the array.
                issueDevice = issueDevice.substring(1, issueDevice.length());
            }
            if (issueDevice.endsWith(",")) {
                issueDevice = issueDevice.substring(0, issueDevice.length() - 1);
            }
            String[] array = issueDevice.split(",");
            return new QFilter("jqbh", "in", array);
        } else {
            return null;
        }
    }

    /**
     * 构造发票性质相关过滤条件
     * @Param [filterInfo]
     **/
    protected QFilter initInvoiceNatureFilter(FilterInfo filterInfo) {
        //发票性质
        String invoiceNature = filterInfo.getString(KEY_SEARCH_CRITERIA_INVOICE_NATURE);
        if (StringUtils.isNotBlank(invoiceNature)) {
            // An explicit nature value filters invoicestatus directly; with no value, the default
            // below removes voided invoices instead of applying no status filter.
            return new QFilter("invoicestatus", "=", invoiceNature );
        } else {
            return initExcludeCancelInvoiceFilter();
        }
    }

    /**
     * 去除作废发票
     **/
    protected QFilter initExcludeCancelInvoiceFilter() {
        //排除作废
        //状态正常和异常类
        //开票成功
        QFilter issueStatue = new QFilter("issuestatus", "=", IssueStatusEnum.ok.getCode());
        // Both conditions must hold: the status must be in InvoiceStatus.NotInvalidArray and the
        // issue status must equal the code of IssueStatusEnum.ok.
        QFilter qFilter = new QFilter("invoicestatus", "in", InvoiceStatus.NotInvalidArray);
        qFilter = qFilter.and(issueStatue);
        return qFilter;
    }

    /**
     * 构造开票类型相关过滤条件
     * @Param [filterInfo]
     **/
    protected QFilter initBlueOrRedFilter(FilterInfo filterInfo) {
        //开票类型
        String issueType = filterInfo.getString(KEY_SEARCH_CRITERIA_INVOICE_NATURE);
        if (StringUtils.isNotBlank(issueType)) {
            return new QFilter("issuetype", "=", issueType);
        } else {
            return null;
        }
    }


    /**
     * 构造项目名称过滤条件
     * @param filterInfo
     * @return
     */
    protected QFilter initGoodsNameFilter(FilterInfo filterInfo) {
        // 项目名称
        String goodsName = filterInfo.getString(KEY_SEARCH_CRITERIA_GOODS);
        // Goods name and code match as substrings on the invoice's items lines, so "pen" keeps any
        // invoice with an item whose goods name contains "pen".
        if (StringUtils.isNotBlank(goodsName)) {
            return new QFilter("items.goodsname", "like", "%" + goodsName + "%");
        } else {
            return null;
        }
    }

    /**
     * 构造项目编码过滤条件
     * @param filterInfo
     * @return
     */
    protected QFilter initGoodsCodeFilter(FilterInfo filterInfo) {
        //商品编号
        String goodsCode = filterInfo.getString(KEY_SEARCH_CRITERIA_GOODS_CODE);
        if (StringUtils.isNotBlank(goodsCode)) {
            return new QFilter("items.goodscode", "like", "%" + goodsCode + "%");
        } else {
            return null;
        }
    }

    protected QFilter initOrgNameFilter(FilterInfo filterInfo) {
        //组织名称
        String orgName = filterInfo.getString(KEY_SEARCH_CRITERIA_ORG_NAME);
        // When both filters are used, initOrgFilter must run first, because this path reads
        // orgIdsSet and then replaces it.
        return getOrgNameFilter(orgName);
    }

    private QFilter getOrgNameFilter(String orgName) {
        if (StringUtils.isNotBlank(orgName)) {
            HashSet<Object> setCommon = new HashSet<>();
            QFilter nameFilter = new QFilter("name", "like", "%" + orgName + "%");
            // Organisations are looked up in bdm_org by name substring; when nothing matches, null
            // is returned and orgIdsSet keeps its previous content.
            DynamicObject[] objs = BusinessDataServiceHelper.load("bdm_org", "id", nameFilter.toArray());
            if (null != objs && 0 != objs.length) {
                Object[] ids = new Object[objs.length];
                for (int i = 0; i < objs.length; i++) {
                    ids[i] = objs[i].get("id");
                }
                // orgIdsSet becomes the intersection with the earlier set, or every match when no
                // set existed, while the returned filter still lists all matched ids; orgIdsSet
                // {1, 2} and matches {2, 3} give orgIdsSet {2} and orgid in [2, 3].
                for (Object id:ids) {
                    if (null == orgIdsSet) {
                        setCommon.add(id);
                    } else if (orgIdsSet.contains(id)) {
                        setCommon.add(id);
                    }
                }
                orgIdsSet = setCommon;
                return new QFilter("orgid", "in", ids);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 构造购方名称过滤条件
     * @param filterInfo
     * @return
     */
    protected QFilter initBuyerNameFilter(FilterInfo filterInfo) {
        //买方名称
        String buyerName = filterInfo.getString(KEY_SEARCH_CRITERIA_BUYER_NAME);
        if (StringUtils.isNotBlank(buyerName)) {
            return new QFilter("buyername", "like", "%" + buyerName + "%");
        } else {
            return null;
        }
    }

    /**
     * 构造过滤条件购方识别号
     * @param filterInfo
     * @return
     */
    protected QFilter initBuyerTaxNoFilter(FilterInfo filterInfo) {
        //买方识别号
        String buyerTaxNoFilter = filterInfo.getString(KEY_SEARCH_CRITERIA_BUYER_TAX_NO);
        if (StringUtils.isNotBlank(buyerTaxNoFilter)) {
            return new QFilter("buyertaxno", "like", "%" + buyerTaxNoFilter + "%");
        } else {
            return null;
        }
    }

    /**
     * 构造过滤条件销售方名称
     * @param filterInfo
     * @return
     */
    protected QFilter initSellerNameFilter(FilterInfo filterInfo) {

        //卖方名称
        String sellerName = filterInfo.getString(KEY_SEARCH_CRITERIA_SELLER_NAME);
        if (StringUtils.isNotBlank(sellerName)) {
            // Seller criteria are compared against the salername and salertaxno columns by
            // substring.
            return new QFilter("salername", "like", "%" + sellerName + "%");
        } else {
            return null;
        }
    }

    /**
     * 构造过滤条件销售方识别号
     * @param filterInfo
     * @return
     */
    protected QFilter initSellerTaxNoFilter(FilterInfo filterInfo) {

        //卖方识别编号
        String sellerTaxNoFilter = filterInfo.getString(KEY_SEARCH_CRITERIA_SELLER_TAX_NO);
        if (StringUtils.isNotBlank(sellerTaxNoFilter)) {
            return new QFilter("salertaxno", "like", "%" + sellerTaxNoFilter + "%");
        } else {
            return null;
        }
    }

    /**
     * 查询企业名称
     *
     * @param filterInfo
     * @return
     */
    public HashSet<String> queryEnterpriseName(FilterInfo filterInfo) {
        // A null filter gives an empty set without any query.
        if (null == filterInfo) {
            return new HashSet<>(2);
        }
        //卖方名称
        String sellerName = filterInfo.getString(KEY_SEARCH_CRITERIA_SELLER_NAME);
        // The criteria are tried in the order seller name, seller tax number, selected
        // organisations. The first non-blank one decides the query and the rest are ignored; the
        // two text criteria match by substring on the enterprise info of bdm_org.
        if (StringUtils.isNotBlank(sellerName)) {
            QFilter epNameFilter = new QFilter("epinfo.name", "like", "%" + sellerName + "%");
            return initSet(epNameFilter);
        }
        //卖方识别编号
        String sellerTaxNo = filterInfo.getString(KEY_SEARCH_CRITERIA_SELLER_TAX_NO);
        if (StringUtils.isNotBlank(sellerTaxNo)) {
            QFilter taxNoFilter = new QFilter("epinfo.number", "like", "%" + sellerTaxNo + "%");
            return initSet(taxNoFilter);
        }
        DynamicObjectCollection collection = filterInfo.getDynamicObjectCollection(KEY_SEARCH_CRITERIA_ORG);
        QFilter orgIdsFilter = getQFilter(collection);
        return initSet(orgIdsFilter);
    }

    /**
     * Matches bdm_org rows by their primary key id, unlike getOrgFilter, which filters invoice
     * rows on orgid.
     */
    public QFilter getQFilter(DynamicObjectCollection collection) {
        Object[] orgIds = new Object[collection.size()];
        for (int i = 0; i < collection.size(); i++) {
            orgIds[i] = collection.get(i).get("id");
        }
        return new QFilter("id", "in", orgIds);
    }

    private HashSet<String> initSet(QFilter filter) {
        HashSet<String> nameSet = new HashSet<>();
        // Each matching organisation adds its enterprise name. Blank names are skipped and repeats
        // collapse in the set, so two organisations under one enterprise give one entry.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bdm_org", "epinfo.name", filter.toArray());
        for (DynamicObject org : orgs) {
            String epinfoName = org.getString("epinfo.name");
            if (StringUtils.isBlank(epinfoName)) {
                continue;
            }
            nameSet.add(epinfoName);
        }
        return nameSet;
    }

}
