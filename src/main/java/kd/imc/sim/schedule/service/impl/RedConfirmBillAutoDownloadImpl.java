/*
 * Downloads red-letter confirmation bills for each eligible organisation in parallel and passes
 * the collected details to RedConfirmBillHelper.download. handleTask resolves the organisations,
 * applicant identities and date window, then submits one downloadOneOrgRedConfirm run per
 * organisation to a thread pool and waits for all of them. downloadOneOrgRedConfirm builds one
 * request per identity and counterparty tax number. downRedConfirm pages through bill headers 50
 * at a time, fetches each header's detail and saves details in batches. Errors are logged and
 * contained per request and per organisation, so one organisation's failure does not stop the
 * rest.
 */
package kd.imc.sim.schedule.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmItemDownLoadRequestDTO;
import kd.imc.sim.common.helper.ExecutorServiceHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.schedule.redconfirm.RedConfirmBillDownloadTask;
import kd.imc.sim.schedule.service.AbstractRedConfirmBillHandle;

/**
 * 红字确认单自动采集
 *
 */
public class RedConfirmBillAutoDownloadImpl extends AbstractRedConfirmBillHandle {

    private static Log LOGGER = LogFactory.getLog(RedConfirmBillAutoDownloadImpl.class);

    @Override
    public boolean supportTask(DynamicObject autoTaskObj) {
        // Type "5" on the auto task selects this handler.
        return "5".equals(autoTaskObj.getString("type"));
    }

