/*
 * Runs the scheduled task that downloads red confirm bills for every usable all-electronic
 * organisation. One worker is started per organisation on a fixed pool, and the caller blocks on a
 * latch until all of them finish. Each worker queries the bill list in pages of 50, either once
 * per counterpart tax number configured on the task or once without one. Collected results are
 * passed to RedConfirmBillHelper.download in chunks of at least 500, plus a final remainder.
 */
package kd.imc.sim.schedule.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmItemDownLoadRequestDTO;
import kd.imc.sim.common.helper.ExecutorServiceHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.schedule.service.AbstractRedConfirmBillHandle;

/**
 * 红字确认单自动下载实现
 */
public class RedConfirmBillUpdateImpl extends AbstractRedConfirmBillHandle {

    private static Log LOGGER = LogFactory.getLog(RedConfirmBillUpdateImpl.class);

    @Override
    public boolean supportTask(DynamicObject autoTaskObj) {
        // Handles only tasks whose type is "1".
        return "1".equals(autoTaskObj.getString("type"));
    }

    @Override
    public void handleTask(DynamicObject autoTaskObj) {
        String timePeriod = autoTaskObj.getString("timeperiod");
        Date timeStart = getStartTime(timePeriod);
        String taskNos = autoTaskObj.getString("taxnos");

        // taxnos is a comma-separated list of counterpart tax numbers with blank entries removed;
        // an empty result means one unfiltered download per organisation.
        String[] taxNoArray = taskNos.split(",");
        taxNoArray = Arrays.stream(taxNoArray).filter(StringUtils::isNotBlank).collect(Collectors.toList()).toArray(new String[0]);

        //所有在用的组织
        List<Long> orgPks = getUsedOrgs(autoTaskObj);
        LOGGER.info("UpdateRedConfirmControlStrategyOrgs"+ JSONObject.toJSONString(orgPks));
        //筛选电子发票
        HashSet<Long> orgSet = getLongs(orgPks);
        orgPks = filterAllEleOrgs(orgSet, autoTaskObj);
        LOGGER.info("UpdateRedConfirmOrgs:"+ JSONObject.toJSONString(orgPks));
        // Taken once, so every organisation's request uses the same end date.
        Date now = new Date();
        // Organisations missing from this map are skipped by updateOneOrgRedConfirm.
        Map<Long, SaleInfo> saleInfoMap = TaxUtils.getOrgPkSaleInfoMap(orgPks);
        ExecutorService executorService = ExecutorServiceHelper.newFixedExcecutorService(5, 5);
        // One count per organisation. Each worker counts down in finally, so await returns even
        // when a worker throws, and it returns at once when there are no organisations.
        CountDownLatch countdownlatch = new CountDownLatch(orgPks.size());
        // Captured on the calling thread and copied into each worker, so pool threads run under
        // the same request context.
        RequestContext requestContext = RequestContext.get();

        for (Long orgPk : orgPks) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        LOGGER.info("enterRedConfirmBillUpdate,orgPk:"+orgPk);
                        RequestContext.copyAndSet(requestContext);
                        // The outer taxNoArray is reassigned and is therefore not effectively
                        // final, so the anonymous class cannot capture it; each worker splits
                        // taskNos again.
                        String[] taxNoArray = taskNos.split(",");
                        taxNoArray = Arrays.stream(taxNoArray).filter(StringUtils::isNotBlank).collect(Collectors.toList()).toArray(new String[0]);
                        updateOneOrgRedConfirm(autoTaskObj, timeStart, taxNoArray, now, saleInfoMap, orgPk);
                    } catch (Exception e) {
                        LOGGER.error("RedConfirmBillUpdateImpl:" + e.getMessage(), e);
                    } finally {
                        countdownlatch.countDown();
                    }

                }
            });
        }


        try {
            countdownlatch.await();
            executorService.shutdown();
        } catch (Exception e) {
            LOGGER.error("RedConfirmBillAutoDownloadImplError:" + e.getMessage(), e);
        }


    }

    /**
     * Exceptions are logged here, so one organisation's failure does not affect the others.
     */
    private void updateOneOrgRedConfirm(DynamicObject autoTaskObj, Date timeStart, String[] taxNoArray, Date now, Map<Long, SaleInfo> saleInfoMap, Long orgPk) {
        SaleInfo saleInfo = saleInfoMap.get(orgPk);
        if (null == saleInfo) {
            return;
        }

        try {
            // With counterpart tax numbers, one full paged download runs per number; for example,
            // "A,B" gives two downloads.
            if (taxNoArray.length != 0) {
                //指定对方税号更新
                for (String s : taxNoArray) {
                    AllEleRedConfirmDownLoadRequestDTO request = getAllEleRedConfirmDownLoadRequestDTO(autoTaskObj, timeStart, now, orgPk, saleInfo, s);
                    downloadRedConfirmBill(request, saleInfo);
                }
            } else {

                AllEleRedConfirmDownLoadRequestDTO request = getAllEleRedConfirmDownLoadRequestDTO(autoTaskObj, timeStart, now, orgPk, saleInfo, null);
                downloadRedConfirmBill(request, saleInfo);
            }
        } catch (Exception e) {
            LOGGER.error("RedConfirmBillUpdateImplError:" + e.getMessage(), e);
        }

    }

    /**
     * Builds a head-only list request covering timeStart up to now for the organisation, with the
     * applier identity taken from the task. An electronic account is set only when the seller tax
     * number is not on the lqpt channel.
     */
    private AllEleRedConfirmDownLoadRequestDTO getAllEleRedConfirmDownLoadRequestDTO(DynamicObject autoTaskObj, Date timeStart, Date now, Long finalOrgPk, SaleInfo saleInfo, String s) {
        AllEleRedConfirmDownLoadRequestDTO request = new AllEleRedConfirmDownLoadRequestDTO();
        boolean isLqpt = EnterpriseHelper.isLqptChannel(saleInfo.getSaleTaxNo());
        if (!isLqpt) {
            String account = AllEleAuthHelper.getEleAccount(saleInfo.getSaleTaxNo(), true);
            request.setAccount(account);
        }
        request.setIdentity(autoTaskObj.getString("appliertype"));
        request.setStartDate(DateUtils.format(timeStart));
        request.setEndDate(DateUtils.format(now));
        request.setOrgId(finalOrgPk);
        request.setUpdateHead(true);
        request.setOtherSideTaxNo(s);
        request.setOtherSideName(null);
        return request;
    }

    /**
     * Pages through the list query and sends collected results to RedConfirmBillHelper.download.
     * The same request object is reused for every page.
     */
    private void downloadRedConfirmBill(AllEleRedConfirmDownLoadRequestDTO request, SaleInfo saleInfo) {
        request.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_QUERY.getRequestPath());
        request.setPageSize(50);
        boolean isLqpt = EnterpriseHelper.isLqptChannel(saleInfo.getSaleTaxNo());
        // 请求明细
        AllEleRedConfirmItemDownLoadRequestDTO itemRequest = new AllEleRedConfirmItemDownLoadRequestDTO();
        itemRequest.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_DETAIL_QUERY.getRequestPath());
        int pageNo = 1;
        List<AllEleRedConfirmDownLoadResponseDTO> responseLists = new ArrayList<>();
        RedConfirmBillHelper updateRedConfirmService = new RedConfirmBillHelper();
        int logRedConfirmNoSeq=0;
        try {
            int totalPage;
            do{
                request.setPage(pageNo);
                AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> response;
                if (isLqpt) {
                    response = RedConfirmBillHelper.downloadRedConfirmHeadFromLqWithErrorCode(request,saleInfo);
                } else {
                    response = AllEleServiceHelper.doPostList(saleInfo.getSaleTaxNo(), request, AllEleRedConfirmDownLoadResponseDTO.class);
                }
                // Only a failed first page ends the loop here; a later page's response is
                // processed like any other.
                if(!response.getSuccess()&&pageNo==1){
                  break;
                }

                // Ceiling division over the page size, so 120 total elements give (120 + 49) / 50
                // = 3 pages.
                totalPage = (response.getTotalElement() + 50 - 1) / 50;
                List<AllEleRedConfirmDownLoadResponseDTO> responseList = response.getData();
                addTempLog(responseList);
                // An empty page ends paging even if totalPage says more pages remain.
                if (CollectionUtils.isEmpty(responseList)) {
                  break;
                }
                responseLists.addAll(response.getData());
                // With 50 rows per page, the first flush happens after 10 pages (500 rows).
                // Clearing the list keeps memory bounded across long downloads.
                if (responseLists.size() >= 500) {
                    updateRedConfirmService.download(request, responseLists);
                    logRedConfirmDetail(responseLists, logRedConfirmNoSeq);
                    responseLists.clear();
                }
                pageNo++;
            }
            while (pageNo <= totalPage);
        } catch (Exception e) {
            LOGGER.error("loopUpdateError:" + e.getMessage(), e);
        }

        // Sends whatever is left after the last flush, including rows gathered before an
        // exception.
        if (!responseLists.isEmpty()) {
            updateRedConfirmService.download(request, responseLists);
            logRedConfirmDetail(responseLists, logRedConfirmNoSeq);
        }
    }

    /**
     * Logs only when the config value for this class and key is "1". Entries are written in chunks
     * of 11, since a flush happens once a chunk exceeds 10, so 50 entries log as 11, 11, 11, 11
     * and 6.
     */
    private void addTempLog(List<AllEleRedConfirmDownLoadResponseDTO> responseList){
        if(!"1".equals(ImcConfigUtil.getValue("RedConfirmBillUpdateImpl", "addTempLog"))){
          return;
        }
        ArrayList<AllEleRedConfirmDownLoadResponseDTO> logList = new ArrayList<>();
        for (AllEleRedConfirmDownLoadResponseDTO dto : responseList) {
            logList.add(dto);
            if(logList.size()>10){
                addTempLoggs(logList);
                logList.clear();
            }
        }
        if(logList.size()>0){
            addTempLoggs(logList);
        }
    }

    private void addTempLoggs(ArrayList<AllEleRedConfirmDownLoadResponseDTO> logList){
        LOGGER.info(String.format("Temp10Logs:%s",JSONObject.toJSONString(logList)));

    }
}
