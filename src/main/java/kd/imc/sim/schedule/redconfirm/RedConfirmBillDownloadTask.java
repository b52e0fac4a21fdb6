/*
 * Runs a background job that downloads red confirmation bills for the tax number of one
 * organisation. It converts the "request" parameter into a request DTO and takes a distributed
 * lock keyed on the tax number, so only one download per tax number runs at a time. It then pages
 * through the header query, 50 rows a page, on either the Lqpt channel or the other platform.
 * Unless only heads are wanted, it fetches each bill's detail, logging each item against a task
 * record saved up front. Collected bills go to RedConfirmBillHelper.download, and the outcome
 * returns through feedbackCustomdata as "success" and "errMsg".
 */
package kd.imc.sim.schedule.redconfirm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDetailRequest;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmItemDownLoadRequestDTO;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillMailHelper;
import kd.imc.sim.schedule.AbstractJobTask;
import kd.imc.sim.schedule.service.impl.RedConfirmBillDownTaskRecordImpl;

public class RedConfirmBillDownloadTask extends AbstractJobTask {

    private static Log LOGGER = LogFactory.getLog(RedConfirmBillDownloadTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> custmoParam) throws KDException {
        // 启动任务后的显示进度信息
        feedbackProgress(0, ResManager.loadKDString("开始下载红字确认单", "RedConfirmBillDownloadTask_0", "imc-sim-formplugin"),
                null);
        // The untyped parameter is round-tripped through JSON to turn it into the DTO. The org id
        // is then parsed with Long.valueOf, so a non-numeric id throws before any lock is taken.
        AllEleRedConfirmDownLoadRequestDTO request = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(custmoParam.get("request")), AllEleRedConfirmDownLoadRequestDTO.class);
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(Long.valueOf(request.getOrgId()));