    @Override
    public void handleTask(DynamicObject autoTaskObj) {


        // The used-organisation list is deduplicated through a set, then narrowed by
        // filterAllEleOrgs before any download starts.
        List<Long> orgPks= getUsedOrgs(autoTaskObj);
        HashSet<Long> orgSet = getLongs(orgPks);
        orgPks = filterAllEleOrgs(orgSet,autoTaskObj);

        // A blank appliertype downloads both identities "0" and "1"; otherwise only the configured
        // one.
        String applyType = autoTaskObj.getString("appliertype");
        HashSet<String> applicantTypeSet = new HashSet<>();
        if (StringUtils.isNotBlank(applyType)){
            applicantTypeSet.add(applyType);
        }else {
            applicantTypeSet.add("0");
            applicantTypeSet.add("1");
        }

        // The window runs from the start derived from timeperiod up to now, formatted once so
        // every organisation queries the same range.
        Date  startTime  = getStartTime(autoTaskObj.getString("timeperiod"));
        String taxNos = autoTaskObj.getString("taxnos");
        String startDateStr = DateUtils.format(startTime);
        String endDateStr = DateUtils.format(new Date());

        // 组织的销方信息
        Map<Long, SaleInfo> saleInfoMap = TaxUtils.getOrgPkSaleInfoMap(orgPks);
        // The latch starts at the organisation count, so await returns only after every submitted
        // task has counted down; with no organisations it returns at once.
        ExecutorService executorService = ExecutorServiceHelper.newFixedExcecutorService(5,5);
        final CountDownLatch countdownlatch = new CountDownLatch(orgPks.size());//计数器
        // The request context is captured on the scheduling thread and copied into each worker
        // before its service calls, so they run with the caller's context.
        RequestContext requestContext = RequestContext.get();
        for (Long orgPk : orgPks) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        LOGGER.info("enterRedConfirmBillAutoDownload,orgPk:" +orgPk);
                        Set<String> otherTaxNoSet = new HashSet<>();
                        if (StringUtils.isNotBlank(taxNos)){
                            // taxnos is a comma-separated counterparty list with blank entries
                            // dropped; an empty set means no counterparty restriction.
                            otherTaxNoSet = Arrays.stream(taxNos.split(",")).filter(o -> StringUtils.isNotBlank(o)).collect(Collectors.toSet()) ;
                        }
                        RequestContext.copyAndSet(requestContext);
                        downloadOneOrgRedConfirm(applicantTypeSet,otherTaxNoSet,startDateStr,endDateStr,saleInfoMap,orgPk);
                    }catch (Exception e){
                        LOGGER.error("RedConfirmBillAutoDownloadImplError:" + e.getMessage(),e);
                    }finally {
                        // Counting down in finally keeps await from hanging when a download
                        // throws.
                        countdownlatch.countDown();
                    }
                }
            });
        }
        try{
            countdownlatch.await();
            // The pool is shut down only after every organisation has finished.
            executorService.shutdown();
        }catch (Exception e){
            LOGGER.error("RedConfirmBillAutoDownloadImplError:" + e.getMessage(),e);
        }
    }


    /**
     * Requests multiply across identities and counterparties. With identities {"0","1"} and
     * counterparties {A, B}, four requests are sent; with no counterparties, one is sent per
     * identity. Identity "0" sends the org's sale info as seller, and any other identity sends it
     * as buyer.
     */
    private void downloadOneOrgRedConfirm(HashSet<String> applicantTypeSet,Set<String> otherTaxNoSet,String startDateStr,String endDateStr,Map<Long, SaleInfo> saleInfoMap,Long orgPk){
        // Organisations without sale info send no requests.
        SaleInfo saleInfo = saleInfoMap.get(orgPk);
        if (null ==  saleInfo){
            return;
        }
        for (String applyTypeStr : applicantTypeSet) {
            if (!otherTaxNoSet.isEmpty()) {
                for (String taxNo : otherTaxNoSet) {
                    AllEleRedConfirmDownLoadRequestDTO downRequest = new AllEleRedConfirmDownLoadRequestDTO();
                    downRequest.setOrgId(orgPk);
                    //处理企业身份标识
                    downRequest.setIdentity(applyTypeStr);
                    downRequest.setStartDate(startDateStr);
                    downRequest.setOtherSideTaxNo(taxNo);
                    downRequest.setEndDate(endDateStr);
                    downRequest.setOnlyUpdate(false);
                    //表示是否是自动业务采集
                    downRequest.setFromAutoBusiness(true);
                    //按身份组装购销方参数
                    if ("0".equals(applyTypeStr)) {
                        downRequest.setSalerName(saleInfo.getSaleName());
                        downRequest.setSalerTaxNo(saleInfo.getSaleTaxNo());
                    } else {
                        downRequest.setBuyerName(saleInfo.getSaleName());
                        downRequest.setBuyerTaxNo(saleInfo.getSaleTaxNo());
                    }
                    downRedConfirm(downRequest, saleInfo);
                }
            }else {
                AllEleRedConfirmDownLoadRequestDTO downRequest = new AllEleRedConfirmDownLoadRequestDTO();
                downRequest.setOrgId(orgPk);
                //处理企业身份标识
                downRequest.setIdentity(applyTypeStr);
                downRequest.setStartDate(startDateStr);
                downRequest.setEndDate(endDateStr);
                downRequest.setOnlyUpdate(false);
                //表示是否是自动业务采集
                downRequest.setFromAutoBusiness(true);
                //按身份组装购销方参数
                if ("0".equals(applyTypeStr)) {
                    downRequest.setSalerName(saleInfo.getSaleName());
                    downRequest.setSalerTaxNo(saleInfo.getSaleTaxNo());
                } else {
                    downRequest.setBuyerName(saleInfo.getSaleName());
                    downRequest.setBuyerTaxNo(saleInfo.getSaleTaxNo());
                }
                downRedConfirm(downRequest, saleInfo);
            }
        }
    }



    /**
     * Pages through headers and fetches each header's detail with a second request; the lqpt
     * channel check picks the platform-specific head and detail download over the generic
     * AllEleServiceHelper post. Details are saved via RedConfirmBillHelper.download whenever more
     * than 500 are held, that is at the 501st. Whatever remains is saved after paging ends, even
     * if paging stopped on an exception.
     */
    private void downRedConfirm(AllEleRedConfirmDownLoadRequestDTO request,SaleInfo saleInfo){
        try{
            RedConfirmBillDownloadTask downTask = new RedConfirmBillDownloadTask();
            RedConfirmBillHelper redConfirmBillHelper = new RedConfirmBillHelper();
            request.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_QUERY.getRequestPath());
            request.setPageSize(50);
            //是否灵企渠道
            boolean isLqpt = EnterpriseHelper.isLqptChannel(saleInfo.getSaleTaxNo());

            AllEleRedConfirmItemDownLoadRequestDTO itemRequest = new AllEleRedConfirmItemDownLoadRequestDTO();
            itemRequest.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_DETAIL_QUERY.getRequestPath());
            // The detail request takes its account from the head request once, before paging
            // starts.
            itemRequest.setAccount(request.getAccount());
            int pageNo = 1;
            List<AllEleRedConfirmDownLoadResponseDTO> responseLists = new ArrayList<>();
            // Running sequence returned by logRedConfirmDetail and passed back on the next call,
            // so log numbering continues across batches.
            int logRedConfirmNoSeq = 0;
            try{
                int totalPage;
                do {
                    request.setPage(pageNo);
                    AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> response;
                    //灵企采集
                    if (isLqpt) {
                        response = RedConfirmBillHelper.downloadRedConfirmHeadFromLqWithErrorCode(request,saleInfo);
                    }else {
                        response = AllEleServiceHelper.doPostList(saleInfo.getSaleTaxNo(),request, AllEleRedConfirmDownLoadResponseDTO.class);
                    }
                    // A failed first page ends paging; a failed later page still goes on to read
                    // its total and data.
                    if (!response.getSuccess()) {
                        if (pageNo == 1) {
                            break;
                        }
                    }
                    // Ceiling division by the page size: a total of 120 gives (120 + 49) / 50 = 3
                    // pages.
                    totalPage = (response.getTotalElement() + 50 - 1) / 50;
                    List<AllEleRedConfirmDownLoadResponseDTO> responseList = response.getData();

                    // An empty page ends paging even when totalPage says more remain.
                    if (CollectionUtils.isEmpty(responseList)) {
                        break;
                    }
                    // Details are fetched only when the request is not flagged to update heads;
                    // otherwise the page adds nothing to the save buffer.
                    if (!request.getUpdateHead()) {
                        for (int i = 0; i < responseList.size(); i++) {
                            itemRequest.setGovRedConfirmBillUuid(responseList.get(i).getGovRedConfirmBillUuid());
                            itemRequest.setRedConfirmBillNo(responseList.get(i).getRedConfirmBillNo());
                            itemRequest.setSalerTaxNo(responseList.get(i).getSalerTaxNo());
                            AllEleResponseDTO<AllEleRedConfirmDownLoadResponseDTO> detail;
                            if (isLqpt) {
                                detail = downTask.downloadRedConfirmDetailFromLq(saleInfo.getSaleTaxNo(), itemRequest);
                            }else {
                               detail = AllEleServiceHelper.doPost(saleInfo.getSaleTaxNo(), itemRequest, AllEleRedConfirmDownLoadResponseDTO.class);
                            }
                            // A missing or failed detail response skips that bill without stopping
                            // the page.
                            if (detail == null || !detail.getSuccess()) {
                                continue;
                            }
                            AllEleRedConfirmDownLoadResponseDTO data = detail.getData();
                            if (detail.getSuccess()) {
                                responseLists.add(data);
                            }
                            if (responseLists.size() > 500) {
                                //调用保存接口
                                redConfirmBillHelper.download(request, responseLists);
                                logRedConfirmNoSeq = logRedConfirmDetail(responseLists, logRedConfirmNoSeq);
                                // Clearing after each save keeps the buffer bounded and stops
                                // saved details from being sent again.
                                responseLists.clear();
                            }
                        }
                    }
                    pageNo++;
                } while (pageNo <= totalPage);
            }catch (Exception e){
                LOGGER.error("downRedConfirmError:" + e.getMessage(),e);
            }
            if (responseLists.size() > 0) {
                //调用保存接口
                redConfirmBillHelper.download(request, responseLists);
                logRedConfirmNoSeq = logRedConfirmDetail(responseLists, logRedConfirmNoSeq);
                responseLists.clear();
            }

        }catch (Exception e){
            LOGGER.error("autoDownloadRedConfirmError:" + e.getMessage(),e);
        }
    }
}
