/*
 * Turns a batch of negative original bills into match bills and tries to pair each with a red
 * confirmation form or a blue invoice under one issue configuration. The bills are locked and
 * merged according to the configured merge flag, and each merged result becomes a match bill.
 * Bills that already carry an original invoice or confirmation number go through the
 * manual-assignment path in their own transaction, while the rest are queued when a red-confirm or
 * blue-invoice rule applies. Queued match bills are saved, re-read and matched to red
 * confirmations first, with failures falling back to blue invoices. Their status is then copied
 * back to the source bills before the lock is released.
 */
package kd.imc.sim.schedule.issue.autoissue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.minusbill.MatchBillRequest;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.common.utils.BillOperationLockUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillTabCustomEvent;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.match.BillComprehensiveStatusHelper;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.formplugin.match.RedConfirmMatchHelper;
import kd.imc.sim.schedule.bill.NegativeBillMatchTask;

import org.apache.commons.collections.CollectionUtils;

/**
 * Instances hold the issue configuration set through setAutoIssue, and execute reads it, so the
 * setter must be called before execute.
 */
public class BillAutoMatchHandler {

    private static final Log LOGGER = LogFactory.getLog(BillAutoMatchHandler.class);

    /**
     * Issue configuration record: a billnotrelate value of "2" turns on red-confirm matching, and
     * its mergeflag value picks the merge mode.
     */
    private DynamicObject autoIssue;

    public void setAutoIssue(DynamicObject autoIssue) {
        this.autoIssue = autoIssue;
    }

