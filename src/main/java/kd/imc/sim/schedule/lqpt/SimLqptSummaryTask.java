/*
 * Builds a monthly invoice summary for each enterprise on the LQPT direct issuing channel and,
 * early in the month, confirms the previous month's summaries. execute takes a cluster lock and
 * has getSummaryConfirmDateConig map tax numbers to organizations and collect the organizations
 * due for confirmation. It then calls summaryInvoiceByDate once or twice to rebuild
 * sim_lqpt_summary rows from successfully issued sim_vatinvoice rows, replacing unconfirmed rows
 * and leaving confirmed ones (status "1") alone. Before the 13th, the previous month's unconfirmed
 * rows of the due organizations go through the summary_confirm operation.
 */
package kd.imc.sim.schedule.lqpt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.table.EnterPriseBaseInfoConstant;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 乐企平台汇总定时任务
 * @ClassName: SimLqptSummaryTask
 * @Description: 发票统计
 **/
public class SimLqptSummaryTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(SimLqptSummaryTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // The lock is named after the class, so runs of this task do not overlap; a run that
        // cannot get it returns at once without summarizing.
        try(DLock lock = DLock.create(SimLqptSummaryTask.class.getSimpleName())) {
            if (!lock.tryLock()) {
                return;
            }
            DynamicObject[] epInfos = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo",
                    String.join(",", "number", "enterpriserole"),
                    new QFilter("issuechannel", "in", EnterPriseBaseInfoConstant.LQPT_CHANNEL_DIRECT).toArray());
            if (epInfos.length == 0) {
                if (logger.isInfoEnabled()) {
                    logger.info("未查询到开票通道为乐企的企业，无需汇总计算");
                }
                return;
            }
            if (logger.isInfoEnabled()) {
                logger.info("开始执行乐企汇总定时任务");
            }
            // The day of month is read once and drives three choices: which organizations may
            // confirm, whether the previous month is re-summarized, and whether confirmation runs
            // at all.
            int dayOfMonth = LocalDate.now().getDayOfMonth();
            List<Long> confirmOrgIds = new ArrayList<>(1);
            HashMap<String, DynamicObject> orgMap = new HashMap<>(epInfos.length);
            // Fills orgMap (tax number to organization) and confirmOrgIds; summaryInvoiceByDate
            // relies on orgMap, so this call must come first.
            getSummaryConfirmDateConig(epInfos, confirmOrgIds, orgMap, dayOfMonth);
            // 获取配置参数，汇总日期
            String summaryDay = ImcConfigUtil.getValue("bdm_lqpt", "summary_day");
            Date today;
            if (StringUtils.isNotBlank(summaryDay)) {
                today = DateUtils.handleDate(summaryDay);
            } else {
                today = new Date();
                // Passing the 1st of the current month makes summaryInvoiceByDate cover the whole
                // previous month, since it takes the month of the day before its argument; on the
                // 1st the call below already does that, hence the exclusion.
                if (dayOfMonth != 1 && dayOfMonth < 13) {// 非月初且13号前，先汇总上一个月，再汇总当前月
                    summaryInvoiceByDate(epInfos, DateUtils.getFirstDateOfMonth(today), orgMap);
                }
            }
            // 当前月截止到昨天
            summaryInvoiceByDate(epInfos, today, orgMap);
            // Only organizations in confirmOrgIds, whose configured confirmation day is not after
            // today, get their previous-month rows confirmed.
            if (dayOfMonth < 13) {// 13号前，对已到确认日期的组织执行上月未确认汇总数据的确认
                Date preMonth = DateUtils.addMonth(new Date(), -1);
                Date preMonthFirstDay = DateUtils.getFirstDateOfMonth(preMonth);
                Date preMonthLastDay = DateUtils.getLastDateOfMonth(preMonth);
                // summarymonth holds the first day of its month, so this range selects the
                // previous month's rows; rows with status "1" are already confirmed.
                QFilter qFilter = new QFilter("summarymonth", ">=", preMonthFirstDay)
                        .and("summarymonth", "<", preMonthLastDay)
                        .and("summarystatus", "!=", "1")
                        .and("org", "in", confirmOrgIds);
                DynamicObject[] summaryArr = BusinessDataServiceHelper.load("sim_lqpt_summary",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_lqpt_summary"), qFilter.toArray());
                OperationServiceHelper.executeOperate("summary_confirm",
                        "sim_lqpt_summary", summaryArr, null);
            }
        }
    }

    /**
     * 按月汇总发票
     *
     * @param epInfos
     * @param today
     * @param orgMap
     */
    private void summaryInvoiceByDate(DynamicObject[] epInfos, Date today, HashMap<String, DynamicObject> orgMap) {
        logger.info(String.format("开始查询%s的汇总数据", DateUtils.format(today, "yyyy-MM")));
        // The month comes from the day before the cut-off, and the range stops before the cut-off
        // day: a cut-off on the 10th covers the 1st to the 9th of that month, while a cut-off on
        // the 1st covers the whole previous month.
        Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.addDay(today, -1));
        QFilter summaryQfilter = new QFilter("issuetime", ">=", firstDayOfMonth)
                .and("issuetime", "<", DateUtils.trunc(today))
                .and("issuestatus", "=", IssueStatusEnum.ok.getCode())
                .and("issuesource","=","13");
        String selectField = String.join(",", "invoiceamount", "totaltax");

        // Keyed by the enterprise's primary key, so each enterprise gets at most one new summary
        // row per call.
        Map<Object, DynamicObject> summaryMap = new HashMap<>(epInfos.length);
        DynamicObject summary;
        for (DynamicObject epInfo : epInfos) {
            String taxNo = epInfo.getString("number");
            // Enterprises whose organization lookup failed in getSummaryConfirmDateConig have no
            // entry and are not summarized.
            DynamicObject org = orgMap.get(taxNo);
            if (null == org) {
                logger.info(String.format("税号%s未查询到组织信息", epInfo.getString("number")));
                continue;
            }
            // 是否存在已确认发票汇总数据
            QFilter qFilter = new QFilter("epinfo", "=", epInfo.getPkValue())
                    .and("summarymonth", ">=", firstDayOfMonth)
                    .and("summarymonth", "<", DateUtils.trunc(today))
                    .and("summarystatus", "=", "1");
            // 存在确认状态
            if (QueryServiceHelper.exists("sim_lqpt_summary", qFilter.toArray())) {
                // A confirmed row for the month freezes that enterprise's figures: no new row is
                // built, and it stays out of the delete below.
                logger.info(String.format("税号%s存在已确认的汇总数据", epInfo.getString("number")));
                continue;
            }
            qFilter = new QFilter("salertaxno", "=", taxNo)
                    .and("issuestatus", "=", IssueStatusEnum.ok.getCode());
            // Combined with summaryQfilter, only this seller's issued invoices in the month range
            // are read; try-with-resources closes the data set.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(SimLqptSummaryTask.class + taxNo, "sim_vatinvoice",
                    selectField, new QFilter[]{qFilter, summaryQfilter}, null)) {
                int blueNum = 0, redNum = 0;
                BigDecimal blueAmount = BigDecimal.ZERO, blueTax = BigDecimal.ZERO, redAmount = BigDecimal.ZERO, redTax = BigDecimal.ZERO, amount, tax;
                if (!dataSet.isEmpty()) {
                    for (Row row : dataSet) {
                        // Both values are rounded to two decimals with HALF_UP before summing,
                        // e.g. 10.005 becomes 10.01, so totals are sums of rounded values.
                        amount = row.getBigDecimal("invoiceamount").setScale(2, RoundingMode.HALF_UP);
                        tax = row.getBigDecimal("totaltax").setScale(2, RoundingMode.HALF_UP);
                        // A positive amount counts as blue; zero or negative counts as red, and
                        // red totals keep their sign.
                        if (amount.compareTo(BigDecimal.ZERO) > 0) {// 蓝票
                            blueNum++;
                            blueAmount = blueAmount.add(amount);
                            blueTax = blueTax.add(tax);
                        } else {// 红票
                            redNum++;
                            redAmount = redAmount.add(amount);
                            redTax = redTax.add(tax);
                        }
                    }
                }
                // 新建并赋值
                summary = BusinessDataServiceHelper.newDynamicObject("sim_lqpt_summary");
                // A row is built even when no invoices matched, giving zero counts and amounts for
                // the month; status "0" marks it unconfirmed.
                summary.set("epinfo", epInfo.getPkValue());
                summary.set("summarymonth", firstDayOfMonth);
                summary.set("org", org.getPkValue());
                summary.set("enterpriserole", epInfo.getString("enterpriserole"));
                summary.set("bluenum", blueNum);
                summary.set("blueamount", blueAmount);
                summary.set("bluetax", blueTax);
                summary.set("rednum", redNum);
                summary.set("redamount", redAmount);
                summary.set("redtax", redTax);
                summary.set("summarystatus", "0");
                summaryMap.put(epInfo.getPkValue(), summary);
            }
        }
        if (logger.isInfoEnabled()) {
            logger.info("乐企汇总定时任务执行结束，统计企业数量:" + summaryMap.size());
        }
        if (!summaryMap.isEmpty()) {
            // 删除未确认的数据
            QFilter qFilter = new QFilter("summarymonth", ">=", firstDayOfMonth)
                    .and("summarymonth", "<", DateUtils.trunc(today))
                    .and("epinfo", "in", summaryMap.keySet())
                    .and("summarystatus", "!=", "1");
            // Deleting the enterprises' unconfirmed rows for the month before saving keeps one
            // unconfirmed row per enterprise and month across repeated runs.
            kd.bos.servicehelper.operation.DeleteServiceHelper.delete("sim_lqpt_summary", qFilter.toArray());
            // 保存
            ImcSaveServiceHelper.save(summaryMap.values().toArray(new DynamicObject[]{}));
        }
    }

    /**
     * 汇总确认日期
     *
     * @param epInfos
     * @param confirmOrgIds
     * @param orgMap
     * @param dayOfMonth
     */
    private void getSummaryConfirmDateConig(DynamicObject[] epInfos, List<Long> confirmOrgIds, HashMap<String, DynamicObject> orgMap, int dayOfMonth) {
        // For each enterprise, resolves its organization by tax number and decides from the bdm
        // parameter summaryconfirmdate whether it is due for confirmation.
        for (DynamicObject epInfo : epInfos) {
            String taxNo = epInfo.getString("number");
            DynamicObject org = null;
            try {
                org = TaxUtils.getOrgDynamicObjectByTaxNo(taxNo);
                orgMap.put(taxNo, org);
            } catch (Exception e) {
                logger.info(String.format("税号%s未查询到组织信息，错误信息[%s]", epInfo.getString("number"), e.getMessage()));
                continue;
            }
            String summaryConfirmDate = SystemParameterHelper.getBdmParameter(DynamicObjectUtil.getDynamicObjectLongValue(org), "summaryconfirmdate");
            // An empty value or the text "null" falls back to day 2.
            if (StringUtils.isEmpty(summaryConfirmDate) || "null".equals(summaryConfirmDate)) {
                summaryConfirmDate = "2";
            }
            // Due once the day of month reaches the configured day: with 5, runs on the 1st to 4th
            // skip the organization and runs from the 5th add it.
            if (dayOfMonth >= Integer.parseInt(summaryConfirmDate)) {
                confirmOrgIds.add(DynamicObjectUtil.getDynamicObjectLongValue(org));
                logger.info(String.format("本次汇总企业税号为%s", epInfo.getString("number")));
            } else {
                logger.info(String.format("税号%s未到指定自动汇总日期", epInfo.getString("number")));
            }
        }
    }
}
