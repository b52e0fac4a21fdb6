/*
 * Runs a batch sync for each history sync log id. For each log it builds a query from the log's
 * tax number, organization and date range with invoice type -1, and calls the RPA batch sync. The
 * log's attempt count is raised before the call, and its end time and result are saved after the
 * call whether the sync succeeded or failed.
 */
package kd.imc.sim.common.service;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.dto.syncinvoice.SyncQueryInvoiceDTO;
import kd.imc.sim.schedule.syncinvoice.SyncDevInvoiceTask;

/**
 * 发票云同步发票：按历史同步日志（bdm_his_sync_log）的税号和日期范围，从数电全票池同步销项发票，
 * 新发票入库、已有发票更新状态；日志记下处理次数、总数、成功数和结果（状态 1 完成，3 失败）
 */
public class AwsSyncInvoiceService {

    private static final Log LOGGER = LogFactory.getLog(AwsSyncInvoiceService.class);

    public static void awsBatchSyncInvoice(Object[] pkValues) {
        for (Object pk : pkValues) {
            DynamicObject syncLog = BusinessDataServiceHelper.loadSingle(pk, "bdm_his_sync_log");
            // An id with no log is skipped and nothing is recorded for it.
            if (syncLog == null) {
                continue;
            }
            SyncQueryInvoiceDTO body = new SyncQueryInvoiceDTO();
            body.setTaxNo(syncLog.getString("tax_no"));
            body.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(syncLog.get("org")));
            body.setInvoiceType("-1");
            body.setStartDate(DateUtils.format(syncLog.getDate("data_date_start")));
            body.setEndDate(DateUtils.format(syncLog.getDate("data_date_end")));
            // The count is raised before the call, so failed attempts count too.
            syncLog.set("deal_times", syncLog.getInt("deal_times") + 1);
            try {
                // The result map gives the total and success counts under the task's keys.
                Map<String, Integer> result = SyncDevInvoiceTask.rpaBatchCodeSync(body, body.getTaxNo(), false);
                syncLog.set("total", result.get(SyncDevInvoiceTask.TOTAL_NUM_KEY));
                syncLog.set("success", result.get(SyncDevInvoiceTask.SUCCESS_NUM_KEY));
                syncLog.set("status", "1");
                syncLog.set("message", "");
            } catch (MsgException e) {
                syncLog.set("status", "3");
                syncLog.set("message", e.getErrorMsg());
            } catch (RuntimeException e) {
                LOGGER.error("awsBatchSyncInvoice " + e.getMessage(), e);
                syncLog.set("status", "3");
                syncLog.set("message", e.getMessage());
            }
            // Each log is saved in its own call right after its sync.
            syncLog.set("end_time", new Date());
            ImcSaveServiceHelper.save(syncLog);
        }
    }
}
