/*
 * Builds the vehicle invoice statistics data set from sim_vatinvoice_vehicles. initFilters
 * combines the report's time period, organisation and invoice-kind conditions with an
 * issued-status condition. query loads the matching rows once, then for each in-scope enterprise
 * name it groups the first type group by seller and the second by issuer, and appends a per-name
 * subtotal labelled 小计. A single 总计 row summing all subtotals comes last. For each name, rows come
 * out in this order: first-group rows, second-group rows, then the subtotal.
 */
package kd.imc.sim.formplugin.report.plugin;

import java.util.HashSet;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.DBUtils;
import kd.imc.sim.formplugin.report.AbstractReportDataPlugin;

/**
 * 机动车发票统计表数据源插件
 *
 */
public class SimVehicleReportDataPlugin  extends AbstractReportDataPlugin {
    /**
     * Logger for this class
     */
    private static final Log LOGGER = LogFactory.getLog(SimVehicleReportDataPlugin.class);
    /**
     * Type codes whose invoices are matched to an enterprise by seller name (salername).
     */
    private static final String[] vehicleInvoiceType = {"83xdp", "06xdp", "006"};
    /**
     * Type codes whose invoices are matched to an enterprise by issuer name (issuename) instead.
     */
    private static final String[] usedCarInvoiceType= {"84xdp", "51xdp"};
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable {
        QFilter baseFilter = initFilters(reportQueryParam);
        HashSet<String> enterpriseNames = queryEnterpriseName(reportQueryParam.getFilter());
        String fields = DBUtils.getQueryFields(new String[]{"salername", "salertaxno", "issuename", "issuetaxno", "totalamount", "invoiceamount", "totaltax", "invoicetype", "invoicestatus"});
        DataSet set =  QueryServiceHelper.queryDataSet(getClass().getName(), "sim_vatinvoice_vehicles", fields, baseFilter.toArray(), null);

        QFilter filter = new QFilter("invoicetype", "in", vehicleInvoiceType);
        QFilter usedCarFilter = new QFilter("invoicetype", "in", usedCarInvoiceType);
        DataSet resultSet = null;
        DataSet totalSet = null;
        // With no enterprise names the loop never runs, totalSet stays null and the method returns
        // null.
        for(String enterpriseName : enterpriseNames){
            DataSet smallCountSet = null;

            // The base set is copied before each filter so it stays readable for the second type
            // group and for later names.
            DataSet copy = set.copy();
            DataSet vehicleDataSet = copy.filter(filter.toString());
            QFilter nameFilter = new QFilter("salername", "=", enterpriseName);
            DataSet oneNameSet = vehicleDataSet.filter(nameFilter.toString());
            oneNameSet = oneNameSet.groupBy(new String[]{"salername", "salertaxno", "invoicetype","invoicestatus"}).sum("totaltax")
                    .sum("invoiceamount").sum("totalamount").count().finish();
            // Seller columns are renamed to issuename and issuetaxno so these rows can be unioned
            // with the issuer-grouped rows; the form plugin reads both kinds from the same
            // columns.
            oneNameSet = oneNameSet.select(new String[]{"salername as issuename", "salertaxno as issuetaxno", "invoicetype", "invoicestatus",
                    "count as invoicenum", "invoiceamount", "totaltax", "totalamount"});
            // 合并结果
            if (null == resultSet) {
                resultSet = oneNameSet;
            } else {
                resultSet = resultSet.union(oneNameSet);
            }
            smallCountSet = oneNameSet.copy();

            DataSet copyUsedCarSet = set.copy();
            DataSet usedCarDataSet = copyUsedCarSet.filter(usedCarFilter.toString());
            nameFilter = new QFilter("issuename", "=", enterpriseName);
            oneNameSet = usedCarDataSet.filter(nameFilter.toString());
            oneNameSet = oneNameSet.groupBy(new String[]{"issuename", "issuetaxno", "invoicetype","invoicestatus"}).sum("totaltax")
                    .sum("invoiceamount").sum("totalamount").count().finish();
            oneNameSet = oneNameSet.select(new String[]{"issuename", "issuetaxno", "invoicetype", "invoicestatus",
                    "count as invoicenum", "invoiceamount", "totaltax", "totalamount"});

            // Subtotal example: name A has two first-group invoices of 100 each and one
            // second-group invoice of 50. The grouped rows carry invoicenum 2 and 1, and grouping
            // on issuename yields one row with invoicenum 3 and invoiceamount 250.
            smallCountSet = smallCountSet.union(oneNameSet.copy()).groupBy(new String[]{"issuename"})
                    .sum("invoicenum").sum("invoiceamount").sum("totaltax").sum("totalamount").finish();
            smallCountSet = smallCountSet.select(new String[]{"issuename", "'' as issuetaxno", "'小计' as invoicetype", "'' as invoicestatus",
                    "invoicenum",  "invoiceamount", "totaltax", "totalamount"});

            if(null == totalSet){
                totalSet = smallCountSet.copy();
            }else{
                totalSet = totalSet.union(smallCountSet.copy());
            }

            // 合并结果
            if (null == resultSet) {
                resultSet = oneNameSet;
            } else {
                resultSet = resultSet.union(oneNameSet).union(smallCountSet);
            }
        }
        if(null != totalSet){
            // Every subtotal row has invoicetype 小计, so grouping on it collapses them all into one
            // grand-total row.
            totalSet = totalSet.groupBy(new String[]{"invoicetype"}).sum("invoicenum").sum("invoiceamount").sum("totaltax").sum("totalamount").finish();
            totalSet = totalSet.select(new String[]{"'' as issuename", "'' as issuetaxno", "'总计' as invoicetype", "'' as invoicestatus",
                    "invoicenum", "invoiceamount", "totaltax", "totalamount"});
            resultSet =  resultSet.union(totalSet);
        }
        return resultSet;
    }

    /**
     * The time-period condition is the base and is not null-checked; the org and invoice-kind
     * conditions are added only when the filter yields one.
     */
    private QFilter initFilters(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();
        QFilter resultFilter = initTimePeriodFilter(filterInfo);

        QFilter orgFilter = initOrgFilter(filterInfo);
        if(null != orgFilter){
            resultFilter = resultFilter.and(orgFilter);
        }

        QFilter invoiceKindFilter = initInvoiceKindFilter(filterInfo);
        if(null != invoiceKindFilter){
            resultFilter = resultFilter.and(invoiceKindFilter);
        }
        //已开具发票
        resultFilter.and("issuestatus", "=", IssueStatusEnum.ok.getCode());
        return resultFilter;
    }

}
