/*
 * Drives the vehicle invoice statistics page built on the rows from SimVehicleReportDataPlugin.
 * New pages hide the close button and seed the organisation and date filters, queries pass through
 * timeVerify, and hyperlink clicks in the reportlistap grid drill into sim_vatinvoice_vehicles. A
 * click takes the name, type and status from the row's issuename, invoicetype and invoicestatus
 * columns. showInvoice then builds conditions that match an ordinary row, a per-name subtotal or
 * the grand total, and opens the invoice list restricted to the matching ids. Closing the page
 * drops the cache entry keyed by its page id.
 */
package kd.imc.sim.formplugin.report.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.report.AbstractReportPlugin;

/**
 * 机动车发票统计表报表插件
 *
 */
public class SimVehicleReportFormPlugin extends AbstractReportPlugin implements HyperLinkClickListener {
    @Override
    public void afterCreateNewData(EventObject e) {
        HiddenButtonHelper.hideClose(this,new String[]{"close"});
        initBaseOrgParamFilter();
        initStartDayFilter();
        initEndDayFilter();
    }

    @Override
    public void destory() {
        // Removes this page's CacheHelper entry before the parent teardown runs.
        String pageId = getView().getPageId();
        CacheHelper.remove(pageId);
        super.destory();
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return timeVerify(queryParam);
    }

    @Override
    public void registerListener(EventObject e) {
        ReportList entryGrid = this.getView().getControl("reportlistap");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        //行信息
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        //获取过滤条件数据
        IDataModel model = getModel();
        Date startDate = (Date)  model.getValue("startdate");
        Date enddate = (Date)  model.getValue("enddate");
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        DynamicObjectCollection orgList = filterInfo.getDynamicObjectCollection("org");
        // The data plugin puts seller names for one type group and issuer names for the other into
        // issuename, so showInvoice matches this value against one of two fields. The organisation
        // name is passed as null.
        String salername = rowData.getString("issuename");
        String taxno = rowData.getString("issuetaxno");
        String invoiceType = rowData.getString("invoicetype");

        String invoiceStatus = rowData.getString("invoicestatus");
        showInvoice(startDate,enddate,filterInfo,orgList,salername,taxno,invoiceType,null,invoiceStatus);
    }


    /**
     * 根据查询条件获取相对应的销项发票
     */
    public void showInvoice(Date startDate,Date enddate,FilterInfo filterInfo,DynamicObjectCollection orgList,String salername,String taxno,String invoiceType,String org_Name,String invoiceStatus){

        QFilter orgFilter =  getOrgFilter(orgList);
        QFilter dateFilter =getDateFilter(startDate,enddate);
        ArrayList<QFilter> qFilters = new ArrayList<>();
        QFilter issuedFilter = new QFilter("issuestatus","=", IssueStatusEnum.ok.getCode());
        //筛选钩稽方条件
        QFilter sellerNameFilter = null;
        if(StringUtils.isNotBlank(salername)){
            if (InvoiceUtils.isUsedCarInvoice( invoiceType)) {
                sellerNameFilter = new QFilter("issuename","=",salername);
                qFilters.add(sellerNameFilter);
            }
            if (InvoiceUtils.isVehicleInvoice(invoiceType)) {
                sellerNameFilter = new QFilter("salername","=",salername);
                qFilters.add(sellerNameFilter);
            }
        }

        QFilter invoiceTypeFilter = new QFilter("invoicetype","=",invoiceType);
        QFilter invoiceStatusFilter = new QFilter("invoicestatus","=",invoiceStatus);
        SimStatusReportDataPlugin data = new SimStatusReportDataPlugin();
        // In-scope enterprise names; only the total row uses them.
        HashSet<String> enterpriseName = data.queryEnterpriseName(filterInfo);
        Collections.addAll(qFilters, orgFilter,dateFilter,issuedFilter,invoiceTypeFilter,invoiceStatusFilter);
        //获取小计、总计
        if ("小计".equals(invoiceType) || "总计".equals(invoiceType)){
            qFilters.remove(invoiceStatusFilter);
            qFilters.remove(invoiceTypeFilter);
            qFilters.remove(orgFilter);
            if(null != sellerNameFilter){
                qFilters.remove(sellerNameFilter);
            }
            DynamicObjectCollection collection = filterInfo.getDynamicObjectCollection("org");
            SimVehicleReportDataPlugin dataPlugin = new SimVehicleReportDataPlugin();

            // The types chosen in the invoicekind field narrow the search. The value is split on
            // commas and blank parts are dropped, so "a,,b" gives a and b. With the field blank,
            // no type condition applies.
            String invoiceTypeStrs = (String) getModel().getValue("invoicekind");
            if(StringUtils.isNotBlank(invoiceTypeStrs)){
                String[] invoiceTypeArray = invoiceTypeStrs.split(",");
                Object[] invoiceTypeArrays = Arrays.stream(invoiceTypeArray).filter(o -> StringUtils.isNotBlank(o)).toArray();
                if(invoiceTypeArray.length>0){
                    qFilters.add(new QFilter("invoicetype", "in", invoiceTypeArrays));
                }
            }
            // A subtotal is per name, so an invoice counts whether the name is its seller or its
            // issuer. This matches how the data plugin builds subtotals from both type groups.
            if("小计".equals(invoiceType)){
                QFilter allNameFilter = new QFilter("salername","=",salername).or("issuename","=",salername);
                qFilters.add(allNameFilter);
                // Here the organisation condition comes from the data plugin's getOrgFilter, not
                // from this class's.
                QFilter orgIdFilter = dataPlugin.getOrgFilter(collection, null);
                qFilters.add(orgIdFilter);
            }
            if("总计".equals(invoiceType)){
                QFilter orgIdFilter = dataPlugin.getOrgFilter(collection, null);
                qFilters.add(orgIdFilter);
                // The total covers every in-scope name, again as either seller or issuer.
                QFilter allNameFilter = new QFilter("salername","in",enterpriseName.toArray(new String[0]))
                        .or("issuename","in",enterpriseName.toArray(new String[0]));
                qFilters.add(allNameFilter);
            }
        }

        // Only ids are loaded; when nothing matches, no list page opens.
        DynamicObject[] invoiceArray = BusinessDataServiceHelper.load("sim_vatinvoice_vehicles", "id", qFilters.toArray(new QFilter[0]));
        if (invoiceArray.length > 0) {
            ArrayList<Object> pks = new ArrayList<>();
            for (DynamicObject invoice : invoiceArray) {
                pks.add(invoice.getPkValue());
            }
            //根据发票id查询
            QFilter idFilter = new QFilter("id", "in", pks.toArray());
            HashMap<String,Object> parameter = new HashMap<>();
            parameter.put("isFromGoodsReport","isFromGoodsReport");
            ViewUtil.openListPageByMainPage(this, idFilter, parameter,"sim_vatinvoice_vehicles",null,null);
        }
    }

    /**
     * 下钻时，组织过滤条件
     */
    public QFilter getOrgFilter(DynamicObjectCollection collection) {
        // Returns orgid in the selected organisation ids, or the current organisation from
        // RequestContext when none are selected. Ordinary rows use this condition; subtotal and
        // total rows replace it.
        int size = collection.size();
        Object[] ids = new Object[size];

        for (int i = 0; i < collection.size(); i++) {
            ids[i] = collection.get(i).get("id");
        }

        QFilter filter;
        if (ids.length ==0){
            filter =  new QFilter("orgid", "=", RequestContext.get().getOrgId());
        }else {
            filter =  new QFilter("orgid", "in", ids);
        }

        return filter;
    }

}
