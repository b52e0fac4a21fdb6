/*
 * Persists red confirm bill download records and their item rows. A record is created or reused by
 * task id and saved directly. Item rows are appended to the record's "items" collection, and the
 * record is then saved again on a pool thread. All calls that change or save a record synchronize
 * on that record object, so threads sharing one record do not interleave their writes.
 */
package kd.imc.sim.schedule.service.impl;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;

public class RedConfirmBillDownTaskRecordImpl {

    private static Log LOGGER = LogFactory.getLog(RedConfirmBillDownTaskRecordImpl.class);

    /**
     * Loads or creates the record for taskId, marks it with download status "2" and the current
     * user, and saves it right away. Any failure is logged and null is returned, which the update
     * and item methods must cope with.
     */
    public static DynamicObject saveRedConfirmBillDownTaskRecord(String taskId, AllEleRedConfirmDownLoadRequestDTO request, boolean isLqpt) {
        try {
            // 组织下载操作记录实体
            DynamicObject downTaskRecord = convertRequestToRecord(taskId, request, isLqpt);
            // 下载状态
            downTaskRecord.set("downstatus", "2");
            // 操作人id
            downTaskRecord.set("createrfield", RequestContext.get().getCurrUserId());
            // 保存下载记录
            SaveServiceHelper.save(new DynamicObject[]{downTaskRecord});
            return downTaskRecord;
        } catch (Exception e) {
            LOGGER.error("红字确认单下载操作记录保存失败：", e);
        }
        return null;
    }

    /**
     * A null record, as returned by a failed save, is ignored. Otherwise the status and counts are
     * set and updated under the record's lock.
     */
    public static void updateRedConfirmBillDownTaskRecord(DynamicObject downTaskRecord, String downstatus, Integer downcount,
                                                          Integer successcount) {

        if (null == downTaskRecord) {
            return;
        }
        synchronized (downTaskRecord) {
            // 更新状态
            downTaskRecord.set("downstatus", downstatus);
            downTaskRecord.set("downcount", downcount);
            downTaskRecord.set("successcount", successcount);
            // 更新下载记录
            SaveServiceHelper.update(downTaskRecord);
        }
    }

    /**
     * Adds one item per response, but only when the record has no items yet, so a repeated call
     * for the same record adds nothing. Items added this way carry no error code.
     */
    public static void saveRedConfirmBillDownItem(DynamicObject downTaskRecord,
                                                  List<AllEleRedConfirmDownLoadResponseDTO> responseLists) {
        try {
            // 生成明细对象
            synchronized (downTaskRecord) {
                // Items are appended under the lock because the same record may be changed or
                // saved by other threads at the same time.
                convertresponseToRecord(downTaskRecord, responseLists);
            }
            saveInPool(downTaskRecord);
        } catch (Exception e) {
            LOGGER.error("红字确认单下载操作记录保存失败：", e);
        }
    }

    /**
     * Always appends exactly one item for a single detail response, taking the error code and
     * description from the response wrapper. When the data is null, the given bill number is used
     * for the placeholder row.
     */
    public static void saveRedConfirmBillDownItem(DynamicObject downTaskRecord, AllEleResponseDTO<AllEleRedConfirmDownLoadResponseDTO> detail, String redConfirmBillNo) {
        try {
            // 获取明细对象
            synchronized (downTaskRecord) {
                DynamicObjectCollection items = downTaskRecord.getDynamicObjectCollection("items");
                converRspDetailToRecordItem(downTaskRecord, items, detail.getData(), detail.getErrcode(), detail.getDescription(), redConfirmBillNo);
            }
            saveInPool(downTaskRecord);
        } catch (Exception e) {
            LOGGER.error("红字确认单下载操作记录保存失败：", e);
        }
    }

    /**
     * Saves the record on a pool thread, under the record's lock so that items appended meanwhile
     * are not saved half-written.
     */
    private static void saveInPool(DynamicObject downTaskRecord) {
        // The save runs on another thread, so its exceptions are not caught by the callers' try
        // blocks.
        ThreadPools.executeOnceIncludeRequestContext("AsynSaveRedConfirmBillDownTaskRecord",
                () -> {
                    synchronized (downTaskRecord) {
                        SaveServiceHelper.save(new DynamicObject[]{downTaskRecord});
                    }
                });
    }