    /**
     * Returns the match bills that ended matched or partly matched, re-read from storage; bills
     * that fail or have no rule are only logged. The list must not be empty, and the org of the
     * first bill is used for both locking and unlocking the whole batch.
     */
    public List<DynamicObject> execute(List<DynamicObject> bills) {
        List<String> billNos = bills.stream().map(bill -> bill.getString("billno")).collect(Collectors.toList());
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bills.get(0).get("orgid"));
        boolean matchRedConfirm = "2".equals(autoIssue.getString("billnotrelate"));
        Set<Object> successMatchIds = new HashSet<>(bills.size());
        List<BillRelationDTO> relations = new ArrayList<>(bills.size());
        List<DynamicObject> unMatchBills = new ArrayList<>(bills.size());
        // Declared outside the try so the later matching can still read it. If merging
        // throws, the map stays empty and no bill gets a blue config.
        Map<Object, DynamicObject> matchOriInvSettingConfig = new HashMap<>(bills.size());
        // The outer try exists so that the lock taken below is released in every case, even when
        // the post-save matching throws.
        try {
        try {
            // 提交单据之前先锁单据
            BillOperationLockUtil.getBillsLock(billNos, true, orgId);
            // A mergeflag of "2" merges bills, "3" merges details and "4" does both; any other
            // value leaves both off.
            MergeRequestDTO billRequest = new MergeRequestDTO.Builder()
                .mergeBill("2".equals(autoIssue.getString("mergeflag")) || "4".equals(autoIssue.getString("mergeflag")))
                .mergeBillDetail("3".equals(autoIssue.getString("mergeflag")) || "4".equals(autoIssue.getString("mergeflag")))
                .bills(bills.toArray(new DynamicObject[0]))
                .build();
            // 合并单据
            MergeResponseDTO mergeResponseDTO = new BillMergeHelper().mergeBill(billRequest);
            List<DynamicObject> mergeBillList = mergeResponseDTO.getBills();
            // From here, relations links each source bill id to the merged bill it went into.
            // Entries are dropped below for every merged bill that is settled or skipped, so what
            // remains describes only the queued bills.
            relations = mergeResponseDTO.getRelations();
            // This map stays empty unless red-confirm matching is on, so the red rule lookup below
            // then finds nothing.
            Map<Object, DynamicObject> matchRedConfirmConfig = new HashMap<>(mergeBillList.size());
            if (matchRedConfirm) {
                // 查询合并后匹配红字确认单规则
                matchRedConfirmConfig = BillMatchHelper.getMatchRedConfirmConfig(mergeBillList);
            }
            // 查询合并后匹配蓝字发票规则
            matchOriInvSettingConfig = BillMatchHelper.getMatchOriInvSettingConfig(mergeBillList);
            // The "red" suffix marks the batch tag given to every match bill made in this run.
            String operateBatch = new AllEBillTabCustomEvent().getOperateBatch() + "red";
            AllEBillTabCustomEvent allEBillTabCustomEvent = new AllEBillTabCustomEvent();
            for (DynamicObject mergeBill : mergeBillList) {
                DynamicObject matchBill = MinusBillMatchHelper.createMatchBillByOriginalBill(mergeBill, operateBatch);
                // Each merged bill gets its own new transaction, so a failed manual assignment
                // rolls back only that bill's writes.
                TXHandle tx = TX.requiresNew();
                try {
                    // 校验是否存在原蓝发票代码号码或红字确认单
                    allEBillTabCustomEvent.autoSpecifyMatchBill(null, mergeBill, matchBill, true);
                    // A success status here means the bill named its own blue invoice or
                    // confirmation. It is saved with its relations and counted as a success, and
                    // the automatic rules are skipped for it.
                    if (MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchBill.getString("matchstatus"))) {
                        LOGGER.info(String.format("单据编号[%s]，单据中有原蓝票代码号码或红字确认单，走手工指定逻辑", mergeBill.getString("billno")));
                        List<BillRelationDTO> billRelation = relations.stream()
                            .filter(relation -> relation.gettBillId().equals(mergeBill.get("id"))).collect(Collectors.toList());
                        allEBillTabCustomEvent.saveRelationAndUpdateOriginalBill(matchBill, billRelation, StringUtils.isNotBlank(mergeBill.getString("infocode")));
                        relations.removeIf(relation -> relation.gettBillId().equals(mergeBill.get("id")));
                        successMatchIds.add(matchBill.get("id"));
                        continue;
                    }
                } catch (Exception e) {
                    // On failure the bill is rolled back and its relations are removed, so neither
                    // it nor its source bills are saved or matched further in this run.
                    LOGGER.error(String.format("单据编号[%s]，单据中有原蓝票代码号码或红字确认单，手工指定失败，异常信息[%s]", mergeBill.getString("billno"), e.getMessage()), e);
                    tx.markRollback();
                    relations.removeIf(relation -> relation.gettBillId().equals(mergeBill.get("id")));
                    continue;
                } finally {
                    tx.close();
                }
                // Only a specialtype that is empty or "00" is eligible for either rule; any other
                // code leaves needMatch false, and the bill is dropped.
                boolean isNormalSpecialType = "".equals(mergeBill.getString("specialtype")) || "00".equals(mergeBill.getString("specialtype"));
                boolean needMatch = false;
                if (matchRedConfirm && isNormalSpecialType) {
                    // 有匹配的红字确认单规则
                    DynamicObject matchRedConfig = matchRedConfirmConfig.get(matchBill.get("id"));
                    if (matchRedConfig != null) {
                        LOGGER.info(String.format("单据编号[%s]，匹配到匹红字确认单规则，匹确认单规则[%s]", mergeBill.getString("billno"), matchRedConfig.getString("number")));
                        matchBill.set("matchconfig", matchRedConfig);
                        needMatch = true;
                    }
                }
                // Blue matching also needs a red reason other than the invoice-error code and
                // every item line with originalseq 0. When a red rule is also set, both fields are
                // stored and the red match is tried first later.
                DynamicObject matchBlueConfig = matchOriInvSettingConfig.get(matchBill.get("id"));
                DynamicObjectCollection billItems = mergeBill.getDynamicObjectCollection("sim_original_bill_item");
                if (isNormalSpecialType && !RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode().equals(mergeBill.getString("redreason")) && matchBlueConfig != null &&
                    billItems.stream().allMatch(item -> item.getInt("originalseq") == 0)) {
                    // 有匹配的蓝字发票规则
                    LOGGER.info(String.format("单据编号[%s]，匹配到匹蓝票规则，匹蓝票规则[%s]", mergeBill.getString("billno"), matchBlueConfig.getString("number")));
                    matchBill.set("matchrule", matchBlueConfig);
                    needMatch = true;
                }
                // Bills with no rule lose their relations and are not saved at all.
                if (needMatch) {
                    unMatchBills.add(matchBill);
                } else {
                    LOGGER.info(String.format("单据编号[%s]，没有对应的匹配规则", mergeBill.getString("billno")));
                    relations.removeIf(relation -> relation.gettBillId().equals(mergeBill.get("id")));
                }
            }
            MatchBillRequest matchBillRequest = new MatchBillRequest();
            matchBillRequest.setRelations(relations);
            // Only source bills still linked to a queued match bill are passed as the no-match
            // set. For example, if sources S1 and S2 were merged into a bill that got no rule,
            // neither is saved here.
            Set<Long> collect = relations.stream().map(BillRelationDTO::getsBillId).collect(Collectors.toSet());
            matchBillRequest.setNoMatchOriginalBills(bills.stream().filter(bill -> collect.contains(bill.getLong("id"))).collect(Collectors.toList()));
            new MinusBillMatchHelper().saveCreateMatchBills(unMatchBills, matchBillRequest, new HashMap<>(1));
            // The source bills carried in the request are saved once the match bills have been
            // created.
            ImcSaveServiceHelper.save(matchBillRequest.getNoMatchOriginalBills());
        } catch (Exception e) {
            // Errors are only logged and not rethrown, so processing continues into the post-save
            // matching with whatever unMatchBills and relations hold at the point of failure.
            if (e instanceof MsgException) {
                MsgException msgException = (MsgException) e;
                // These two error codes add a note that item lines exceed the tax-control tail
                // difference and must be adjusted.
                if ("singleMoreThanTaxControl".equals(msgException.getErrorCode()) || "mergeMoreThanTaxControl".equals(msgException.getErrorCode())) {
                    LOGGER.error(String.format("负数自动开票合并失败，单据编号[%s],失败信息[%s]", billNos, String.format("%s 单据存在明细超过税控尾差，请调整数据后匹配。", msgException.getErrorMsg())), e);
                } else {
                    LOGGER.error(String.format("负数自动开票合并失败，单据编号[%s],失败信息[%s]", billNos, msgException.getErrorMsg()), e);
                }
            } else {
                LOGGER.error(String.format("负数自动开票合并失败，单据编号[%s],失败信息[%s]", billNos, e.getMessage()), e);
            }
        }
        // This runs while the lock is still held. It works only on match bills re-read from storage,
        // so it sees what saveCreateMatchBills persisted.
        if (CollectionUtils.isNotEmpty(unMatchBills)) {
            DynamicObject[] unMatchBillArr = OriginalBillHelper.queryMatchBillByIds(unMatchBills.stream().map(unMatchBill -> unMatchBill.get("id")).toArray());
            Set<DynamicObject> matchBlueList = new HashSet<>(unMatchBillArr.length);
            List<DynamicObject> matchRedConfirmList = new ArrayList<>(unMatchBillArr.length);
            // A bill with a red rule goes to the red list only when red matching is on; otherwise
            // a blue rule sends it to the blue set. A bill with neither rule is left out of both.
            for (DynamicObject unMatchBill : unMatchBillArr) {
                if (matchRedConfirm && unMatchBill.getDynamicObject("matchconfig") != null) {
                    matchRedConfirmList.add(unMatchBill);
                } else if (unMatchBill.getDynamicObject("matchrule") != null) {
                    matchBlueList.add(unMatchBill);
                }
            }
            // Red matching runs before blue because bills that find no confirmation are added to
            // matchBlueList.
            matchRedConfirm(matchRedConfirmList, matchBlueList, successMatchIds);
            matchBillInvoice(matchBlueList, matchOriInvSettingConfig, successMatchIds);
            // The status copy runs after both matchings, so the source bills receive each match
            // bill's final status.
            setOriginalBillMatchStatus(bills, relations, unMatchBillArr);
            for (DynamicObject unMatchBill : unMatchBillArr) {
                new BillComprehensiveStatusHelper().setBillComprehensiveStatusByMatchBill(unMatchBill);
            }
            ImcSaveServiceHelper.save(unMatchBillArr);
        }
        } finally {
            // 操作完了要解锁
            BillOperationLockUtil.unOperationLook(String.valueOf(orgId), billNos);
        }
        // The lookup uses successMatchIds, which holds both manual-path and automatic successes.
        return Arrays.stream(OriginalBillHelper.queryMatchBillByIds(successMatchIds.toArray())).collect(Collectors.toList());
    }

    /**
     * 匹配红字确认单
     */
    private void matchRedConfirm(List<DynamicObject> matchRedConfirmList, Set<DynamicObject> matchBlueList, Set<Object> successMatchIds) {
        // Empty input returns at once, so the helper is not called.
        if (CollectionUtils.isEmpty(matchRedConfirmList)) {
            return;
        }
        // 尝试匹配红字确认单
        new RedConfirmMatchHelper().matchRedConfirm(matchRedConfirmList);
        for (DynamicObject matchBill : matchRedConfirmList) {
            // Any status other than success or partial success counts as no match. Such bills move
            // to the blue set, where they are matched only if blue config exists for their id.
            if (!MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchBill.getString("matchstatus"))
                && !MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchBill.getString("matchstatus"))) {
                // 零匹配到红字确认单，转为匹配蓝票
                matchBlueList.add(matchBill);
                LOGGER.info(String.format("单据编号[%s]，零匹配到红字确认单", matchBill.getString("billno")));
                continue;
            }
            // 匹配到红字确认单
            successMatchIds.add(matchBill.get("id"));
            LOGGER.info(String.format("单据编号[%s]，匹配到红字确认单", matchBill.getString("billno")));
        }
    }

    /**
     * 匹配蓝票
     */
    private void matchBillInvoice(Set<DynamicObject> matchBlueList, Map<Object, DynamicObject> matchOriInvSettingConfig, Set<Object> successMatchIds) {
        // Each bill is looked up in the blue config map by its id rather than by its stored
        // matchrule, and it is skipped when the map has no entry.
        MinusBillMatchHelper minusBillMatchHelper = new MinusBillMatchHelper();
        List<String> isvExtFieldList = new MinusBillMatchHelper().getIsvExtFieldList();
        // The same set is handed to every minus bill and to updateMatchBill across the loop.
        // Afterwards its invoice ids get occupy status "1" in sim_vatinvoice, and an empty set
        // skips that update.
        Set<Long> oriInvoiceIdSet = new HashSet<>(matchBlueList.size());
        for (DynamicObject matchBill : matchBlueList) {
            DynamicObject matchOriInvSetting = matchOriInvSettingConfig.get(matchBill.get("id"));
            if (matchOriInvSetting == null) {
                continue;
            }
            // 转换原发票设置
            MinusBillMatchConfig matchConfig = NegativeBillMatchTask.buildMatchConfigByDynamicObject(matchOriInvSetting);
            // 构建负数单据DTO
            MinusBillDTO minusBill = minusBillMatchHelper.createMinusBillByMatchBill(matchConfig, matchBill);
            minusBill.setConfig(matchConfig);
            // 设置已匹配到的蓝票集合
            minusBill.setMatchInvoiceIds(oriInvoiceIdSet);
            LOGGER.info(String.format("单据编号[%s]，匹配蓝票", matchBill.getString("billno")));
            minusBillMatchHelper.match(minusBill);
            // matchtarget "0" and matchtype "1" are written on every bill that reached the match
            // call, whatever the outcome.
            matchBill.set("matchtarget", "0");
            matchBill.set("matchtype", "1");
            // 更新匹配单的状态
            minusBillMatchHelper.updateMatchBill(isvExtFieldList, minusBill, matchBill, oriInvoiceIdSet);
            if (MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchBill.getString("matchstatus"))
                || MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchBill.getString("matchstatus"))) {
                successMatchIds.add(matchBill.get("id"));
            }
        }
        if (CollectionUtils.isNotEmpty(oriInvoiceIdSet)) {
            // 更新蓝票的占用状态
            minusBillMatchHelper.updateInvoiceOccupyStatus(oriInvoiceIdSet, "1", "sim_vatinvoice");
        }
    }

    /**
     * 设置原始单据的匹配状态
     */
    private void setOriginalBillMatchStatus(List<DynamicObject> bills, List<BillRelationDTO> relations, DynamicObject[] unMatchBillArr) {
        // Maps each id to its original bill, keeping the first bill when an id appears twice.
        Map<Long, DynamicObject> billId2BillMap = bills.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v1));
        // Groups relations by merged bill id: for example, (S1→T) and (S2→T) give T→{S1, S2}, so
        // both sources take T's matchstatus.
        Map<Long, Set<Long>> matchBill2Bill = new HashMap<>(relations.size());
        for (BillRelationDTO relation : relations) {
            Set<Long> billIds = matchBill2Bill.computeIfAbsent(relation.gettBillId(), k -> new HashSet<>());
            billIds.add(relation.getsBillId());
        }
        List<DynamicObject> updateBills = new ArrayList<>(unMatchBillArr.length);
        for (DynamicObject matchBill : unMatchBillArr) {
            Set<Long> billIds = matchBill2Bill.get(matchBill.getLong("id"));
            for (Long billId : billIds) {
                DynamicObject bill = billId2BillMap.get(billId);
                if (bill != null) {
                    // Source ids that are not in the input list are skipped; each bill found is
                    // saved in the batch below.
                    bill.set("matchstatus", matchBill.get("matchstatus"));
                    updateBills.add(bill);
                }
            }
        }
        ImcSaveServiceHelper.save(updateBills);
    }
}
