/*
 * Runs scheduled automatic invoice issuing for invoice application bills. Under a distributed lock
 * it collects the enabled auto-issue settings whose repeat day and seconds-of-day window match
 * now, works out the organizations they apply to, and keeps only organizations whose invoicing
 * point holds an authorized issuing-service permission. It then starts one BillAutoIssueThread per
 * kept organization on a fixed pool and waits on a latch sized to that count. Each thread reloads
 * the matching settings usable by its organization in priority order, queries this month's open
 * bills for each setting, groups and validates them, and either issues positive invoices directly
 * or hands negative bills to the handler chosen by the setting's pushtype. All threads read the
 * same set of setting ids, and the handler instances are shared static objects.
 */
package kd.imc.sim.schedule.issue;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.PermissionEnum;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.ExecutorServiceHelper;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.schedule.issue.autoissue.BillAutoCreateRedConfirmHandler;
import kd.imc.sim.schedule.issue.autoissue.BillAutoCreateWaitHandler;
import kd.imc.sim.schedule.issue.autoissue.BillAutoIssueHandler;
import kd.imc.sim.schedule.issue.autoissue.BillAutoMatchHandler;
import kd.imc.sim.schedule.issue.autoissue.BillAutoUploadRedConfirmHandler;

import org.apache.commons.collections.CollectionUtils;