    /**
     * Looks up an existing record by task id with all its properties, so a repeated task id reuses
     * that record and its existing items; otherwise a new record is created.
     */
    private static DynamicObject convertRequestToRecord(String taskId, AllEleRedConfirmDownLoadRequestDTO request, boolean isLqpt) {

        QFilter filter = new QFilter("taskid", QCP.equals, taskId);
        DynamicObject downTaskRecord =
                BusinessDataServiceHelper.loadSingle("sim_red_down_record", PropertieUtil.getAllPropertiesSplitByComma("sim_red_down_record", true), filter.toArray());
        if (null == downTaskRecord) {
            downTaskRecord = BusinessDataServiceHelper.newDynamicObject("sim_red_down_record");
        }
        downTaskRecord.set("taskid", taskId);
        downTaskRecord.set("applicant", request.getIdentity());
        downTaskRecord.set("orgfield", request.getOrgId());
        // Identity "1" records the buyer's tax number and name; any other identity records the
        // seller's.
        if ("1".equals(request.getIdentity())) {
            downTaskRecord.set("taxno", request.getBuyerTaxNo());
            downTaskRecord.set("taxname", request.getBuyerName());
        } else {
            downTaskRecord.set("taxno", request.getSalerTaxNo());
            downTaskRecord.set("taxname", request.getSalerName());
        }
        downTaskRecord.set("applytime_start", DateUtils.stringToDate(request.getStartDate()));
        downTaskRecord.set("applytime_end", DateUtils.stringToDate(request.getEndDate()));
        downTaskRecord.set("othersidename", request.getOtherSideName());
        downTaskRecord.set("originalinvoicecode", request.getOriginalInvoiceCode());
        downTaskRecord.set("originalinvoiceno", request.getOriginalInvoiceNo());
        // The head-only flag is stored as "1"/"0". Item rows later read it to decide the item
        // count and download success.
        if (request.getUpdateHead()) {
            downTaskRecord.set("ishead", "1");
        } else {
            downTaskRecord.set("ishead", "0");
        }
        // The channel is stored as "1" when isLqpt is true, otherwise "2".
        if (isLqpt) {
            downTaskRecord.set("downloadchannel", "1");
        } else {
            downTaskRecord.set("downloadchannel", "2");
        }
        downTaskRecord.set("redconfirmbillno", request.getRedConfirmBillNo());
        return downTaskRecord;
    }

    /**
     * Writes results only into an empty items collection, so a record that already has items keeps
     * them unchanged.
     */
    private static void convertresponseToRecord(DynamicObject downTaskRecord, List<AllEleRedConfirmDownLoadResponseDTO> responseLists) {
        DynamicObjectCollection items = downTaskRecord.getDynamicObjectCollection("items");
        // 明细为空时才写入下载结果
        if (CollectionUtils.isEmpty(items)) {
            for (AllEleRedConfirmDownLoadResponseDTO responseDTO : responseLists) {
                converRspDetailToRecordItem(downTaskRecord, items, responseDTO, null, null, null);
            }
        }
    }

    /**
     * Appends one item row. A null response gives a placeholder with issue status "0", count 0 and
     * download failure. Otherwise the issue status is "1" only when a red invoice number is
     * present. For non-head records the count is the number of detail lines, and success requires
     * error code "0000", so a null code gives "0". Head-only records get count 0 and success "1".
     */
    private static void converRspDetailToRecordItem(DynamicObject downTaskRecord, DynamicObjectCollection items, AllEleRedConfirmDownLoadResponseDTO responseDTO, String errCode, String description, String redConfirmBillNo) {
        DynamicObject item = items.addNew();
        if (null == responseDTO) {
            item.set("itemredconfirmbillno", redConfirmBillNo);
            item.set("issuestatus", "0");
            item.set("itemcount", 0);
            item.set("downsuccess", "0");
        } else {
            item.set("itemredconfirmbillno", responseDTO.getRedConfirmBillNo());
            if (StringUtils.isEmpty(responseDTO.getRedInvoiceNo())) {
                item.set("issuestatus", "0");
            } else {
                item.set("issuestatus", "1");
            }
            if ("0".equals(downTaskRecord.getString("ishead"))) {
                item.set("itemcount", responseDTO.getItems().size());
                if ("0000".equals(errCode)) {
                    item.set("downsuccess", "1");
                } else {
                    item.set("downsuccess", "0");
                }
            } else {
                item.set("itemcount", 0);
                item.set("downsuccess", "1");
            }
        }
        item.set("errorcode", errCode);
        // Null or empty descriptions are stored as they are; longer ones are cut to 200
        // characters, so a 250-character message keeps its first 200.
        description = (StringUtils.isEmpty(description) ? description : (description.length() > 200 ? description.substring(0, 200) : description));
        item.set("errormsg", description);
    }
}
