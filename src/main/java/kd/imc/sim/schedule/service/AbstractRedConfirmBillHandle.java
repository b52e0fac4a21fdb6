/*
 * Shared helpers for red-confirmation-bill auto-tasks. They resolve which organizations a task
 * applies to, filter those to authorized organizations, turn a period code into a start time and
 * log downloaded bill numbers in batches. The authorized org set is cached in an instance field;
 * filterAllEleOrgs or getUsedOrgs load it on first use and reload it while it stays empty.
 * getUsedOrgs returns null on an unexpected failure, and getUsedOrgSet and getLongs pass that null
 * on. filterAllEleOrgs reads a null org set as a request to test every authorized org against the
 * task.
 */
package kd.imc.sim.schedule.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;

public class AbstractRedConfirmBillHandle implements BusinessAutoHandle {
    private static final Log LOGGER = LogFactory.getLog(AbstractRedConfirmBillHandle.class);

    /**
     * Filled when first found empty; nothing in this class removes entries from it.
     */
    private Set<Long> allEleOrgs = new HashSet<>();
    private static final String[] issueChannelArray = {"0", "2", "1"};

    @Override
    public boolean supportTask(DynamicObject autoTaskObj) {
        return false;
    }

    @Override
    public void handleTask(DynamicObject autoTaskObj) {

    }

    private void initAllEleOrgs() {
        // 加载所有已授权的组织
        Set<Long> allEleOrgPks = InvoiceUtils.getAllAuthedOrgs();
        allEleOrgs.addAll(allEleOrgPks);
    }

    protected List<Long> filterAllEleOrgs(Set<Long> orgPks, DynamicObject autoTaskObj) {
        if (allEleOrgs.size() == 0) {
            initAllEleOrgs();
        }
        if (null == orgPks) {
            ArrayList<Long> list = new ArrayList<>();
            for (Long allEleOrg : allEleOrgs) {
                // Runs one existence query per authorized org; an org is kept only when the
                // auto-task filter for that org matches this task's id.
                QFilter filter = ImcBaseDataHelper.getAutoTaskFilter(allEleOrg).and("id", "=", autoTaskObj.getLong("id"));
                if (QueryServiceHelper.exists("bdm_auto_task", filter.toArray())) {
                    list.add(allEleOrg);
                }
            }
            return list;
        }

        if (allEleOrgs.size() > 0) {
            // Keeps orgPks in its own order and drops any id that is not authorized.
            return orgPks.stream().filter(o -> allEleOrgs.contains(o)).collect(Collectors.toList());
        } else {
            return new ArrayList<>();
        }
    }

    protected Set<Long> getUsedOrgSet(DynamicObject autoTaskObj) {
        List<Long> usedOrgs = getUsedOrgs(autoTaskObj);
        if (null == usedOrgs) {
            return null;
        }
        return new HashSet<>(usedOrgs);
    }

