/*
 * Builds the invoice status summary report. Invoices are selected by the time-period filter plus
 * every other report filter that is set. For each seller name, in sorted order, it outputs rows
 * grouped by tax number, invoice type and status with count and sums, followed by one subtotal
 * row. One grand-total row built from all subtotals comes last.
 */
package kd.imc.sim.formplugin.report.plugin;

import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.DBUtils;
import kd.imc.sim.formplugin.report.AbstractReportDataPlugin;

/**
 * 销项发票清单统计表数据源插件：按销方、发票种类和发票状态汇总发票的份数与金额，
 * 每个销方后跟一行小计，最后一行总计。发票状态放在列 issuetype 中，列 taxno 为销方识别号，
 * 下钻（SimStatusReportFormPlugin）按这两列取发票。
 */
public class SimStatusReportDataPlugin extends AbstractReportDataPlugin {

    /**
     * Summed columns in the order the subtotal and total rows expect.
     */
    private static final String[] SUM_FIELDS = {"invoicenum", "invoiceamount", "totaltax", "totalamount"};

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        QFilter filter = initTimePeriodFilter(filterInfo);
        QFilter[] others = {initOrgFilter(filterInfo), initOrgNameFilter(filterInfo), initInvoiceKindFilter(filterInfo),
                initIssueDeviceFilter(filterInfo), initInvoiceNatureFilter(filterInfo), initSellerNameFilter(filterInfo),
                initSellerTaxNoFilter(filterInfo), initBuyerNameFilter(filterInfo), initBuyerTaxNoFilter(filterInfo)};
        for (QFilter other : others) {
            if (other != null) {
                // Each filter left unset by the user comes back null and is skipped; the rest are
                // and-ed onto the time filter.
                filter.and(other);
            }
        }
        String fields = DBUtils.getQueryFields(new String[]{"salername", "salertaxno", "invoicetype", "invoicestatus", "invoiceamount", "totaltax", "totalamount"});
        DataSet set = QueryServiceHelper.queryDataSet(getClass().getName(), "sim_vatinvoice", fields, filter.toArray(), "salertaxno,invoicetype,invoicestatus");
        DataSet resultSet = null;
        DataSet subtotals = null;
        // 销方按名称排序输出
        for (String enterpriseName : new TreeSet<>(queryEnterpriseName(filterInfo))) {
            // Each name works on a copy of the base set, so the base set can be filtered again for
            // the next name.
            DataSet oneNameSet = set.copy().filter(new QFilter("salername", "=", enterpriseName).toString())
                    .groupBy(new String[]{"salername", "salertaxno", "invoicetype", "invoicestatus"})
                    .sum("invoiceamount").sum("totaltax").sum("totalamount").count().finish()
                    .select(new String[]{"salername", "salertaxno as taxno", "invoicetype", "invoicestatus as issuetype",
                            "count as invoicenum", "invoiceamount", "totaltax", "totalamount"});
            // Names without matching invoices produce neither rows nor a subtotal.
            if (oneNameSet.isEmpty()) {
                continue;
            }
            // Example: two status groups with counts 3 and 2 and amounts 100 and 50 give a
            // subtotal of 5 invoices and 150.
            DataSet subtotal = oneNameSet.copy().groupBy(new String[]{"salername"}).sum(SUM_FIELDS[0]).sum(SUM_FIELDS[1])
                    .sum(SUM_FIELDS[2]).sum(SUM_FIELDS[3]).finish()
                    .select(new String[]{"salername", "'' as taxno", "'小计' as invoicetype", "'' as issuetype",
                            "invoicenum", "invoiceamount", "totaltax", "totalamount"});
            // Subtotals are gathered from their own copies, because the subtotal set itself is
            // also unioned into the result.
            subtotals = subtotals == null ? subtotal.copy() : subtotals.union(subtotal.copy());
            // Each seller's rows come first, then that seller's subtotal.
            resultSet = resultSet == null ? oneNameSet.union(subtotal) : resultSet.union(oneNameSet).union(subtotal);
        }
        if (subtotals != null) {
            // Every subtotal row has the same invoicetype, so grouping on it yields exactly one
            // total row.
            DataSet total = subtotals.groupBy(new String[]{"invoicetype"}).sum(SUM_FIELDS[0]).sum(SUM_FIELDS[1])
                    .sum(SUM_FIELDS[2]).sum(SUM_FIELDS[3]).finish()
                    .select(new String[]{"'' as salername", "'' as taxno", "'总计' as invoicetype", "'' as issuetype",
                            "invoicenum", "invoiceamount", "totaltax", "totalamount"});
            resultSet = resultSet.union(total);
        }
        // Null when no seller had any rows.
        return resultSet;
    }
}