public class BillAutoIssueTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(BillAutoIssueTask.class);

    /**
     * Columns read during time matching: useorg feeds the organization set, and ctrlstrategy
     * decides whether every match has the value "7".
     */
    private static final String fields = "id, ctrlstrategy, useorg.id as useorg";

    /**
     * Enabled, status C settings only; used both in the time-window query and again in each
     * organization thread.
     */
    private static final QFilter baseQFilter = new QFilter("enable", "=", "1").and("status", "=", "C");
    /**
     * The three repeat modes are each queried on every run, and their ids and organizations are
     * accumulated into the same sets.
     */
    private static final String[] repeatModeStr = {"month", "week", "day"};

    /**
     * Permission rows count only when authstate is 1 and the service group is the invoice issuing
     * service; used to drop organizations whose invoicing point lacks that permission.
     */
    private static final QFilter authedFilter = new QFilter("authstate", "=", "1").
            and("servergroup", "=", PermissionEnum.ISSUE_INVOICE_SERVICE.getPermissionNo());

    /**
     * Every bill query requires unconfirmed, valid, not-approved and not-closed bills, whatever
     * the setting's own filter adds.
     */
    private static final QFilter billCommonFilter = new QFilter("confirmstate", "=", "0").and("validstate", "=", "0")
            .and("billstatus", "in",BillStatusEnum.notApproval).and("closestatus", "!=", "1");

    /**
     * Keys are pushtype values; each handler is a single instance shared by all organization
     * threads, which is why issueNegativeBill locks on it. A pushtype with no entry leaves
     * negative bills unissued for that setting.
     */
    private static final ImmutableMap<String, BillAutoMatchHandler> negativeHandlerMap = new ImmutableMap.Builder<String, BillAutoMatchHandler>()
                                                        .put("10",new BillAutoCreateRedConfirmHandler())
                                                        .put("5",new BillAutoUploadRedConfirmHandler())
                                                        .put("0",new BillAutoCreateWaitHandler())
                                                        .put("1",new BillAutoIssueHandler())
                                                        .build();
    /**
     * Entry point for the schedule: any exception, including a failed wait on the workers, is
     * caught and logged, so the task never throws and always logs its end line.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("BillAutoIssueTaskStart");
        // The lock name is the class name, so a run that cannot take it returns at once instead of
        // issuing the same bills twice; try-with-resources releases it when the run ends.
        try (DLock lock = DLock.create(BillAutoIssueTask.class.getName())) {
            // 获取锁，如果获取不到则直接结束
            if (!lock.tryLock()) {
                LOGGER.info("未获取到锁，正在执行自动开票");
                return;
            }

            // 本次执行时间秒数
            int localTime = LocalTime.now().toSecondOfDay();

            // 存放当前符合条件的自动开票设置
            Set<Object> ids = new HashSet<>(16);
            // 存放自动开票设置涉及的组织
            Set<Object> orgIdSet = new HashSet<>(16);

            // 判断按时间重复的开票设置
            boolean allPrivate = true;
            for (String repeatMode : repeatModeStr) {
                // Once a repeat mode returns false (some matching setting's ctrlstrategy is not
                // "7"), later modes still need to run so their ids get collected, so the call is
                // evaluated before the && and every mode is queried each run.
                allPrivate = getMonthDayRun(localTime, ids, orgIdSet, repeatMode) && allPrivate;
            }

            // 没有可执行的配置将会结束自动开票执行
            if (CollectionUtils.isEmpty(ids)) {
                LOGGER.info("没有满足条件的自动开票设置");
                return;
            }
            // 存在非私有的配置时，涉及的组织改为所有关联开票点的组织
            if (!allPrivate) {
                // Organizations with a nonzero epinfo are those linked to an invoicing point;
                // whether a shared setting really applies to each one is settled later by the base
                // data filter inside each thread.
                DynamicObjectCollection orgList = QueryServiceHelper.query("bdm_org", "id", new QFilter("epinfo", "!=", 0).toArray());
                orgIdSet = orgList.stream().map(org -> org.get("id")).collect(Collectors.toSet());
            }

            // 过滤挑选有权限开票的组织
            Set<Object> filterOrgSet = filterNoAuthOrg(orgIdSet);

            // Threads are created only for organizations that passed the permission check.
            ExecutorService executorService = ExecutorServiceHelper.newFixedExcecutorService();
            // Each worker counts down once in its finally block; with no organizations the count
            // is zero and await returns immediately.
            CountDownLatch countdownlatch = new CountDownLatch(filterOrgSet.size());
            // Captured here because pool threads do not carry the scheduler's context; each worker
            // installs a copy before querying.
            RequestContext context = RequestContext.get();
            for (Object orgId : filterOrgSet) {
                executorService.execute(new BillAutoIssueThread(orgId, ids, context, countdownlatch)); //多线程执行
            }
            try {
                // Blocks the scheduler thread until every organization worker has finished or
                // failed, so the lock stays held for the whole issuing run.
                countdownlatch.await();
                executorService.shutdown();
            } catch (Exception e) {
                // Wrapped and rethrown only to reach the outer catch, where it is logged.
                throw new KDBizException(e.toString());
            }
        } catch (Exception e) {
            LOGGER.error("BillAutoIssueTask error ", e);
        }
        LOGGER.info("开票申请单自动开票定时任务结束");
    }

    /**
     * 从传递的组织中筛选出有发票权限的组织
     * @param orgIdSet 组织Ids
     * @return 有发票权限的组织Ids
     */
    private Set<Object> filterNoAuthOrg(Set<Object> orgIdSet) {
        // 最终返回
        Set<Object> filterOrgIdSet = new HashSet<>(orgIdSet.size());
        // 由于传进来的组织可能超过1000，分批处理
        List<Set<Object>> orgIdSetList = skipList(orgIdSet);
        // Each batch holds at most 1000 ids, keeping every IN condition within that size.
        for (Set<Object> orgIds : orgIdSetList) {
            // Reads each organization's invoicing point so organizations can be grouped by it.
            DynamicObjectCollection orgs = QueryServiceHelper.query("bdm_org", "id, epinfo.id as epinfo", new QFilter("id", "in", orgIds).toArray());
            if (CollectionUtils.isEmpty(orgs)) {
                continue;
            }
            // key - 开票点， value - 组织
            Map<Object, List<DynamicObject>> epInfo2OrgMap = orgs.stream().collect(Collectors.groupingBy(k -> k.get("epinfo")));
            // Returns one row per authorized permission of the batch's invoicing points; points
            // with no such row are absent and their organizations are dropped.
            DynamicObjectCollection epInfoList = QueryServiceHelper.query("bdm_invoice_permission", "epinfo.id as epinfo",
                    new QFilter("epinfo", "in", epInfo2OrgMap.keySet()).and(authedFilter).toArray());
            // 开票点没有权限，则开票点下的组织就去掉
            if (CollectionUtils.isEmpty(epInfoList)) {
                continue;
            }
            // Collected into a set because one invoicing point can have several permission rows.
            Set<Object> epInfoSet = epInfoList.stream().map(epInfo -> epInfo.get("epinfo")).collect(Collectors.toSet());
            // An organization is kept only when its invoicing point appears among the authorized
            // ones.
            for (Object epInfo : epInfoSet) {
                List<DynamicObject> orgList = epInfo2OrgMap.get(epInfo);
                if (CollectionUtils.isNotEmpty(orgList)) {
                    filterOrgIdSet.addAll(orgList.stream().map(org -> org.get("id")).collect(Collectors.toSet()));
                }
            }
        }
        // Organizations from all batches, each present once.
        return filterOrgIdSet;
    }

    /**
     * Splits a set into chunks of at most 1000: 2500 ids give group = (2500 + 999) / 1000 = 3,
     * chunks of 1000, 1000 and 500. Each chunk re-streams the same unchanged set and skips i*1000,
     * so chunks follow one iteration order and don't overlap. A set of 1000 or fewer is returned
     * as the only element, not copied.
     */
    private <T> List<Set<T>>  skipList(Set<T> skipSet) {
        int size = 1000;
        List<Set<T>> setList = new ArrayList<>(16);
        if (skipSet.size() > size) {
            int group = (skipSet.size() + size - 1) / size;
            setList = Stream.iterate(0, i -> i + 1)
                    .limit(group)
                    .map(i -> skipSet.stream()
                            .skip(i * size)
                            .limit(size)
                            .collect(Collectors.toSet()))
                    .collect(Collectors.toList());
        } else {
            setList.add(skipSet);
        }
        return setList;
    }

    /**
     * Adds the ids and useorg values of settings in the given repeat mode whose window contains
     * localTime and whose day rule matches today. Returns true when nothing matches or every match
     * has ctrlstrategy "7", and false as soon as one match has another value.
     */
    private boolean getMonthDayRun(int localTime, Set<Object> ids, Set<Object> orgIdSet, String repeatMode) {
        // 当前日期
        LocalDate today = LocalDate.now();
        // 根据时间查询的过滤
        QFilter qFilter = new QFilter("repeatmode", "=", repeatMode).and("issuetimestart", "<=", localTime)
                .and("issuetimeend", ">=", localTime);
        QFilter dayOrWeekFilter;
        // For month mode the day field is matched against the day of month, e.g. 31 on the 31st.
        if ("month".equals(repeatMode)) {
            dayOrWeekFilter = getDayOrWeekFilter(today.getDayOfMonth());
            // 月末最后一天的时候需要匹配day字段为999的数据
            if (today.equals(today.with(TemporalAdjusters.lastDayOfMonth()))) {
                // On the last day of any month, settings marked 999 also run, so a setting for day
                // 31 fires only in 31-day months while 999 fires at each month end.
                dayOrWeekFilter.or("day", "like", "%999%");
            }
        } else if ("week".equals(repeatMode)) {
            // Week mode uses ISO numbering, 1 for Monday through 7 for Sunday.
            dayOrWeekFilter = getDayOrWeekFilter(today.getDayOfWeek().getValue());
        } else {
            // 按日重复时不限制日期，使用恒真条件
            dayOrWeekFilter = new QFilter("1", "=", 1);
        }
        // The three filters are combined with AND: enabled and status C, repeat mode and time
        // window, and the day rule.
        DynamicObjectCollection autoIssueList = QueryServiceHelper.query("bdm_auto_issue", fields, new QFilter[]{baseQFilter, qFilter, dayOrWeekFilter});
        if (CollectionUtils.isEmpty(autoIssueList)) {
            // 为空的话，说明没有可执行的配置要执行，把allPrivate设置为true
            return true;
        }
        // 把符合时间规则的自动开票配置挑选出来
        ids.addAll(autoIssueList.stream().map(autoIssue -> autoIssue.get("id")).collect(Collectors.toList()));
        orgIdSet.addAll(autoIssueList.stream().map(autoIssue -> autoIssue.get("useorg")).collect(Collectors.toSet()));
        // An empty list can't reach here, so allMatch is evaluated only on real matches.
        return autoIssueList.stream().allMatch(autoIssue -> "7".equals(autoIssue.getString("ctrlstrategy")));
    }

    /**
     * The day field holds a comma-separated list; the four conditions match the number as the
     * whole value, first, middle or last element. For 5 they match "5", "5,12", "1,5,9" and
     * "12,5", but not "15" or "1,15". Used for both day of month and day of week.
     */
    private QFilter getDayOrWeekFilter(int dayOfMonth) {
        return new QFilter("day", "=", String.valueOf(dayOfMonth)).or("day", "like", dayOfMonth + ",%")
                .or("day", "like", "%," + dayOfMonth + ",%").or("day", "like", "%," + dayOfMonth);
    }

    /**
     * Issues bills for one organization; every instance shares the same autoIssueIds set and only
     * reads it.
     */
    static class BillAutoIssueThread implements Runnable {

        // 组织ID
        private Object orgId;
        // 符合时间条件的自动开票配置
        private Set<Object> autoIssueIds;

        /**
         * Caller's context, copied onto the pool thread before any query runs.
         */
        private RequestContext context;

        /**
         * Shared with the scheduler thread, which waits until every worker has counted down.
         */
        private CountDownLatch countdownlatch;

        public BillAutoIssueThread(Object orgId, Set<Object> autoIssueIds, RequestContext context, CountDownLatch countdownlatch) {
            this.orgId = orgId;
            this.autoIssueIds = autoIssueIds;
            this.context = context;
            this.countdownlatch = countdownlatch;
        }

        @Override
        public void run() {
            try {
                // Must run before the queries below so they execute with the scheduler's user and
                // tenant context.
                RequestContext.copyAndSet(context);
                LOGGER.info(String.format("traceid[%s]", context.getTraceId()));
                // Restricts to the settings whose time rule matched in this run.
                QFilter idFilter = OrgHelper.getIdFilter(autoIssueIds);
                // Keeps only the settings this organization may use under base data sharing.
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bdm_auto_issue", DynamicObjectUtil.getDynamicObjectLongValue(orgId));
                final String fieldStr = "id, filter_tag, mergeflag, pushtype, name, number, billproperties, billnotrelate";
                // Settings run in ascending priority, ties broken by ctrlstrategy descending, each
                // with its own bill query.
                DynamicObjectCollection autoIssueList = QueryServiceHelper.query("bdm_auto_issue", fieldStr, new QFilter[]{idFilter, baseDataFilter, baseQFilter},
                                                                        "priority asc, ctrlstrategy desc");
                if (CollectionUtils.isEmpty(autoIssueList)) {
                    LOGGER.info("没有满足条件的自动开票设置");
                    return;
                }

                // Taken once, so every setting in this pass uses the same window, from the first
                // day of the current month up to now.
                Date today = new Date();
                for (DynamicObject autoIssue : autoIssueList) {
                    String filterStr = autoIssue.getString("filter_tag");
                    QFilter qFilter = new QFilter("orgid", "=", orgId)
                            .and("createdate", ">=", DateUtils.getFirstDateOfMonth(today)).and("createdate", "<=", today)
                            .and(billCommonFilter);
                    // billproperties is a comma list, e.g. " 1, -1" becomes "1" and "-1"; empty
                    // pieces are dropped.
                    qFilter.and("billproperties", "in", Splitter.on(",").omitEmptyStrings().trimResults().split(autoIssue.getString("billproperties")));
                    // 单据属性为-1时，限定全电发票及普通特殊票种
                    if("-1".equals(autoIssue.getString("billproperties"))){
                        // Applies only when billproperties is exactly "-1", narrowing to
                        // all-electronic invoice types and normal special types.
                        qFilter.and("invoicetype","in", InvoiceUtils.getAllEInvoiceType())
                                .and("specialtype", "in", MinusBillMatchHelper.normalSpecialTypeSet);
                    }
                    if (StringUtils.isNotBlank(filterStr)) {
                        // filter_tag holds a serialized filter condition built against the bill
                        // entity's metadata and ANDed onto the query.
                        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
                        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType("sim_original_bill"), filterCondition);
                        builder.buildFilter();
                        qFilter.and(builder.getQFilter());
                    }
                    LOGGER.info(String.format("查询需要自动开票的开票申请单数据，自动开票设置名称编码[%s]，组织[%s]，查询条件[%s]",
                            autoIssue.getString("number") + autoIssue.getString("name"), orgId, qFilter));
                    // Only ids are read here; issuePush reloads the full bills.
                    DynamicObjectCollection bills = QueryServiceHelper.query("sim_original_bill", "id", qFilter.toArray());
                    if (CollectionUtils.isEmpty(bills)) {
                        LOGGER.info(String.format("没有满足条件的开票申请单数据，组织[%s]，查询条件[%s]", orgId, qFilter));
                        continue;
                    }
                    // 开始开票
                    issuePush(bills, autoIssue);
                }
            } finally {
                // Counted down even after an early return or an exception, otherwise the scheduler
                // thread would wait forever.
                countdownlatch.countDown();
            }
        }

        /**
         * Reloads the bills, groups them by issuing key and validates each group. A merged group
         * goes through one call, otherwise each bill is issued separately; positive settings call
         * the issuing helper, all others go to issueNegativeBill.
         */
        private void issuePush(DynamicObjectCollection bills, DynamicObject autoIssue) {
            DynamicObject[] oriBills = OriginalBillHelper.queryOriginalbillsByIds(bills.stream().map(bill -> bill.get("id")).toArray());
            // mergeflag 2 merges bills, 3 merges detail lines, 4 does both.
            boolean mergeBill = "2".equals(autoIssue.getString("mergeflag")) || "4".equals(autoIssue.getString("mergeflag"));
            boolean mergeBillDetail = "3".equals(autoIssue.getString("mergeflag")) || "4".equals(autoIssue.getString("mergeflag"));
            // pushtype "1" sends 1 to the issuing helper, any other value 0.
            int autoInvoice = "1".equals(autoIssue.getString("pushtype")) ? 1 : 0;

            BillCheckProcessDto process = new BillCheckProcessDto(true, true);
            // LinkedHashMap keeps groups in the order their first bill was loaded.
            Map<String, List<DynamicObject>> groupBillMap = Arrays.stream(oriBills).collect(Collectors.groupingBy(bill -> getGrouplKey(bill, mergeBill), LinkedHashMap::new, Collectors.toList()));
            Collection<List<DynamicObject>> billArrList = groupBillMap.values();
            // Only billproperties exactly "1" takes the positive path; any other value, including
            // "-1", is handled as negative.
            final boolean isPositiveBill = "1".equals(autoIssue.getString("billproperties"));
            for (List<DynamicObject> billArr : billArrList) {
                try {
                    // 校验通过的单据
                    List<DynamicObject> verificationBills = new ArrayList<>(billArr.size());
                    LOGGER.info(String.format("开始校验自动开票，单据合并[%s]，明细合并[%s]，下推类型[%s]，单据编号[%s]", mergeBill, mergeBillDetail, autoIssue.getString("pushtype"),
                            billArr.stream().map(bill -> bill.getString("billno")).collect(Collectors.joining(","))));
                    for (DynamicObject bill : billArr) {
                        // The second argument marks the bill as negative when the setting isn't
                        // positive.
                        ApiResult apiResult = BillValidaterHelper.validBillInvoice(bill, !isPositiveBill, process);
                        if (apiResult.getSuccess()) {
                            verificationBills.add(bill);
                        } else {
                            LOGGER.info(String.format("单据编号[%s]校验不通过的单据，校验信息[%s]", bill.getString("billno"), apiResult.getMessage()));
                        }
                    }
                    if (CollectionUtils.isEmpty(verificationBills)) {
                        LOGGER.info("校验通过的单据为空");
                        continue;
                    }
                    LOGGER.info(String.format("开始自动开票，单据合并[%s]，明细合并[%s]，下推类型[%s]，校验通过的单据编号[%s]", mergeBill, mergeBillDetail, autoIssue.getString("pushtype"),
                            verificationBills.stream().map(bill -> bill.getString("billno")).collect(Collectors.joining(","))));
                    if (mergeBill) {
                        if (isPositiveBill) {
                            // The group key includes jqbh and terminalno, so the first bill's
                            // values hold for every bill in the group.
                            IssueInvoiceControlHelper.issueInvoice(verificationBills.toArray(new DynamicObject[0]),
                                    billArr.get(0).getString("jqbh"), billArr.get(0).getString("terminalno"),
                                    OpenApiInterfaceCodeEnum.BILL_PUSH.getCode(), autoInvoice, true, mergeBillDetail);
                        } else {
                            issueNegativeBill(verificationBills, autoIssue);
                        }
                    } else {
                        for (DynamicObject verificationBill : verificationBills) {
                            // A failing bill is logged and the rest of the group still issues.
                            try {
                                if (isPositiveBill) {
                                    IssueInvoiceControlHelper.issueInvoice(new DynamicObject[]{verificationBill},
                                            billArr.get(0).getString("jqbh"), billArr.get(0).getString("terminalno"),
                                            OpenApiInterfaceCodeEnum.BILL_PUSH.getCode(), autoInvoice, false, mergeBillDetail);
                                } else {
                                    issueNegativeBill(Collections.singletonList(verificationBill), autoIssue);
                                }
                            } catch (Exception e) {
                                LOGGER.error(String.format("自动开票失败，单据编号[%s]", verificationBill.getString("billno")), e);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Catches failures of a whole group so later groups still run.
                    LOGGER.error(String.format("自动开票失败，单据编号[%s]", billArr.stream().map(bill -> bill.getString("billno")).collect(Collectors.joining(","))), e);
                }
            }
        }

        /**
         * Builds the grouping key. Every bill contributes invoice family, jqbh, terminal and
         * normalized special type, system source and bill source type, where the values 00, the
         * spreadsheet source name and A count as empty. With mergeBill, buyer and taxation fields
         * join the key, so only bills matching on all of them merge.
         */
        private String getGrouplKey(DynamicObject bill, boolean mergeBill) {
            List<String> list = new ArrayList<>(50);
            list.add(InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) ? "1" : "0");
            list.add(bill.getString("jqbh"));
            list.add(bill.getString("terminalno"));
            list.add("00".equals(bill.getString("specialtype")) ? "" : bill.getString("specialtype"));
            list.add("Kingdee_Excel".equals(bill.getString("systemsource")) ? "" : bill.getString("systemsource"));
            list.add("A".equals(bill.getString("billsourcetype")) ? "" : bill.getString("billsourcetype"));

            if (mergeBill) {
                // 合并规则
                list.add(String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(bill.get("mergerule"))));
                // 购方名称
                list.add(bill.getString("buyername"));
                list.add(bill.getString("buyertaxno"));
                list.add(bill.getString("invoicetype"));
                list.add(bill.getString("taxationstyle"));
                list.add(bill.getString("hsbz"));
                list.add(bill.getString("buyerproperty"));
                list.add(bill.getString("bizcontroltype"));
            }
            // The unusual separator keeps adjacent values from running together, e.g. "ab"+"c" and
            // "a"+"bc" stay distinct.
            return String.join("●◆■", list);
        }

        private void issueNegativeBill(List<DynamicObject> bills, DynamicObject autoIssue) {
            if (CollectionUtils.isEmpty(bills)) {
                return;
            }
            // pushtype chooses the step: "10", "5", "0" or "1"; any other value, e.g. "2", is
            // logged and the bills are left as they are.
            BillAutoMatchHandler handler = BillAutoIssueTask.negativeHandlerMap.get(autoIssue.getString("pushtype"));
            if (handler == null) {
                LOGGER.info(String.format("查询需要自动开票的开票申请单数据，自动开票设置名称编码[%s]，组织[%s]，未找到对应的实现类",
                        autoIssue.getString("number") + autoIssue.getString("name"), orgId));
                return;
            }
            // The handlers are shared static instances, so setAutoIssue and execute run together
            // under the handler's lock across concurrent org threads.
            synchronized (handler) {
                handler.setAutoIssue(autoIssue);
                handler.execute(bills);
            }
        }
    }

}