    protected List<Long> getUsedOrgs(DynamicObject autoTaskObj) {
        try {
            HashSet<Long> orgIdSet = new HashSet<>();
            // The main org id is taken first so every fallback below can return at least the main
            // org; a missing org fails here and ends in the outer catch with a null result.
            orgIdSet.add(autoTaskObj.getDynamicObject("org").getLong("id"));
            ArrayList<Long> list = new ArrayList<>();
            // The task id is the single data id passed to assignQueryByData.
            list.add(autoTaskObj.getLong("id"));
            try {
                String strategy = autoTaskObj.getString("ctrlstrategy");
                if ("5".equals(strategy)) {
                    if (allEleOrgs.size() == 0) {
                        initAllEleOrgs();
                    }
                    list.addAll(allEleOrgs);
                    LOGGER.info("fromAllOrg");
                    return list;
                } else if ("7".equals(strategy)) {
                    LOGGER.info("fromPrivateOrg");
                    // Strategy 7 returns only the main org, with no authorization check.
                    return new ArrayList<>(orgIdSet);
                }else if("6".equals(strategy)){
                    //子组织
                }
                // Strategy 6 and any other code reach the assignment query below.
                LOGGER.info("fromOtherOrg");
                // Asks which orgs the bdm_auto_task record with this id is assigned to, seen from
                // the main org in the sim application.
                AssignQueryResponse assignQueryResponse = BaseDataServiceHelper.assignQueryByData(list, "bdm_auto_task", autoTaskObj.getDynamicObject("org").getLong("id"), "sim");
                String errorMsg = assignQueryResponse.getErrorMsg();
                // This no-assignable-data message, a null data map, or no entry for the task id
                // all mean there are no assignments, so only the main org is returned.
                if ("传入的数据中，组织无可用的分配型数据。".equals(errorMsg)) {
                    return new ArrayList<>(orgIdSet);
                }
                if (assignQueryResponse.getData() == null) {
                    return new ArrayList<>(orgIdSet);
                }
                List<Long> orgPks = (List<Long>) assignQueryResponse.getData().get(autoTaskObj.getLong("id"));
                if (null == orgPks) {
                    return new ArrayList<>(orgIdSet);
                }
                // Union of the main org and the assigned orgs, with duplicates dropped; e.g. main
                // org 1 with assigned 1 and 2 gives 1 and 2.
                Collections.addAll(orgIdSet, orgPks.toArray(new Long[0]));
                return new ArrayList<>(orgIdSet);
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                return new ArrayList<>(orgIdSet);
            }
        } catch (Throwable t) {
            LOGGER.info("getUsedOrgs" + t.getMessage(), t);
        }
        return null;
    }

    /**
     * 根据时间周期获取任务开始时间
     */
    protected Date getStartTime(String timePeriod) {
        // Unknown or null codes leave the calendar at now. Codes 0, 1 and 2 go back 1, 3 and 6
        // months; 7 and 8 go back 24 and 48 hours; 3 and 9 go back 72 hours; 10 goes back 7 days.
        // E.g. code 8 at noon gives noon two days earlier.
        Calendar calendar = Calendar.getInstance();
        if ("0".equals(timePeriod)) {
            calendar.add(Calendar.MONTH, -1);
        } else if ("1".equals(timePeriod)) {
            calendar.add(Calendar.MONTH, -3);
        } else if ("2".equals(timePeriod)) {
            calendar.add(Calendar.MONTH, -6);
        } else if ("7".equals(timePeriod)) {
            calendar.add(Calendar.HOUR, -24);
        } else if ("8".equals(timePeriod)) {
            calendar.add(Calendar.HOUR, -48);
        } else if ("9".equals(timePeriod) || "3".equals(timePeriod)) {
            calendar.add(Calendar.HOUR, -72);
        } else if ("10".equals(timePeriod)) {
            calendar.add(Calendar.DATE, -7);
        }
        return calendar.getTime();
    }

    protected HashSet<Long> getLongs(List<Long> orgPks) {
        HashSet<Long> orgSet;
        if (null == orgPks) {
            orgSet = null;
        } else {
            orgSet = new HashSet<>(orgPks);
        }
        return orgSet;
    }

    protected int logRedConfirmDetail(List<AllEleRedConfirmDownLoadResponseDTO> responseLists,int seq) {
        // Works in batches of 50, and seq rises once per batch. The next unused value is returned
        // so a caller can keep numbering across calls; e.g. 120 numbers from seq 3 log batches 3,
        // 4 and 5 and return 6. An empty list logs nothing and returns seq unchanged.
        List<List<AllEleRedConfirmDownLoadResponseDTO>> partitions = Lists.partition(responseLists, 50);
        for (List<AllEleRedConfirmDownLoadResponseDTO> partition : partitions) {
            StringBuilder logBuilder = new StringBuilder();
            for (AllEleRedConfirmDownLoadResponseDTO responseDTO : partition) {
                logBuilder.append(responseDTO.getRedConfirmBillNo()).append("，");
            }
            LOGGER.info(String.format("LogSeq:%s,redConfirmNosPartition:%s", seq++, logBuilder.toString()));
        }
        return seq;
    }
}
