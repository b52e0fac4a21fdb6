/*
 * Automatically confirms red-letter confirmation bills that await buyer ("02") or seller ("03")
 * confirmation. handleTask builds a filter from the task's time period and optional source list,
 * and collects the allowed counterparty tax numbers and organisation lookups into a
 * RedConfirmConfirmDTO. excuteConfirm then walks the matching bills in descending-id batches of
 * 500. needConfirm routes each bill by status to buyerConfirm or sellerConfirm, which check the
 * counterparty, the task identity and the organisation. Approved bills run the btn_confirm
 * operation, and those that end in status "04" get today as confirm date.
 */
package kd.imc.sim.schedule.service.impl;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.dto.RedConfirmConfirmDTO;
import kd.imc.sim.schedule.service.AbstractRedConfirmBillHandle;

/**
 * 红字确认单自动确认
 */
public class RedConfirmBillAutoConfirmImpl extends AbstractRedConfirmBillHandle {

    private static final Log LOGGER = LogFactory.getLog(RedConfirmBillAutoConfirmImpl.class);
    /**
     * Status codes held in confirmstatus: "02" marks bills the buyer must confirm and "03" bills
     * the seller must confirm; both feed the query filter and the switch in needConfirm.
     */
    private static final String NeedBueryConfirm = "02";
    private static final String NeedSalerConfirm = "03";

    @Override
    public boolean supportTask(DynamicObject autoTaskObj) {
        return "2".equals(autoTaskObj.getString("type"));
    }

