/*
 * Decides whether a scheduled auto-task should run today and, when it should, creates one
 * history-invoice import task for each enterprise behind the task's organizations. Subclasses call
 * checkData first. It matches today's day of month against the task's own day list or the
 * configured day. It then claims an hour-long cache entry keyed by task type and main org, so a
 * second run within that hour is refused. saveImportTaskData then resolves the organizations from
 * the control strategy, loads their enterprises, builds one import task per enterprise through
 * generateTask, and saves them all in one batch.
 */
package kd.imc.sim.schedule.service;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.utils.DateUtils;
import kd.imc.sim.formplugin.issuing.dataimport.HistoryInvoiceDataImportService;

/**
 * 定时同步进销项发票预置数据
 *
 * 1 校验执行时间是否到达{@link AbstractInvoiceSyncHandle #checkData}
 * 2 按组织生成历史数据导入任务
 */
public class AbstractInvoiceSyncHandle implements BusinessAutoHandle {
    private static final Log LOGGER = LogFactory.getLog(AbstractInvoiceSyncHandle.class);
    /**
     * Filled with the task type, then the org id; e.g. type 4 and org 100 give
     * AbstractInvoiceSyncHandle:4:100.
     */
    private static final String CACHE_KEY = "AbstractInvoiceSyncHandle:%s:%s";
    private static final String CONFIG_TYPE = "sim_his_inv_data_imp";
    private static final String CONFIG_KEY = "task_date";
    /**
     * Day of month used when the configuration holds no day and the task is not a type 4 task with
     * a query time.
     */
    private static final int EXEC_DAY = 5;

    @Override
    public boolean supportTask(DynamicObject autoTaskObj) {
        return false;
    }

    @Override
    public void handleTask(DynamicObject autoTaskObj) {

    }

    /**
     * 1 每月定时 从配置表中获取定时同步进销项发票预置数据的日期
     * 2 增加缓存控制，防止重复进入
     * @return -- true 允许运行
     */
    protected boolean checkData(DynamicObject autoTaskObj) {
        // 获取定时同步进销项发票预置数据日期 为空默认 每月5号
        String taskDateStr = ImcConfigUtil.getValue(CONFIG_TYPE, CONFIG_KEY);
        // Type 4 tasks with a query time carry a comma-separated list of days, and any one that
        // matches today is enough; e.g. "1,,15" on the 15th runs, and the empty entry is skipped.
        // Entries must be integers, since parseInt throws NumberFormatException otherwise.
        if ("4".equals(autoTaskObj.getString("type"))
                && null != autoTaskObj.getString("querytime")) {
            String queryTime = autoTaskObj.getString("querytime");
            String[] taskDates = queryTime.split(",");
            boolean runTimeFlag = false;
            for (int i = 0; i < taskDates.length; i++) {
                if (StringUtils.isEmpty(taskDates[i])) {
                    continue;
                }
                if (checkTaskDate(Integer.parseInt(taskDates[i]))) {
                    runTimeFlag = true;
                    break;
                }
            }
            //任务日期未命中时，再按参数设置中的触发日期判断
            if (StringUtils.isNotEmpty(taskDateStr) && !runTimeFlag){
                runTimeFlag = checkTaskDate(Integer.parseInt(taskDateStr));
            }
            if (!runTimeFlag){
                LOGGER.info("AbstractInvoiceSyncHandle 未到执行任务的日期，跳过");
                return Boolean.FALSE;
            }
        } else {
            // Other tasks, and type 4 tasks without a query time, use the configured day, or 5
            // when it is empty; e.g. a configured "20" runs only on the 20th.
            int taskDate = EXEC_DAY;
            if (StringUtils.isNotEmpty(taskDateStr)) {
                taskDate = Integer.parseInt(taskDateStr);
            }
            //判断当前时间是否满足执行任务的日期，满足继续向下执行，否则跳过
            if (!checkTaskDate(taskDate)) {
                LOGGER.info("AbstractInvoiceSyncHandle 未到执行任务的日期，跳过");
                return Boolean.FALSE;
            }
        }
        //判断是否重复同步
        String orgId = autoTaskObj.getDynamicObject("org").getString("id");
        String taskType = autoTaskObj.getString("type");
        return checkRepeatTask(orgId, taskType);
    }

