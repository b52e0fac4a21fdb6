/*
 * Rolls up the progress of a history-invoice import task from its per-batch file-download logs,
 * and records failure reasons on task rows. updateHistoryExcuteStatus matches logs to entry rows
 * by detailtaskno, sums their counts and sets row and task statuses. addItemFailReasons appends
 * deduplicated reasons to one row. Both methods only set fields on the objects passed in and save
 * nothing themselves.
 */
package kd.imc.sim.common.service;

import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 历史发票导入：按文件下载批次记录（sim_imp_rim_file）汇总导入任务的执行情况
 */
public class InvoiceAddServiceImpl {

    /**
     * 明细行：有已完成的批次记录时，成功数等于总数为成功（4），否则为部分成功（3）；只有未完成的记录时为执行中（2）。
     * 单据：各行都完成时全部成功为 4，否则为 3；有行未完成为 2。数量取各批次之和
     */
    public void updateHistoryExcuteStatus(DynamicObject importTask, DynamicObject[] invokeLogs) {
        int billTotal = 0;
        int billSuccess = 0;
        boolean allFinished = true;
        boolean allSuccess = true;
        for (DynamicObject item : importTask.getDynamicObjectCollection("entryentity")) {
            int total = 0;
            int success = 0;
            boolean finished = false;
            boolean found = false;
            // Every log is scanned for every row. A row counts as finished if any one of its
            // matching logs has finish 1.
            for (DynamicObject log : invokeLogs) {
                if (item.getString("detailtaskno").equals(log.getString("detailtaskno"))) {
                    found = true;
                    total += log.getInt("beforerpasize");
                    success += log.getInt("rpabatchsize");
                    finished = finished || "1".equals(log.getString("finish"));
                }
            }
            // A row with no matching log keeps its stored counts and status, and these still feed
            // the task totals below. Example: logs 10/8 and 5/5 with one finished give total 15,
            // success 13 and status 3.
            if (found) {
                item.set("detailtotalnum", total);
                item.set("detailsuccessnum", success);
                item.set("detailexecutionstatus", finished ? (success == total ? "4" : "3") : "2");
            }
            String status = item.getString("detailexecutionstatus");
            // A row counts as finished when its status is 3, 4 or 5. The task reaches 4 only when
            // every row is 4.
            allFinished = allFinished && ("3".equals(status) || "4".equals(status) || "5".equals(status));
            allSuccess = allSuccess && "4".equals(status);
            billTotal += item.getInt("detailtotalnum");
            billSuccess += item.getInt("detailsuccessnum");
        }
        importTask.set("totalnum", billTotal);
        importTask.set("successnum", billSuccess);
        // With no entry rows both flags stay true, so the task becomes 4 with zero counts.
        importTask.set("executionstatus", !allFinished ? "2" : allSuccess ? "4" : "3");
    }

    /**
     * 失败原因（各失败发票的 description，去重）记到明细行，返回本次的失败原因
     */
    public Set<String> addItemFailReasons(JSONArray failInvoices, DynamicObject item) {
        Set<String> reasons = new LinkedHashSet<>();
        for (int i = 0; i < failInvoices.size(); i++) {
            JSONObject fail = failInvoices.getJSONObject(i);
            // A failure without an invoice number contributes its bare description. The
            // LinkedHashSet drops repeats and keeps first-seen order.
            String reason = fail.getString("invoiceNo") == null ? fail.getString("description")
                    : fail.getString("invoiceNo") + ":" + fail.getString("description");
            reasons.add(reason);
        }
        String old = item.getString("detailfailreason");
        // Earlier text is kept and joined with a semicolon, then the whole text is cut to its
        // first 100 characters. Once the field is full, the newest reasons are the ones lost. The
        // returned set holds only this call's reasons.
        String text = (StringUtils.isBlank(old) ? "" : old + ";") + String.join(";", reasons);
        item.set("detailfailreason", StringUtils.substring(text, 0, 100));
        return reasons;
    }
}