        // 加锁
        try (DLock lock = DLock.create(saleInfo.getSaleTaxNo() + "sim_red_confirm_bill_down", ResManager.loadKDString("红字确认单下载锁", "RedConfirmBillDownloadTask_1", "imc-sim-formplugin"))) {
            // If another run already holds the lock for this tax number, failure is reported and
            // nothing is downloaded. try-with-resources closes the lock on every path out of the
            // block.
            if (!lock.tryLock(1000)) {
                Map<String, Object> result = new HashMap<>();
                result.put("success", Boolean.FALSE);
                result.put("errMsg", String.format(ResManager.loadKDString("税号%s正在下载红字确认单，请下载完成后再进行操作", "RedConfirmBillDownloadTask_2", "imc-sim-formplugin"), saleInfo.getSaleTaxNo()));
                feedbackCustomdata(result);
                return;
            }

            downloadRedConfirmBill(request, saleInfo);
            // Reached after downloadRedConfirmBill returns, including its early returns for query
            // failure or no data, but not if it throws.
            RedConfirmBillMailHelper.deletePushRecord(null);
        }
    }

    /**
     * Queries headers page by page and, per row, either fetches detail or keeps the header.
     * Results and counts are written back to the task record, and one result map is fed back to
     * the caller.
     */
    private void downloadRedConfirmBill(AllEleRedConfirmDownLoadRequestDTO request, SaleInfo saleInfo) {
        String taskId = RequestContext.get().getTraceId();
        Map<String, Object> result = new HashMap<>();
        request.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_QUERY.getRequestPath());
        // Page size 50 is repeated in the totalPage and pageStart arithmetic below, so all three
        // must change together.
        request.setPageSize(50);
        // Identity "0" queries the organisation as seller; any other value, null included, queries
        // it as buyer.
        if ("0".equals(request.getIdentity())) {
            request.setSalerName(saleInfo.getSaleName());
            request.setSalerTaxNo(saleInfo.getSaleTaxNo());
        } else {
            request.setBuyerName(saleInfo.getSaleName());
            request.setBuyerTaxNo(saleInfo.getSaleTaxNo());
        }
        boolean isLqpt = EnterpriseHelper.isLqptChannel(saleInfo.getSaleTaxNo());

        AllEleRedConfirmItemDownLoadRequestDTO itemRequest = new AllEleRedConfirmItemDownLoadRequestDTO();
        itemRequest.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_DETAIL_QUERY.getRequestPath());
        itemRequest.setAccount(request.getAccount());
        // 先保存下载任务记录，查询结束后再回写下载结果
        DynamicObject downTaskRecord = RedConfirmBillDownTaskRecordImpl.saveRedConfirmBillDownTaskRecord(taskId, request, isLqpt);
        int pageNo = 1;
        AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> response;
        List<AllEleRedConfirmDownLoadResponseDTO> responseLists = new ArrayList<>();
        //下载全部条数
        int downcount = 0;
        // 总页数
        int totalPage;
        do {
            request.setPage(pageNo);
            if (isLqpt) {// 乐企渠道
                response = RedConfirmBillHelper.downloadRedConfirmHeadFromLqWithErrorCode(request, saleInfo);
            } else {// 第三方平台
                response = AllEleServiceHelper.doPostList(saleInfo.getSaleTaxNo(), request, AllEleRedConfirmDownLoadResponseDTO.class);
            }
            // Only a failure on the first page aborts, marking the record status "0" with zero
            // counts; later pages skip this check.
            if (!response.getSuccess() && pageNo == 1) {
                result.put("success", Boolean.FALSE);
                result.put("errMsg", response.getDescription());
                RedConfirmBillDownTaskRecordImpl.updateRedConfirmBillDownTaskRecord(downTaskRecord, "0", 0, 0);
                feedbackCustomdata(result);
                return;
            }
            // Ceiling division. For example, 120 elements give (120 + 49) / 50 = 3 pages. Zero
            // elements give 0, so the loop ends after one pass.
            totalPage = (response.getTotalElement() + 50 - 1) / 50;
            //下载条数
            downcount = response.getTotalElement();

            int pageStart = (pageNo - 1) * 50;
            // An empty first page ends the task as "no data". An empty later page stops paging,
            // and the rows already collected go to the final save.
            List<AllEleRedConfirmDownLoadResponseDTO> responseList = response.getData();
            // An empty first page ends the task as "no data"; an empty later page stops paging and
            // the rows already collected are passed to the final save.
            if (CollectionUtils.isEmpty(responseList)) {
                if (pageNo > 1) {
                    break;
                }
                // 没有数据时直接返回
                result.put("success", Boolean.FALSE);
                result.put("errMsg", ResManager.loadKDString("当前条件查询无红字确认单", "RedConfirmBillDownloadTask_3", "imc-sim-formplugin"));
                feedbackCustomdata(result);
                RedConfirmBillDownTaskRecordImpl.updateRedConfirmBillDownTaskRecord(downTaskRecord, "1", 0, 0);
                return;
            }

            // Detail mode: each header's uuid, bill number and seller tax number are copied into
            // the single reused itemRequest before its detail query.
            if (!request.getUpdateHead()) {
                for (int i = 0; i < responseList.size(); i++) {
                    String desc = String.format(ResManager.loadKDString("正在下载第%1$s页第%2$s条，共%3$s页，共%4$s条", "RedConfirmBillDownloadTask_4", "imc-sim-formplugin"), pageNo, i + 1, totalPage, response.getTotalElement());
                    itemRequest.setGovRedConfirmBillUuid(responseList.get(i).getGovRedConfirmBillUuid());
                    itemRequest.setRedConfirmBillNo(responseList.get(i).getRedConfirmBillNo());
                    itemRequest.setSalerTaxNo(responseList.get(i).getSalerTaxNo());
                    AllEleResponseDTO<AllEleRedConfirmDownLoadResponseDTO> detail;
                    if (isLqpt) {
                        detail = downloadRedConfirmDetailFromLq(saleInfo.getSaleTaxNo(), itemRequest);
                    } else {
                        detail = AllEleServiceHelper.doPost(saleInfo.getSaleTaxNo(), itemRequest, AllEleRedConfirmDownLoadResponseDTO.class);
                    }
                    // The item is recorded before the success check, so failed or null details are
                    // logged in the task record too.
                    RedConfirmBillDownTaskRecordImpl.saveRedConfirmBillDownItem(downTaskRecord, detail, responseList.get(i).getRedConfirmBillNo());
                    // A missing or failed detail is skipped and also advances no progress.
                    if (detail == null || !detail.getSuccess()) {
                        continue;
                    }
                    AllEleRedConfirmDownLoadResponseDTO data = detail.getData();
                    if (detail.getSuccess()) {
                        responseLists.add(data);
                    }
                    // Progress is based on the row's overall position. For example, page 2, i =
                    // 10, total 120 gives (50 + 10) * 100 / 120 = 50.
                    int progress = ((pageStart + i) * 100) / response.getTotalElement();
                    feedbackProgress(progress, desc, null);
                }
            } else {
                // Head-only mode keeps the header rows as they are. The whole accumulated list,
                // not just this page, is passed to saveRedConfirmBillDownItem on each page.
                responseLists.addAll(response.getData());
                RedConfirmBillDownTaskRecordImpl.saveRedConfirmBillDownItem(downTaskRecord, responseLists);
                // For example, page 2 of 3 gives 2 * 100 / 3 = 66.
                int progress = pageNo * 100 / totalPage;
                String desc = String.format(ResManager.loadKDString("正在下载第%1$s页，共%2$s页", "RedConfirmBillDownloadTask_6", "imc-sim-formplugin"), pageNo, totalPage);
                feedbackProgress(progress, desc, null);
            }
        } while (++pageNo <= totalPage);
        result.put("success", Boolean.TRUE);
        result.put("errMsg", String.format(ResManager.loadKDString("下载成功，成功%s条", "RedConfirmBillDownloadTask_5", "imc-sim-formplugin"), responseLists.size()));
        // Only non-empty results are handed on. A KDBizException from the helper turns the result
        // into a failure with its message; other exceptions propagate past the record update
        // below.
        if (!CollectionUtils.isEmpty(responseLists)) {
            RedConfirmBillHelper redConfirmBillHelper = new RedConfirmBillHelper();
            try {
                redConfirmBillHelper.download(request, responseLists);
                result.put("errMsg", String.format(ResManager.loadKDString("下载成功，成功%s条", "RedConfirmBillDownloadTask_5", "imc-sim-formplugin"), responseLists.size()));
            } catch (KDBizException e) {
                result.put("success", Boolean.FALSE);
                result.put("errMsg", e.getMessage());
            }
        }
        // Status "1" is written with the reported total and the collected count, even when the
        // helper raised a KDBizException.
        RedConfirmBillDownTaskRecordImpl.updateRedConfirmBillDownTaskRecord(downTaskRecord, "1", downcount, responseLists.size());
        feedbackCustomdata(result);
    }


    /**
     * Adapts the Lqpt detail query to the common response type. The seller tax number, uuid and
     * bill number map into the Lqpt request, and the caller's tax number goes into setNsrsbh. When
     * data is present, only its first element is parsed and wrapped with the SUCCESS code. A null
     * response returns null, which the caller treats as failure. Otherwise the error code and
     * description are copied with no data.
     */
    public AllEleResponseDTO<AllEleRedConfirmDownLoadResponseDTO> downloadRedConfirmDetailFromLq(String taxNo, AllEleRedConfirmItemDownLoadRequestDTO itemDownLoad) {
        RedConfirmDetailRequest lqDetailRequest = new RedConfirmDetailRequest();
        lqDetailRequest.setXsfnsrsbh(itemDownLoad.getSalerTaxNo());
        lqDetailRequest.setUuid(itemDownLoad.getGovRedConfirmBillUuid());
        lqDetailRequest.setHzqrdbh(itemDownLoad.getRedConfirmBillNo());
        lqDetailRequest.setNsrsbh(taxNo);

        AllEleResponseListDTO<RedConfirmDetailResponse> detailResponseDTO = RedConfirmBillHelper.queryRedConfirmDetailByLqWithErrorCode(lqDetailRequest);
        if (null != detailResponseDTO && null != detailResponseDTO.getData()) {
            RedConfirmDetailResponse detailResponse = detailResponseDTO.getData().get(0);
            AllEleRedConfirmDownLoadResponseDTO parseDetail = RedConfirmBillHelper.parseDownloadResponse(detailResponse);
            AllEleResponseDTO<AllEleRedConfirmDownLoadResponseDTO> responseDTO = new AllEleResponseDTO<>();
            responseDTO.setErrcode(ErrorType.SUCCESS.getCode());
            responseDTO.setData(parseDetail);
            return responseDTO;
        }
        LOGGER.error(String.format("下载红字确认单失败，红字确认单编号[%s]", itemDownLoad.getRedConfirmBillNo()));
        if (null == detailResponseDTO) {
            return null;
        }
        AllEleResponseDTO<AllEleRedConfirmDownLoadResponseDTO> responseDTO = new AllEleResponseDTO<>();
        responseDTO.setErrcode(detailResponseDTO.getErrcode());
        responseDTO.setDescription(detailResponseDTO.getDescription());
        return responseDTO;
    }
}