    /**
     * 判断当前时间在不在执行任务的日期
     */
    private boolean checkTaskDate(int day) {
        // Compares the day of month only, so a day of 31 never matches in shorter months, and
        // values outside 1 to 31 never match.
        LocalDate now = LocalDate.now();
        return now.getDayOfMonth() == day;
    }

    /**
     * 判断是否重复同步，存在相同主组织、相同任务类型则返回false
     */
    private boolean checkRepeatTask(String orgId, String taskType){
        // A non-blank cached value means a run for the same type and org began less than an hour
        // ago.
        String cacheKey = String.format(CACHE_KEY, taskType, orgId);
        if (StringUtils.isNotBlank(CacheHelper.get(cacheKey))) {
            LOGGER.info("AbstractInvoiceSyncHandle is Running,this task is stopped:{}",
                    cacheKey);
            return Boolean.FALSE;
        }
        // 设置任务缓存3600  单位秒
        CacheHelper.put(cacheKey, "id", 3600);
        return Boolean.TRUE;
    }

    /**
     * 根据任务信息保存导入任务信息
     * @param autoTaskObj 自动任务
     * @param dataType 数据类型
     */
    protected void saveImportTaskData(DynamicObject autoTaskObj, String dataType) {
        // 读取主组织
        DynamicObject orgInfo = BusinessDataServiceHelper.loadSingle(autoTaskObj.getDynamicObject("org").getPkValue(), "bdm_org");
        DynamicObject epInfo = orgInfo.getDynamicObject("epinfo");
        if (epInfo == null) {
            LOGGER.info("AbstractInvoiceSyncHandle 通过组织:{}获取企业为空，跳过", autoTaskObj.getDynamicObject("org").getPkValue());
            return;
        }
        epInfo = BusinessDataServiceHelper.loadSingle(epInfo.getPkValue(), "bdm_enterprise_baseinfo");

        // 根据控制策略获取需要同步的组织
        Set<Long> useOrgs = getUseOrgIds(autoTaskObj);
        String orgFields = "epinfo";
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org", orgFields,
                new QFilter("id", "in", useOrgs).toArray());
        List<Long> epPks = Arrays.stream(orgs).map(o -> DynamicObjectUtil.getDynamicObjectLongValue(o.getDynamicObject("epinfo"))).collect(Collectors.toList());
        String epFields = "issuechannel,number,name";
        DynamicObject[] epInfos = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo", epFields,
                new QFilter("id", "in", epPks).toArray());
        // Keyed by enterprise id, so each org can find its enterprise's issuechannel, number and
        // name without another query.
        Map<Long, DynamicObject> epInfoMap = Arrays.stream(epInfos).collect(Collectors.toMap(o -> o.getLong("id"), o -> o));

        // 判断是否包含相同企业 包含则跳过生成相同企业的任务
        ArrayList<DynamicObject> saveObjs = new ArrayList<>();
        HashSet<Long> epPkSet = new HashSet<>();
        for (DynamicObject org : orgs) {
            long epInfoPk = DynamicObjectUtil.getDynamicObjectLongValue(org.getDynamicObject("epinfo"));
            DynamicObject epObj = epInfoMap.get(epInfoPk);
            // The enterprise id is recorded before the null check, so the first org seen for an
            // enterprise decides the outcome. If that enterprise was not loaded, later orgs of the
            // same enterprise are skipped too. E.g. orgs A and B both under enterprise 9 yield a
            // single task, bound to A.
            if (!epPkSet.contains(epInfoPk)) {
                epPkSet.add(epInfoPk);
                if (null != epObj) {
                    try {
                        DynamicObject task = generateTask(autoTaskObj, dataType, org, epObj);
                        saveObjs.add(task);
                    } catch (Exception e) {
                        LOGGER.error("saveImportTaskDataError:" + e.getMessage(), e);
                    }
                }
            }
        }
        // Saves all tasks in one call, and skips the call entirely when nothing was built.
        if (saveObjs.size() > 0) {
            ImcSaveServiceHelper.save(saveObjs);
        }
    }

    /**
     * Maps the ctrlstrategy code to org ids, always limited to authorized orgs. Code 5 gives every
     * authorized org, 7 the task's own org, and 6 the child orgs OrgHelper returns for it. Any
     * other code gives the orgs listed for the task in t_bdm_auto_task_u plus the task's own org.
     * E.g. strategy 7 with an unauthorized own org returns an empty set.
     */
    private Set<Long> getUseOrgIds(DynamicObject autoTaskObj) {
        String strategy = autoTaskObj.getString("ctrlstrategy");
        Set<Long> orgs = new HashSet<>();

        // 获取所有已授权的组织
        Set<Long> allAuthedOrgs = InvoiceUtils.getAllAuthedOrgs();

        if ("5".equals(strategy)) {
            // 所有组织：返回全部已授权组织
            return allAuthedOrgs;
        } else if ("7".equals(strategy)) {
            LOGGER.info("fromPrivateOrg");
            orgs.add(DynamicObjectUtil.getDynamicObjectLongValue(autoTaskObj.getDynamicObject("org")));
            // 仅保留已授权的组织
            orgs = orgs.stream().filter(allAuthedOrgs::contains).collect(Collectors.toSet());
            return orgs;
        } else if ("6".equals(strategy)) {
            List<Long> childrenOrgIds = OrgHelper.getChildrenOrgIds(DynamicObjectUtil.getDynamicObjectLongValue(autoTaskObj.getDynamicObject("org")));
            orgs.addAll(childrenOrgIds);
            // 仅保留已授权的组织
            orgs = orgs.stream().filter(allAuthedOrgs::contains).collect(Collectors.toSet());
            return orgs;
        }

        //其他策略：取t_bdm_auto_task_u中配置的使用组织及主组织，仅保留已授权的组织
        HashSet<Long> queryUseOrgIds = InvoiceUtils.queryUseOrgIds("t_bdm_auto_task_u", autoTaskObj.getPkValue());
        queryUseOrgIds.add(DynamicObjectUtil.getDynamicObjectLongValue(autoTaskObj.getDynamicObject("org")));

        orgs = queryUseOrgIds.stream().filter(allAuthedOrgs::contains).collect(Collectors.toSet());

        return orgs;
    }

    /**
     * 生成历史数据导入任务
     */
    private DynamicObject generateTask(DynamicObject autoTaskObj, String dataType, DynamicObject orgInfo, DynamicObject epInfo) {
        // Builds the date range list and the download channel, then lets
        // HistoryInvoiceDataImportService create the record and binds that record to the given
        // org.
        String invoiceType = autoTaskObj.getString("invoicetype");

        // 默认获取上一个月
        List<String> dateRangeList = Collections.singletonList(DateUtils.getminusMonths(1));
        if ("4".equals(autoTaskObj.getString("type"))) {
            // Replaced with a mutable list because the singleton list rejects add with
            // UnsupportedOperationException.
            dateRangeList = new ArrayList<>(1);
            String timeperiod = autoTaskObj.getString("timeperiod");
            if ("0".equals(timeperiod)) {
                // 最近1个月
                dateRangeList.add(DateUtils.getminusMonths(1));
            } else {
                // Codes 2, 3 and 4 give 2, 3 and 6 offsets, and any other code, including 1, keeps
                // 1. Offsets start at 0, so code 3 adds getminusMonths(0), (1) and (2), while code
                // 0 above adds only getminusMonths(1).
                int minusMonth = 1;
                if ("2".equals(timeperiod)) {
                    // 最近2个月
                    minusMonth = 2;
                }
                if ("3".equals(timeperiod)) {
                    // 最近3个月
                    minusMonth = 3;
                }
                if ("4".equals(timeperiod)) {
                    // 最近6个月
                    minusMonth = 6;
                }
                for (int i = 0; i < minusMonth; i++) {
                    dateRangeList.add(DateUtils.getminusMonths(i));
                }
            }
        }

        String issueChannel = epInfo.getString("issuechannel");
        // Only issuechannel "0" selects download channel "2"; any other value, including null,
        // selects "1".
        boolean rpaChannel = "0".equals(issueChannel);
        String downloadChannel = rpaChannel ? "2" : "1";
        DynamicObject historyImportTaskData = HistoryInvoiceDataImportService.getHistoryImportTaskData(epInfo, dataType, invoiceType, downloadChannel, null, dateRangeList);
        // The org is set after creation, so the task is tied to the org it was generated for and
        // not only to its enterprise.
        historyImportTaskData.set("org", orgInfo);
        return historyImportTaskData;
    }

}
