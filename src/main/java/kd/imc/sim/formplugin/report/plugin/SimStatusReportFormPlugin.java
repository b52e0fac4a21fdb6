/*
 * Drives the sales-invoice status report page. On a new page it hides the close button and seeds
 * the organisation and date filters, verifyQuery passes each query through timeVerify, and
 * registerListener attaches this plugin to hyperlinks in the reportlistap grid. A link click reads
 * the date range from the model and the selected organisations from the query filter, takes the
 * seller, tax number, invoice type, organisation name and issue type from the clicked row, and
 * hands them to showInvoice. showInvoice turns these into sim_vatinvoice conditions, loads the
 * matching ids and opens the invoice list restricted to those ids.
 */
package kd.imc.sim.formplugin.report.plugin;

import java.util.ArrayList;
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
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.report.AbstractReportPlugin;

/**
 * 销项发票清单统计表报表插件
 *
 */
public class SimStatusReportFormPlugin extends AbstractReportPlugin implements HyperLinkClickListener {
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return timeVerify(queryParam);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        HiddenButtonHelper.hideClose(this,new String[]{"close"});
        initBaseOrgParamFilter();
        initStartDayFilter();
        initEndDayFilter();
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
        // The organisation selection comes from the report's query parameters rather than the form
        // model, so it reflects the query that produced the clicked row.
        DynamicObjectCollection orgList = filterInfo.getDynamicObjectCollection("org");

        String salername = rowData.getString("salername");
        String taxno = rowData.getString("taxno");
        String invoiceType = rowData.getString("invoicetype");
        String org_Name = rowData.getString("org_name");
        // The row's issuetype column is what gets matched against the invoicestatus field in
        // showInvoice.
        String invoiceStatus = rowData.getString("issuetype");
        showInvoice(startDate,enddate,filterInfo,orgList,salername,taxno,invoiceType,org_Name,invoiceStatus);
    }


    /**
     * 根据查询条件获取相对应的销项发票
     */
    public void showInvoice(Date startDate,Date enddate,FilterInfo filterInfo,DynamicObjectCollection orgList,String salername,String taxno,String invoiceType,String org_Name,String invoiceStatus){
        // Every row condition starts as an equality on the clicked row's values, and only issued
        // invoices (IssueStatusEnum.ok) are ever included.
        QFilter orgFilter =  getOrgFilter(orgList,org_Name);
        QFilter dateFilter =getDateFilter(startDate,enddate);
        QFilter issuedFilter = new QFilter("issuestatus","=", IssueStatusEnum.ok.getCode());
        QFilter sellerTaxNoFilter = new QFilter("salertaxno","=",taxno);
        QFilter sellerNameFilter = new QFilter("salername","=",salername);
        QFilter invoiceTypeFilter = new QFilter("invoicetype","=",invoiceType);
        QFilter invoiceStatusFilter = new QFilter("invoicestatus","=",invoiceStatus);
        SimStatusReportDataPlugin data = new SimStatusReportDataPlugin();
        // Seller names in scope of the current filter; only subtotal and total rows use them.
        HashSet<String> enterpriseName = data.queryEnterpriseName(filterInfo);

        ArrayList<QFilter> qFilters = new ArrayList<>();
        Collections.addAll(qFilters, orgFilter,dateFilter,sellerTaxNoFilter,issuedFilter,sellerNameFilter,invoiceTypeFilter,invoiceStatusFilter);
        //获取小计、总计
        if ("小计".equals(invoiceType) || "总计".equals(invoiceType)){
            qFilters.remove(invoiceStatusFilter);
            qFilters.remove(sellerTaxNoFilter);
            QFilter invoiceTypeFilterAll = new QFilter("invoicetype","in",invoiceTypeArray);
            qFilters.remove(invoiceTypeFilter);
            qFilters.add(invoiceTypeFilterAll);
            if (StringUtils.isBlank(salername)){
                qFilters.remove(sellerNameFilter); //名称为空时去掉销方名称过滤条件
            }
            QFilter allNameFilter = new QFilter("salername","in",enterpriseName.toArray(new String[0]));
            qFilters.add(allNameFilter);
        }

        // Only ids are loaded. If nothing matches, no list page opens; otherwise the list opens
        // with an id in-filter and the isFromGoodsReport parameter.
        DynamicObject[] invoiceArray = BusinessDataServiceHelper.load("sim_vatinvoice","id", qFilters.toArray(new QFilter[0]));
        if (invoiceArray.length > 0) {
            ArrayList<Object> pks = new ArrayList<>();
            for (DynamicObject invoice : invoiceArray) {
                pks.add(invoice.getPkValue());
            }
            //根据发票id查询
            QFilter idFilter = new QFilter("id", "in", pks.toArray());
            HashMap<String,Object> parameter = new HashMap<>();
            parameter.put("isFromGoodsReport","isFromGoodsReport");
            ViewUtil.openListPageByMainPage(this, idFilter, parameter,"sim_vatinvoice",null,null);
        }
    }

    /**
     * 下钻时，组织过滤条件
     */
    public QFilter getOrgFilter(DynamicObjectCollection collection,String orgName) {
        // Collects the id of each selected organisation; with none selected, the current
        // organisation from RequestContext stands in. Example: for selected ids 101 and 102 and an
        // orgName of East, it loads the bdm_org rows whose id is 101 or 102 and whose name
        // contains East, and returns orgid in those matches. If none match, the in-list is empty.
        int size = collection.size();
        Object[] ids = new Object[size];
        for (int i = 0; i < collection.size(); i++) {
            ids[i] = collection.get(i).get("id");
        }
        QFilter filter;
        if (ids.length ==0){
            filter =  new QFilter("id", "=", RequestContext.get().getOrgId());
        }else {
            filter =  new QFilter("id", "in", ids);
        }
        if (StringUtils.isNotBlank(orgName)) {
            QFilter nameFilter = new QFilter("name", "like", "%" + orgName + "%");
            DynamicObject[] array = BusinessDataServiceHelper.load("bdm_org", "id", new QFilter[]{filter, nameFilter});
            ArrayList<Object> list = new ArrayList<>();
            for (DynamicObject org : array) {
                list.add(org.getPkValue());
            }
            return new QFilter("orgid", "in", list.toArray(new Object[0]));
        }
        // Without a name, the invoice condition uses the selected ids directly on orgid, or the
        // current organisation when none were selected.
        if (ids.length ==0){
            return  new QFilter("orgid", "=", RequestContext.get().getOrgId());
        }else {
            return  new QFilter("orgid", "in", ids);
        }
    }
}
