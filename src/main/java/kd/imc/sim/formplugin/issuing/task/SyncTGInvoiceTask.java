/*
 * A scheduled task that drives asynchronous invoice issuing under a distributed lock. First, at
 * minute 30 of an hour, it may queue recent in-progress invoices into sim_async_issue_invoice.
 * Next, one pool worker per channel in issueChannels loads that channel's queue rows from the last
 * two days and passes them to the channel's handler. A CountDownLatch makes the main thread wait
 * until every worker finishes. It then deletes queue rows older than two days, and a cache flag
 * that expires at the next day boundary limits that purge to once per day. getQueryCount sets the
 * row limit for each load.
 */
package kd.imc.sim.formplugin.issuing.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.async.AbstractAsyncIssueHandler;
import kd.imc.sim.async.IAsyncIssueHandler;
import kd.imc.sim.common.helper.ExecutorServiceHelper;
import kd.imc.sim.common.service.issueinvoice.impl.AllEleIssueInvoiceImpl;

/**
 * @description: 同步开票提交任务
 */

public class SyncTGInvoiceTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(SyncTGInvoiceTask.class);

    /**
     * Each entry starts one worker and adds one latch count, and the same string selects the
     * handler and filters the queue by issuechannel.
     */
    private static final String[] issueChannels = {"lqpt", "hbhx", "ly", "rpa", "lq_combine", "leqi_redconfirm_query"};

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // If the lock is not taken within 1s, the whole run is skipped, including the purge.
        try (DLock lock = DLock.create(SyncTGInvoiceTask.class.getName())) {
             // 同时发开票只能一个执行 最长等1s
            if (lock.tryLock(1000)) {
                // Queueing runs before the workers start, so rows added here can be handled in the
                // same run.
                addTaskLog();
                QFilter qFilterDate = new QFilter("createdate", ">=", DateUtils.addDay(new Date(), -2));

                // The scheduling thread's context is captured so each pool thread can install a
                // copy of it before querying.
                RequestContext context = RequestContext.get();
                ExecutorService executorService = ExecutorServiceHelper.newFixedExcecutorService();
                // Each worker counts down once in its finally, even on an empty result or a
                // handler failure, so await is released in those cases.
                CountDownLatch countdownlatch = new CountDownLatch(issueChannels.length);
                for (String issueChannel : issueChannels) {
                    executorService.execute(() -> {
                        try{
                            RequestContext.copyAndSet(context);
                            QFilter qFilter = new QFilter("issuechannel", "=", issueChannel);
                            // Rows with the lowest querycount come first, then the oldest, limited
                            // to getQueryCount rows.
                            DynamicObject[] result = BusinessDataServiceHelper.load("sim_async_issue_invoice", PropertieUtil.getAllPropertiesSplitByComma("sim_async_issue_invoice"), new QFilter[]{qFilter, qFilterDate}, String.format("%s asc, %s asc", "querycount", "createdate"), getQueryCount());

                            if (result.length == 0) {
                                return;
                            }
                            try {
                                // A handler exception is logged here and does not stop the other
                                // channels' workers.
                                IAsyncIssueHandler hanler = AbstractAsyncIssueHandler.getAsyncIssueHandler(issueChannel);
                                hanler.handlerInvoice(Arrays.stream(result).collect(Collectors.toList()));

                            } catch (Exception e) {
                                LOGGER.error("SyncTGInvoiceTask error ", e);
                            }
                        }finally {
                            countdownlatch.countDown();
                        }
                    });
                }
                try {
                    // Blocks until all workers have counted down, then stops the pool.
                    countdownlatch.await();
                    executorService.shutdown();
                }catch (Exception e) {
                    LOGGER.error("SyncTGInvoiceTask error ", e);
                }

                if (LOGGER.isInfoEnabled())
                    LOGGER.info("异步开票定时任务执行结束");
                deleteAsyncLog();
            }
        }
    }

    private void deleteAsyncLog(){
        if (StringUtils.isNotBlank(CacheHelper.get("sim_async_issue_invoice_delte"))) {
            return;
        }
        // Uses the same two-day cutoff as the workers' load filter, so only rows outside that
        // window are deleted.
        DeleteServiceHelper.delete("sim_async_issue_invoice", new QFilter("createdate", "<", DateUtils.addDay(new Date(), -2)).toArray());
        // Milliseconds until DateUtils.trunc of this time plus one day; for example, 5,400,500 ms
        // gives 5400 seconds as the flag's lifetime.
        long time = DateUtils.trunc(DateUtils.addDay(new Date(), 1)).getTime() - System.currentTimeMillis();
        long seconds = time/1000;
        // With no positive lifetime the flag is not set, so the next run purges again.
        if (seconds > 0) {
            CacheHelper.put("sim_async_issue_invoice_delte", "sim_async_issue_invoice_delte", Integer.parseInt(String.valueOf(seconds)));
        }
    }

    public void addTaskLog() {
        try {
            // 如果待处理的调用任务大于配置数量（默认20）就不处理了。
            DynamicObject[] result = BusinessDataServiceHelper.load("sim_async_issue_invoice", String.join(",", "orderno", "querycount", "issuechannel", "govorderno", "salertaxno"), null, String.format("%s asc, %s asc", "querycount", "createdate"), getQueryCount());
            String addLogMinInv = ImcConfigUtil.getValue("addLogMinInv", "addLogMinInv");
            int min = 20;
            if (StringUtils.isNotBlank(addLogMinInv)) {
                // A non-numeric config value throws here, and the outer catch logs it and skips
                // queueing for this run.
                min = Integer.parseInt(addLogMinInv);
            }
            // With min 20, a backlog of 21 rows returns early and 20 goes on; since result is
            // capped by getQueryCount, a min at or above that cap never returns early.
            if (result.length > min) {
                return;
            }
            Date now = new Date();
            String key = DateUtils.format(now, "yyyyMMddHHmmss");
            // Positions 10–11 of the yyyyMMddHHmmss key hold the minutes.
            String minute = key.substring(10, 12);
            ArrayList<String> list = new ArrayList<>();
            Collections.addAll(list, "12", "9", "10");
            // 仅在每小时的第30分钟补录任务
            if ("30".equals(minute)) {
                LOGGER.info("enterAddTaskLog");
                // Order numbers already in the loaded queue rows, so those invoices are not queued
                // twice.
                Set<String> asyncInvoicesNo = Arrays.stream(result).map(o1 -> o1.getString("orderno")).collect(Collectors.toSet());

                QFilter qFilterDate = new QFilter("createtime", ">=", DateUtils.addDay(new Date(), -2));
                QFilter qFilterIssuesource = new QFilter("issuesource", "in", list.toArray());
                QFilter qFilterStatus = new QFilter("issuestatus", "=", IssueStatusEnum.underway.getCode());
                // At most 20 in-progress invoices from the last two days with an issuesource in
                // the list above, highest id first.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), new QFilter[]{qFilterDate, qFilterIssuesource, qFilterStatus}, "id desc", 20);
                ArrayList<DynamicObject> addDylist = new ArrayList<>();
                AllEleIssueInvoiceImpl service = new AllEleIssueInvoiceImpl();
                HashMap<String, Boolean> isLeqiMap = new HashMap<>();
                for (DynamicObject dynamicObject : dynamicObjects) {
                    String salertaxno = dynamicObject.getString("salertaxno");
                    // Caches isLqptChannel per seller tax number so each seller is looked up once
                    // per run.
                    if (!isLeqiMap.containsKey(salertaxno)) {
                        boolean lqptChannel = EnterpriseHelper.isLqptChannel(salertaxno);
                        isLeqiMap.put(salertaxno, lqptChannel);
                    }
                    if (isLeqiMap.get(salertaxno)) {
                        continue;
                    }
                    if (asyncInvoicesNo.contains(dynamicObject.getString("orderno"))) {
                        continue;
                    }
                    // Source "12" maps to channel "rpa"; any other listed source maps to "ly".
                    String issuechannel = "12".equalsIgnoreCase(dynamicObject.getString("issuesource")) ? "rpa" : "ly";
                    DynamicObject dynamicObject1 = service.addAsyncInvoice(dynamicObject, issuechannel);
                    addDylist.add(dynamicObject1);
                }
                if (addDylist.size() > 0) {
                    // All new queue rows are saved in one batch call.
                    SaveServiceHelper.save(addDylist.toArray(new DynamicObject[0]));
                }
                LOGGER.info("enterAddTaskLogSize");
            }

        } catch (Exception e) {
            // The error is logged and not rethrown, so execute still goes on to start the workers.
            LOGGER.error("addTaskLog"+e.getMessage(), e);
        }
    }


    /**
     * Returns the configured row limit, or 500 when the value is missing or not numeric.
     */
    public static int getQueryCount() {
        int queryCount = 500;
        try {
            String queryCountStr = ImcConfigUtil.getValue(CacheKeyEnum.ASYNC_ISSUE_INVOICE_QUERY_COUNT);
            queryCount = Integer.parseInt(queryCountStr);
        } catch (Exception e) {
            // 配置缺失或非法时使用默认值
        }
        return queryCount;
    }
}
