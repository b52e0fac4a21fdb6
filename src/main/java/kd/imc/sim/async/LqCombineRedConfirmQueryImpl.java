/*
 * Looks up a red confirmation upload result on the tax platform by the uuid kept in the async
 * record's govorderno, sending the request under the record's seller tax number. The returned
 * detail is mapped into an upload-response DTO. On failure the async record's query count goes up
 * by one and is saved. On success the confirmation object gets its uploaded flag, uuid, number,
 * status and date, and the async record is deleted. The confirmation object is only changed in
 * memory here; saving it is left to the caller.
 */
package kd.imc.sim.async;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.sim.common.dto.allele.AllEleRedConfirmBillUploadResponseDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmItemDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;

/**
 * 乐企组合通道：红字确认单上传后按批次号（异步记录 sim_async_issue_invoice 的 govorderno）查询录入结果
 */
public class LqCombineRedConfirmQueryImpl {

    /**
     * 查询一次录入结果：成功时回写确认单（已上传、编号、uuid、确认状态、录入日期）并删除异步记录，
     * 否则异步记录的查询次数加一
     */
    public AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> queryRedConfirmUploadResult(DynamicObject asyncInvoice, DynamicObject redConfirm) {
        AllEleRedConfirmItemDownLoadRequestDTO request = new AllEleRedConfirmItemDownLoadRequestDTO();
        request.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_DETAIL_QUERY.getRequestPath());
        request.setGovRedConfirmBillUuid(asyncInvoice.getString("govorderno"));
        AllEleResponseDTO<AllEleRedConfirmDownLoadResponseDTO> detail = AllEleServiceHelper.doPost(asyncInvoice.getString("salertaxno"),
                request, AllEleRedConfirmDownLoadResponseDTO.class);
        // The error code and description are copied before the branch, so the caller sees the
        // platform's message in both outcomes.
        AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response = new AllEleResponseDTO<>();
        response.setErrcode(detail.getErrcode());
        response.setDescription(detail.getDescription());
        if (!detail.getSuccess()) {
            asyncInvoice.set("querycount", asyncInvoice.getInt("querycount") + 1);
            ImcSaveServiceHelper.save(asyncInvoice);
            // On failure the returned response has no data, so callers must check it before
            // reading the result.
            return response;
        }
        AllEleRedConfirmDownLoadResponseDTO data = detail.getData();
        AllEleRedConfirmBillUploadResponseDTO result = new AllEleRedConfirmBillUploadResponseDTO();
        result.setGovRedConfirmBillUuid(data.getGovRedConfirmBillUuid());
        result.setRedConfirmBillNo(data.getRedConfirmBillNo());
        result.setRedConfirmBillStatus(data.getConfirmStatus());
        result.setRedConfirmEnterDate(data.getApplyDate());
        response.setData(result);
        // "1" marks the confirmation as uploaded.
        redConfirm.set("uploadstatus", "1");
        redConfirm.set("govuuid", result.getGovRedConfirmBillUuid());
        redConfirm.set("number", result.getRedConfirmBillNo());
        redConfirm.set("confirmstatus", result.getRedConfirmBillStatus());
        // When the platform date parses to null, for example because it is empty, the current time
        // is used, so uploaddate is never left unset.
        Date enterDate = DateUtils.stringToDate(result.getRedConfirmEnterDate());
        redConfirm.set("uploaddate", enterDate == null ? new Date() : enterDate);
        // Clears any reason left over from an earlier failed attempt.
        redConfirm.set("failreason", "");
        // The delete uses the record's own entity type and primary key, so it removes exactly this
        // record.
        DeleteServiceHelper.delete(asyncInvoice.getDataEntityType(), new Object[]{asyncInvoice.getPkValue()});
        return response;
    }
}