    @Override
    public void handleTask(DynamicObject autoTaskObj) {

        super.handleTask(autoTaskObj);

        // Only bills uploaded at or after the start derived from the task's timeperiod are
        // considered.
        Date uploadTimeStart = getStartTime(autoTaskObj.getString("timeperiod"));

        String[] array = new String[]{NeedBueryConfirm,NeedSalerConfirm};
        QFilter filter= new QFilter("uploaddate",">=", uploadTimeStart).and("confirmstatus","in",array);
        Object source = autoTaskObj.get("source");
        // source is a comma-separated list whose blank entries are dropped, so "A,,B" filters on
        // {A, B}; without a source, every source matches.
        if (StringUtils.isNotBlank(source)) {
            Set<String> sourceSet = Arrays.stream(((String)source).split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
            QFilter sourceFilter = new QFilter("source", "in", sourceSet);
            filter = filter.and(sourceFilter);
        }

        // Per-run cache from organisation id to whether this task applies to it. buyerConfirm and
        // sellerConfirm fill it lazily, so each organisation hits bdm_auto_task at most once per
        // run.
        Map<Long ,Boolean> orgAuthorityMap = new HashMap<>();
        //是否业务单据使用组织都可以确认
        // 使用组织
        Set<Long> queryAuthorityOrgs =  getUsedOrgSet(autoTaskObj);
        // 购销方纳税人识别信息
        RedConfirmConfirmDTO dto = getConfirmRedConfirmDto(autoTaskObj);
        // A minId of 0 tells excuteConfirm to add no upper id bound on the first batch.
        excuteConfirm(autoTaskObj,orgAuthorityMap,queryAuthorityOrgs,filter,0L,dto);

    }


    /**
     * Builds lookup data shared by every bill in the run. Allowed counterparty tax numbers are the
     * union of all enterprise base-info numbers (only when allconfirm is set) and every non-blank
     * confirmtaxno on the task items. If both sources are empty, no bill passes the counterparty
     * check.
     */
    private RedConfirmConfirmDTO getConfirmRedConfirmDto(DynamicObject autoTaskObj){
        //全部娶到纳税人识别号
        HashSet<String> taxNos = new HashSet<>();
        if (autoTaskObj.getBoolean("allconfirm")){
            DynamicObject[] eps = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo","number", null);
            for (DynamicObject ep : eps) {
                taxNos.add(ep.getString("number"));
            }
        }
        DynamicObjectCollection items = autoTaskObj.getDynamicObjectCollection("items");
        if (null != items && items.size() >0 ){
            for (DynamicObject item : items) {
                if (StringUtils.isNotBlank(item.getString("confirmtaxno"))){
                    taxNos.add(item.getString("confirmtaxno"));
                }
            }
        }
        RedConfirmConfirmDTO dto = new RedConfirmConfirmDTO();
        dto.setOtherTaxNos(taxNos);

        // Orgs without epinfo are skipped. Every other org's enterprise name is kept by org id,
        // but only main-enterprise orgs (enterprisemainorg "1") enter the tax-number map; when two
        // share a tax number, the later one loaded wins.
        String orgFields = String.join(",","epinfo","enterprisemainorg");
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org", orgFields, null);
        Map<Long,String> orgEpNameMap = new HashMap<>();
        Map<String,DynamicObject> taxNoOrgMap = new HashMap<>();
        for (DynamicObject org : orgs) {
            DynamicObject epInfo = org.getDynamicObject("epinfo");
            if (null == epInfo){
                continue;
            }
            orgEpNameMap.put(org.getLong("id"), epInfo.getString("name"));
            String taxNo = epInfo.getString("number");
            if ("1".equals(org.getString("enterprisemainorg"))){
                taxNoOrgMap.put(taxNo,org);
            }
        }
        dto.setOrgEpNameMap(orgEpNameMap);
        dto.setTaxNoOrgMap(taxNoOrgMap);

        // Blank, "1" without "0", or both "0" and "1" set all identities; "0" without "1" sets
        // seller only; a value with neither returns with no flag set.
        String identity = autoTaskObj.getString("identity");
        if (StringUtils.isBlank(identity)){
            dto.setAllIdentity(true);
            return dto;
        }
        if (!identity.contains("0") && identity.contains("1")){
            dto.setAllIdentity(true);
            return dto;
        }
        if (identity.contains("0") && identity.contains("1")){
            dto.setAllIdentity(true);
            return dto;
        }
        if (identity.contains("0")){
            dto.setSellerIdentity(true);
            return dto;
        }
        return dto;
    }



    /**
     * Loads up to 500 bills in descending id order, then calls itself with the batch's smallest id
     * as the exclusive upper bound until a query returns nothing. Keying on id rather than offset
     * keeps batches stable while confirmed bills drop out of the status filter. For example, a
     * batch with ids 1200 down to 701 makes the next query look only below 701.
     */
    private void excuteConfirm(DynamicObject autoTaskObj,Map<Long ,Boolean> orgAuthorityMap,Set<Long> queryAuthorityOrgs,QFilter filter,long minId,RedConfirmConfirmDTO dto){

        String fields = String.join(",","buyertaxno","buyername","salertaxno","salername","confirmstatus");
        if (minId !=0L){
            // Copying leaves the caller's filter object untouched; each nested call stacks a
            // tighter id bound on the previous ones, so the older bounds never change the result.
            filter = filter.copy().and("id","<",minId);
        }

        DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", fields, filter.toArray(), "id desc",500);
        LOGGER.info("excuteConfirmRedConfirmLength:" + redConfirms.length);
        if (redConfirms.length > 0){
            minId = redConfirms[redConfirms.length - 1].getLong("id");
            OperateOption option = OperateOption.create();

            for (DynamicObject redConfirm : redConfirms) {
                // Bills failing the status, counterparty, identity or organisation checks are
                // skipped without invoking the operation.
                if (!needConfirm(autoTaskObj,redConfirm,orgAuthorityMap,queryAuthorityOrgs,dto)) {
                    continue;
                }
                Object[] array =  {redConfirm.getLong("id")} ;
                // Bills are confirmed one per call and exceptions are caught per bill, so one
                // failure is logged and the loop moves on.
                try {
                    OperationResult result = OperationServiceHelper.executeOperate("btn_confirm", "sim_red_confirm_bill", array, option);
                    if (!result.isSuccess()){
                        LOGGER.info(String.format("excuteConfirmFail:[%s]",result.getMessage()));
                    }else {
                        // Reloads the bill after the operation; the confirm date is set only when
                        // the current status is "04".
                        DynamicObject latest = BusinessDataServiceHelper.loadSingle(redConfirm.getPkValue(), "sim_red_confirm_bill", "confirmstatus,confirmdate");
                        if ("04".equals(latest.getString("confirmstatus"))){
                            latest.set("confirmdate",new Date());
                            ImcSaveServiceHelper.save(latest);
                        }
                    }
                }catch (Exception e){
                    LOGGER.error(String.format("excuteConfirmError:[%s]",e.getMessage()),e);
                }
            }
            if (redConfirms.length > 0){
                excuteConfirm(autoTaskObj,orgAuthorityMap,queryAuthorityOrgs,filter,minId,dto);
            }
        }

    }

    /**
     * Only "02" and "03" reach a side check; any other status returns false.
     */
    private boolean needConfirm(DynamicObject autoTaskObj,DynamicObject redConfirm,Map<Long ,Boolean> orgAuthorityMap,Set<Long> queryAuthorityOrgs,RedConfirmConfirmDTO dto){
        String confirmStatue = redConfirm.getString("confirmstatus");
        switch (confirmStatue){
            case NeedBueryConfirm :
                return buyerConfirm(autoTaskObj,redConfirm,orgAuthorityMap,queryAuthorityOrgs,dto);
            case NeedSalerConfirm:
               return sellerConfirm(autoTaskObj,redConfirm,orgAuthorityMap,queryAuthorityOrgs,dto);
        }
        return false;
    }




    /**
     * Seller side: the buyer tax number is the counterparty and must be in the allowed set, and
     * the identity must allow "0". The seller tax number must map to a main-enterprise org. That
     * org must then be in queryAuthorityOrgs when that set is given. Otherwise the cached answer
     * is used, or a bdm_auto_task existence query on this task's id plus ImcBaseDataHelper's
     * filter for the org decides, and the result is cached.
     */
    private boolean sellerConfirm(DynamicObject autoTaskObj,DynamicObject redConfirm,Map<Long ,Boolean> orgAuthorityMap,Set<Long> queryAuthorityOrgs,RedConfirmConfirmDTO dto){
        String otherTaxNo = redConfirm.getString("buyertaxno");
        Set<String> otherTaxNos = dto.getOtherTaxNos();
        if (!otherTaxNos.contains(otherTaxNo)){
            return false;
        }
        if (!isIdentityCanConfirm(autoTaskObj, "0")){
            return false;
        }
        String sellerTaxNo = redConfirm.getString("salertaxno");
        Map<String,DynamicObject> taxNoMainOrgMap = dto.getTaxNoOrgMap();
        DynamicObject sellerOrg = taxNoMainOrgMap.get(sellerTaxNo);
        if (null != sellerOrg){
            if (null != queryAuthorityOrgs){
                return queryAuthorityOrgs.contains(sellerOrg.getLong("id"));
            }
            if (orgAuthorityMap.containsKey(sellerOrg.getLong("id"))){
                return orgAuthorityMap.get(sellerOrg.getLong("id"));
            }
            QFilter filter = new QFilter("id", "=", autoTaskObj.getPkValue()).and(ImcBaseDataHelper.getAutoTaskFilter(sellerOrg.getLong("id")));
            if (QueryServiceHelper.exists("bdm_auto_task", filter.toArray())){
                orgAuthorityMap.put(sellerOrg.getLong("id"),Boolean.TRUE);
                return true;
            }else {
                orgAuthorityMap.put(sellerOrg.getLong("id"),Boolean.FALSE);
                return false;
            }
        }
        return false;
    }



    /**
     * Mirrors sellerConfirm for status "02": the seller tax number is the counterparty, the
     * identity must allow "1", and authorisation is decided for the org mapped from the buyer tax
     * number.
     */
    private boolean buyerConfirm(DynamicObject autoTaskObj,DynamicObject redConfirm,Map<Long ,Boolean> orgAuthorityMap,Set<Long> queryAuthorityOrgs,RedConfirmConfirmDTO dto){

        String buyerTaxNo = redConfirm.getString("buyertaxno");
        String otherTaxNo = redConfirm.getString("salertaxno");
        Set<String> otherTaxNos = dto.getOtherTaxNos();
        Map<String,DynamicObject> taxNoMainOrgMap = dto.getTaxNoOrgMap();
        if (!isIdentityCanConfirm(autoTaskObj, "1")){
            return false;
        }
        if (!otherTaxNos.contains(otherTaxNo)){
            return false;
        }
        DynamicObject buyerOrg = taxNoMainOrgMap.get(buyerTaxNo);
        if (null != buyerOrg){
            if (null != queryAuthorityOrgs){
                return queryAuthorityOrgs.contains(buyerOrg.getLong("id"));
            }
            if (orgAuthorityMap.containsKey(buyerOrg.getLong("id"))){
                return orgAuthorityMap.get(buyerOrg.getLong("id"));
            }
            QFilter filter = new QFilter("id", "=", autoTaskObj.getPkValue()).and(ImcBaseDataHelper.getAutoTaskFilter(buyerOrg.getLong("id")));
            if (QueryServiceHelper.exists("bdm_auto_task", filter.toArray())){
                orgAuthorityMap.put(buyerOrg.getLong("id"),Boolean.TRUE);
                return true;
            }else {
                orgAuthorityMap.put(buyerOrg.getLong("id"),Boolean.FALSE);
                return false;
            }
        }
        return false;
    }


    /**
     * Blank allows both sides; otherwise this is a plain substring test, so "0,1" allows both "0"
     * and "1".
     */
    private boolean isIdentityCanConfirm(DynamicObject autoTaskObj,String identityStr){
        // 用户身份
        String identity = autoTaskObj.getString("identity");
        if (StringUtils.isBlank(identity)){
            return true;
        }
        return identity.contains(identityStr);
    }


}
