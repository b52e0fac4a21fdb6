/*
 * Matches negative original bills, or match bills that already exist, against blue invoices or
 * against red confirmation bills, for one organisation at a time. execute takes a distributed lock
 * keyed by organisation and then calls billMatchInvoice. billMatchInvoice loads the bills and
 * locks their numbers. It sorts them into bills that have no match relation yet, which are merged,
 * and bills with an existing sim_match_bill, which are loaded. It then matches each item, creates
 * or updates the match bills, and saves everything in one new transaction. One set of invoice ids
 * is shared by every item in the loop, and the invoices in it are marked occupied at the end.
 */
package kd.imc.sim.schedule.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.matchconfirm.MatchRedConfirmResponse;
import kd.imc.sim.common.dto.minusbill.MatchBillRequest;
import kd.imc.sim.common.dto.minusbill.MatchInvoiceDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillItemDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.common.utils.BillOperationLockUtil;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;
import kd.imc.sim.formplugin.bill.matchbill.BillMatchDetailPlugin;
import kd.imc.sim.formplugin.bill.originalbill.workbench.task.AutoBillMatchTask;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.match.BillComprehensiveStatusHelper;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.formplugin.match.RedConfirmMatchHelper;
import kd.imc.sim.schedule.AbstractJobTask;

/**
 * 功能描述：原始蓝票匹配
 */
public class NegativeBillMatchTask  extends AbstractJobTask {

    private static Log LOGGER = LogFactory.getLog(NegativeBillMatchTask.class);

    /**
     * Entry point of the scheduled job. The "request" map carries orgid, pks, matchrule, and
     * optionally matchconfig, redreason, ismergebill, ismergebilldetail and unittest.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("开始匹配原蓝票", "NegativeBillMatchTask_0", "imc-sim-formplugin", new Object[0]), null);
        Map<String, Object> request = (Map) map.get("request");
        // The lock key is the organisation id joined with this class name. Two jobs for the same
        // organisation therefore exclude each other, while jobs for different organisations run in
        // parallel.
        DLock dLock = DLock.create(request.get("orgid") + NegativeBillMatchTask.class.getName(), ResManager.loadKDString("匹配蓝票锁", "NegativeBillMatchTask_1", "imc-sim-formplugin", new Object[0]));
        // Try-with-resources on the lock releases it even when matching throws.
        try (DLock ignored = dLock) {
            // Waits at most 1000 ms for the lock. If it is still held, nothing is matched and the
            // caller only gets success=false with a message naming the organisation.
            if (dLock.tryLock(1000)) {
                this.billMatchInvoice(request);
            } else {
                Map<String, Object> result = new HashMap<>();
                result.put("success", false);
                result.put("errMsg", String.format(ResManager.loadKDString("组织%s正在匹配蓝票，请匹配完成后再进行操作", "NegativeBillMatchTask_2", "imc-sim-formplugin", new Object[0]), request.get("orgid")));
                this.feedbackCustomdata(result);
            }
        }
    }

    /**
     * Runs the whole match for the bill ids in request "pks" and reports one result map with
     * "success" and "errMsg". A failure on a single bill is logged and skipped. A failure outside
     * the per-bill loop rolls back every save made in this transaction.
     */
    public void billMatchInvoice(Map<String, Object> request) {
        List<Long> pks = (List<Long>)request.get("pks");
        Map<String, Object> result = new HashMap<>(4);
        // Opens a new transaction that is independent of any caller's. All saves below are
        // committed or rolled back together when it closes in the finally block.
        TXHandle tx = TX.requiresNew();
        // orgId and billNos are declared before the try so that the finally block can release the
        // bill locks. If loading fails early, they are still 0 and an empty list.
        long orgId = 0L;
        List<String> billNos = new ArrayList(1);
        try {
            DynamicObject[] bills = OriginalBillHelper.queryOriginalbillsByIds(pks.toArray());
            billNos = Arrays.stream(bills).map((bill) -> {
                return bill.getString("billno");
            }).collect(Collectors.toList());
            // The organisation is read from the first bill only, so all ids in "pks" are expected
            // to belong to the same organisation.
            orgId = DynamicObjectUtil.getDynamicObjectLongValue(bills[0].get("orgid"));
            // Takes operation locks on the bill numbers so that other operations cannot change
            // these bills while they are matched. They are released in the finally block.
            BillOperationLockUtil.getBillsLock(billNos, true, orgId);
            MatchBillRequest matchBillRequest = this.buildMatchBillsOrMergeBills(request, bills);
            List<DynamicObject> matchBillsOrMergeBills = matchBillRequest.getMatchBillsOrMergeBills();
            List<String> isvExtFieldList = (new MinusBillMatchHelper()).getIsvExtFieldList();
            // "matchrule" is required and selects the invoice matching rule. "matchconfig" is
            // optional, and when it is absent new bills skip red confirmation matching.
            MinusBillMatchConfig matchConfig = this.buildMatchConfig(request.get("matchrule"));
            DynamicObject matchRedConfirmConfig = getMatchRedConfirmConfig(request.get("matchconfig"));

            // Rules based on quantity are rejected before any bill is touched. The outer catch
            // then reports the message for the whole batch.
            if (!matchConfig.getAmountStandard()) {
                throw new KDBizException(ResManager.loadKDString("暂不支持按数量基准进行匹配。", "NegativeBillMatchTask_9", "imc-sim-formplugin", new Object[0]));
            }
            // The rule's head fields must include invoicetype, so that negative bills are only
            // matched to invoices of the same kind.
            if (!matchConfig.getHeadField().contains("invoicetype")) {
                throw new KDBizException(ResManager.loadKDString("开票申请单数据，不支持使用不按照发票种类匹配的匹配规则，请更换匹配规则。", "NegativeBillMatchTask_10", "imc-sim-formplugin", new Object[0]));
            }
            MinusBillMatchHelper matchHelper = new MinusBillMatchHelper();
            int successSize = 0;
            int partSuccessSize = 0;
            List<DynamicObject> createMatchBills = new ArrayList<>(matchBillsOrMergeBills.size());
            List<DynamicObject> updateMatchBills = new ArrayList<>(matchBillsOrMergeBills.size());
            // Match bill id mapped to its final match status. The save helpers use it to copy the
            // status back onto the source original bills.
            Map<Long, String> matchBillStatus = new HashMap(matchBillsOrMergeBills.size());
            // Ids of the blue invoices used by any match in this run, shared by every item in the
            // loop. After the loop each of these invoices is marked occupied.
            Set<Long> oriInvoiceIdSet = new HashSet(matchBillsOrMergeBills.size());
            RedConfirmMatchHelper redConfirmMatchHelper = new RedConfirmMatchHelper();
            // Each item has its own try block. An item that throws is not added to the create or
            // update lists, so it is not saved, and it counts as a zero match in the summary.
            for (int i = 0; i < matchBillsOrMergeBills.size(); ++i) {
                String desc = String.format(ResManager.loadKDString("共%1$s个单据，第%2$s个单据", "NegativeBillMatchTask_3", "imc-sim-formplugin", new Object[0]), matchBillsOrMergeBills.size(), i + 1);
                // Progress in percent by integer division. With 3 items it reports 33, 66 and 100.
                int process = (i + 1) * 100 / matchBillsOrMergeBills.size();
                DynamicObject matchBillOrMergeBill = matchBillsOrMergeBills.get(i);
                MatchRedConfirmResponse response = null;
                try {
                    // Items of entity type sim_original_bill come from the merge step and will
                    // produce a new match bill. Any other item is an existing sim_match_bill that
                    // is updated in place.
                    boolean isOriginalBill = "sim_original_bill".equals(matchBillOrMergeBill.getDynamicObjectType().getName());
                    MinusBillDTO minusBill;
                    if (isOriginalBill) {
                        minusBill = this.createMinusBill(matchConfig, matchBillOrMergeBill);
                        // The red reason from the request is applied only to new bills. Existing
                        // match bills keep the values that createMinusBillByMatchBill reads from
                        // them.
                        minusBill.setRedreason((String) request.get("redreason"));
                    } else {
                        minusBill = matchHelper.createMinusBillByMatchBill(matchConfig, matchBillOrMergeBill);
                    }
                    minusBill.setConfig(matchConfig);
                    // Every DTO gets the same invoice id set, so each item is built with the ids
                    // collected from the items before it.
                    minusBill.setMatchInvoiceIds(oriInvoiceIdSet);
                    // Starts as a red confirmation match. Every branch that falls back to invoice
                    // matching clears the flag, and the flag decides which kind of match bill is
                    // built below.
                    boolean isMatchTargetRedConfirm = true;
                    // For a new bill, red confirmation is tried first when a config exists. Only a
                    // success or a partial success keeps that result; any other status falls back
                    // to matching against blue invoices.
                    if (isOriginalBill) {
                        if (null != matchRedConfirmConfig) {
                            response = redConfirmMatchHelper.matchRedConfirmBillFromOriginalBillOrMatchBill(matchBillOrMergeBill, matchRedConfirmConfig);
                            String matchStatusCode = response.getDto().getMatchStatusCode();
                            if (!MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchStatusCode) && !MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchStatusCode)) {
                                isMatchTargetRedConfirm = false;
                                matchHelper.match(minusBill);
                            }
                        } else {
                            isMatchTargetRedConfirm = false;
                            matchHelper.match(minusBill);
                        }
                    } else {
                        // matchtarget "1" records that the bill was last matched against red
                        // confirmation bills, and "0" that it was matched against invoices.
                        String target = matchBillOrMergeBill.getString("matchtarget");

                        String matchStatus = matchBillOrMergeBill.getString("matchstatus");
                        // An existing bill that is unprocessed or failed is matched again from
                        // scratch, the same way as a new bill. The current config is stored on it
                        // first.
                        if (MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode().equals(matchStatus)
                                || MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode().equals(matchStatus)){
                            if (null != matchRedConfirmConfig){
                                matchBillOrMergeBill.set("matchconfig", matchRedConfirmConfig);
                                response = redConfirmMatchHelper.matchRedConfirmBillFromOriginalBillOrMatchBill(matchBillOrMergeBill, matchRedConfirmConfig);
                                String matchStatusCode = response.getDto().getMatchStatusCode();
                                // This fallback test is the reverse of the one used for new bills.
                                // Only unprocessed or failed keeps invoice matching here, and any
                                // other status keeps the red confirmation result.
                                if (MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode().equals(matchStatusCode) || MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode().equals(matchStatusCode)) {
                                    isMatchTargetRedConfirm = false;
                                    matchHelper.match(minusBill);
                                }
                            } else {
                                isMatchTargetRedConfirm = false;
                                matchHelper.match(minusBill);
                            }
                        }else {
                            // A bill that already succeeded in part or in full keeps its earlier
                            // target. Target "1" is matched against red confirmation again with
                            // the config from this request; any other target is matched against
                            // invoices again.
                            if ("1".equals(target)) {
                                response = redConfirmMatchHelper.matchRedConfirmBillFromOriginalBillOrMatchBill(matchBillOrMergeBill, matchRedConfirmConfig);
                            } else {
                                isMatchTargetRedConfirm = false;
                                matchHelper.match(minusBill);
                            }
                        }
                    }
                    DynamicObject matchBill;
                    if (isMatchTargetRedConfirm && response != null) {
                        if (isOriginalBill) {
                            // A new bill builds its match bill from the red confirmation DTO. An
                            // existing bill is overwritten from the same DTO and queued for
                            // update.
                            matchBill = redConfirmMatchHelper.createMatchBillFromOriginalBill(matchBillOrMergeBill, response.getDto());
                            createMatchBills.add(matchBill);
                        } else {
                            matchBill = matchBillOrMergeBill;
                            redConfirmMatchHelper.updateMatchBillFromMatchDTO(matchBill, response.getDto());
                            updateMatchBills.add(matchBill);
                        }
                        // Stores the target so that the branch on matchtarget can choose the same
                        // path on the next run.
                        matchBill.set("matchtarget", "1");
                        if (null != matchRedConfirmConfig) {
                            matchBill.set("matchconfig", matchRedConfirmConfig);
                        }
                    } else {
                        if (isOriginalBill) {
                            // Builds a new match bill from the matched DTO. This also adds the ids
                            // of the matched invoices to oriInvoiceIdSet.
                            matchBill = this.createMatchBill(isvExtFieldList, minusBill, matchBillOrMergeBill, oriInvoiceIdSet);
                            createMatchBills.add(matchBill);
                        } else {
                            matchBill = matchBillOrMergeBill;
                            matchHelper.updateMatchBill(isvExtFieldList, minusBill, matchBillOrMergeBill, oriInvoiceIdSet);
                            updateMatchBills.add(matchBill);
                        }
                        matchBill.set("matchtarget", "0");
                    }
                    // Counts are taken from the status finally written on the match bill, not from
                    // the helper responses.
                    String matchStatus = matchBill.getString("matchstatus");
                    if (MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchStatus)) {
                        ++successSize;
                    } else if (MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchStatus)) {
                        ++partSuccessSize;
                    }

                    // The presence of "unittest" in the request turns off all progress and result
                    // feedback.
                    if (null == request.get("unittest")) {
                        this.feedbackProgress(process, String.format(ResManager.loadKDString("%1$s匹配%2$s", "NegativeBillMatchTask_4", "imc-sim-formplugin", new Object[0]), desc, MatchBillConstant.MatchStatusEnum.getDescByCode(matchBill.getString("matchstatus"))), null);
                    }

                    // Keyed by the match bill id. For new bills that id is the merge bill id set
                    // in createMatchBill, which lets the relations built by the merge find it.
                    matchBillStatus.put(matchBill.getLong("id"), matchBill.getString("matchstatus"));
                } catch (Exception e) {
                    LOGGER.error(String.format("单据[%s]匹配失败", matchBillOrMergeBill.getString("billno")), e);
                    if (null == request.get("unittest")) {
                        this.feedbackProgress(process, String.format(ResManager.loadKDString("%1$s匹配异常，异常信息为:%2$s，开始匹配下一个单据", "NegativeBillMatchTask_7", "imc-sim-formplugin", new Object[0]), desc, e.getMessage()), null);
                    }
                }

            }

            // New match bills are saved together with the original bills that were not yet linked.
            // Those original bills carry the changes made to them during merge and matching.
            if (!CollectionUtils.isEmpty(createMatchBills)) {
                matchHelper.saveCreateMatchBills(createMatchBills, matchBillRequest, matchBillStatus);
                ImcSaveServiceHelper.save(matchBillRequest.getNoMatchOriginalBills());
            }

            if (!CollectionUtils.isEmpty(updateMatchBills)) {
                // Existing match bills and the original bills linked to them are saved in a
                // separate path, which also refreshes the combined status of those bills.
                this.updateCreateMatchBills(updateMatchBills, matchBillRequest, matchBillStatus);
            }

            if (!CollectionUtils.isEmpty(oriInvoiceIdSet)) {
                // Marks every invoice collected during the loop as occupied ("1") in
                // sim_vatinvoice, within the same transaction as the saves.
                matchHelper.updateInvoiceOccupyStatus(oriInvoiceIdSet, "1", "sim_vatinvoice");
            }

            result.put("success", true);
            // The zero count is the total minus full and partial matches, so it includes items
            // that threw. With 10 items, 6 full and 2 partial, it reports 2 zero matches.
            result.put("errMsg", String.format(ResManager.loadKDString("共匹配%1$s条，全部匹配%2$s条，部分匹配%3$s条，零匹配%4$s条", "NegativeBillMatchTask_8", "imc-sim-formplugin", new Object[0]), matchBillsOrMergeBills.size(), successSize, partSuccessSize, matchBillsOrMergeBills.size() - successSize - partSuccessSize));
        } catch (Exception e) {
            LOGGER.error(String.format("负数匹配蓝票失败,单据编号[%s]", String.join(",", billNos)), e);
            // Rolls back every save and occupation update made in this transaction. Items already
            // shown as matched in the progress messages are therefore not persisted.
            tx.markRollback();
            result.put("success", false);
            String errorInfo;
            if (e instanceof MsgException) {
                MsgException exception = (MsgException) e;
                // The two tax control tail difference codes get a message telling the user to
                // adjust the data. Every other MsgException shows its own message.
                if (!"singleMoreThanTaxControl".equals(exception.getErrorCode()) && !"mergeMoreThanTaxControl".equals(exception.getErrorCode())) {
                    errorInfo = exception.getErrorMsg();
                } else {
                    errorInfo = String.format(ResManager.loadKDString("%s 单据存在明细超过税控尾差，请调整数据后匹配。", "NegativeBillMatchTask_11", "imc-sim-formplugin", new Object[0]), exception.getErrorMsg());
                }
            } else {
                errorInfo = e.getMessage();
            }

            result.put("errMsg", errorInfo);
        } finally {
            // Closes the transaction, committing it unless markRollback was called. Then the bill
            // locks are released, on both success and failure.
            tx.close();
            BillOperationLockUtil.unOperationLook(String.valueOf(orgId), billNos);
        }

        // The result is sent only after the transaction has closed and the bill locks are free.
        if (null == request.get("unittest")) {
            this.feedbackCustomdata(result);
        }

    }

    /**
     * Returns null when no red confirmation config id was given, and callers then match against
     * invoices only. Otherwise it loads the bdm_match_redconfirm record.
     */
    private DynamicObject getMatchRedConfirmConfig(Object matchConfigId) {
        if (null == matchConfigId) {
            return null;
        }
        DynamicObject config = BusinessDataServiceHelper.loadSingle(matchConfigId, "bdm_match_redconfirm");
        return config;
    }

    /**
     * 构建待匹配对象
     */
    private MatchBillRequest buildMatchBillsOrMergeBills(Map<String, Object> request, DynamicObject[] bills) {
        // Loads the match relations whose sbillid is one of the given bills, reading only the
        // target (tbillid) and source (sbillid) ids.
        DynamicObject[] relations = BusinessDataServiceHelper.load("sim_matchbill_relation", String.join(",", "tbillid", "sbillid"), OrgHelper.getIdFilter(Arrays.stream(bills).map(DataEntityBase::getPkValue).collect(Collectors.toList()), "sbillid").toArray());
        // Ids of the original bills that are already linked to a match bill.
        Set<Object> SBillIdSet = Arrays.stream(relations).map((relation) -> relation.get("sbillid")).collect(Collectors.toSet());
        MatchBillRequest matchBillRequest = new MatchBillRequest();
        List<DynamicObject> noMatchOriginalBills = new ArrayList<>(bills.length);
        List<DynamicObject> matchOriginalBills = new ArrayList<>(bills.length);
        // Sorts each bill into one of two lists: bills with no relation are merged into new match
        // candidates, and linked bills are matched again through their existing match bill.
        for (DynamicObject bill : bills) {
            if (!SBillIdSet.contains(bill.getPkValue())) {
                noMatchOriginalBills.add(bill);
            } else {
                matchOriginalBills.add(bill);
            }
        }
        matchBillRequest.setNoMatchOriginalBills(noMatchOriginalBills);
        matchBillRequest.setMatchOriginalBills(matchOriginalBills);
        List<DynamicObject> matchBillsOrMergeBills = new ArrayList();
        MergeResponseDTO response = new MergeResponseDTO();
        if (!CollectionUtils.isEmpty(noMatchOriginalBills)) {
            // The merge flags come straight from the request as Boolean values. The merge output,
            // not the raw bills, is what gets matched.
            MergeRequestDTO mergeRequest = (new MergeRequestDTO.Builder()).mergeBill((Boolean) request.get("ismergebill")).mergeBillDetail((Boolean) request.get("ismergebilldetail")).bills(noMatchOriginalBills.toArray(new DynamicObject[0])).build();
            response = (new BillMergeHelper()).mergeBill(mergeRequest);
            matchBillsOrMergeBills.addAll(response.getBills());
        }

        if (!CollectionUtils.isEmpty(matchOriginalBills)) {
            // Loads the existing match bills through the target id of every relation found above.
            DynamicObject[] matchBillArr = BusinessDataServiceHelper.load(Arrays.stream(relations).map((relation) -> {
                return relation.get("tbillid");
            }).toArray(), EntityMetadataCache.getDataEntityType("sim_match_bill"));
            matchBillsOrMergeBills.addAll(Arrays.stream(matchBillArr).collect(Collectors.toList()));
        }

        // The list holds the merged bills first, followed by the existing match bills. The loop
        // processes them in this order, so earlier items add to the shared invoice set before
        // later ones are built.
        matchBillRequest.setMatchBillsOrMergeBills((List) matchBillsOrMergeBills);
        // Relations come from the merge. When every bill was already linked, they come from a new
        // empty MergeResponseDTO.
        matchBillRequest.setRelations(response.getRelations());
        matchBillRequest.setBill2MatchBillRelation(relations);
        return matchBillRequest;
    }

    private void updateCreateMatchBills(List<DynamicObject> updateMatchBills, MatchBillRequest matchBillRequest, Map<Long, String> matchBillStatus) {
        // Maps each source original bill id to its match bill id. If one source appears in more
        // than one relation, the first target is kept.
        Map<Long, Long> relationMap = Arrays.stream(matchBillRequest.getBill2MatchBillRelation()).collect(Collectors.toMap((k) -> {
            return k.getLong("sbillid");
        }, (v) -> {
            return v.getLong("tbillid");
        }, (v1, v2) -> {
            return v1;
        }));
        BillComprehensiveStatusHelper billComprehensiveStatusHelper = new BillComprehensiveStatusHelper();
        Map<Long, List<DynamicObject>> matchBill2BillsMap = new HashMap(16);
        // Copies each match bill's final status onto its linked original bills and groups those
        // bills by match bill id.
        for (DynamicObject bill : matchBillRequest.getMatchOriginalBills()) {
            bill.set("matchstatus", matchBillStatus.get(relationMap.get(bill.getLong("id"))));
            matchBill2BillsMap.computeIfAbsent(relationMap.get(bill.getLong("id")), (k) -> new ArrayList<>()).add(bill);
        }
        for (DynamicObject matchBill : updateMatchBills) {
            // A match bill with no linked original bill gets an empty array when its combined
            // status is set.
            billComprehensiveStatusHelper.setBillsComprehensiveStatusByMatchBill(matchBill, (matchBill2BillsMap.getOrDefault(matchBill.getLong("id"), new ArrayList<>(1))).toArray(new DynamicObject[0]));
        }

        // Saves the original bills first and then the updated match bills, both in the caller's
        // transaction.
        ImcSaveServiceHelper.save(matchBillRequest.getMatchOriginalBills());
        ImcSaveServiceHelper.save(updateMatchBills);
    }

    /**
     * 创建负数发票
     */
    private MinusBillDTO createMinusBill(MinusBillMatchConfig matchConfig, DynamicObject mergeBill) {
        // Converts the merged original bill into a matching DTO, then overwrites each item's
        // figures with the remaining valid values. Item i of the DTO is paired with entry i of
        // sim_original_bill_item, so both lists must be in the same order.
        MinusBillDTO minusBill = (MinusBillDTO) DynamicObjectUtil.dynamicObject2Bean(MinusBillDTO.class, mergeBill);
        List<MinusBillItemDTO> minusBillItems = minusBill.getItems();
        minusBill.setHeadExtJson(MinusBillMatchHelper.getExtJson(matchConfig.getHeadField(), mergeBill));
        DynamicObjectCollection items = mergeBill.getDynamicObjectCollection("sim_original_bill_item");
        for (int i = 0; i < minusBillItems.size(); i++) {
            DynamicObject item = items.get(i);
            // Normalises the item's goods name in place before it is copied, so the match uses the
            // adjusted name.
            SimpleGoodsNameUtil.handlerSimpleGoodsName(item);
            MinusBillItemDTO minusBillItem = minusBillItems.get(i);
            minusBillItem.setGoodsname(item.getString("goodsname"));
            minusBillItem.setItemExtJson(MinusBillMatchHelper.getExtJson(matchConfig.getItemField(), item));
            // The remaining valid amount includes tax, so the net amount is amount minus tax. A
            // remaining 113 with a tax of 13 gives an amount of 100 and a tax of 13.
            minusBillItem.setAmount(item.getBigDecimal("remainvalidamount").subtract(item.getBigDecimal("remainvalidtax")));
            minusBillItem.setTax(item.getBigDecimal("remainvalidtax"));
            minusBillItem.setNum(item.getBigDecimal("remainvalidnum"));
        }
        return minusBill;
    }

    /**
     * Overload that uses no extension fields when the extra invoice rows are built.
     */
    public DynamicObject createMatchBill(MinusBillDTO minusBill, DynamicObject mergeBill, Set<Long> oriInvoiceIdSet) {
        return this.createMatchBill(new ArrayList(1), minusBill, mergeBill, oriInvoiceIdSet);
    }

    /**
     * 创建负数发票匹配单
     */
    public DynamicObject createMatchBill(List<String> isvExtFieldList, MinusBillDTO minusBill, DynamicObject mergeBill, Set<Long> oriInvoiceIdSet) {
        // Builds a sim_match_bill from a merged original bill and its matched DTO. It copies the
        // header and entries, overwrites each entry from the DTO item at the same index, and adds
        // one sub-row per matched invoice. The totals and the overall status are derived from
        // those sub-rows. It also adds each matched invoice id to oriInvoiceIdSet.
        MinusBillMatchHelper minusBillMatchHelper = new MinusBillMatchHelper();
        DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
        // The entries are copied together with the header, so the match bill's items line up by
        // index with the DTO items read below.
        DynamicObjectUtil.copyDynamicObject(mergeBill, matchBill, false, true, true);
        // Uses the merge bill id from the DTO as the id, so the relations created by the merge
        // point at this match bill.
        matchBill.set("id", minusBill.getMergebillId());
        matchBill.set("billno", MinusBillMatchHelper.getMergeBillNoFirst(mergeBill.getString("billno")));
        // The new match bill is created in the audited state, with matchtype "1" and
        // pushdownstatus "0".
        matchBill.set("billstatus", BillStatusEnum.AUDIT_SUCCESS.getCode());
        matchBill.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        matchBill.set("org", mergeBill.get("orgid"));
        matchBill.set("applyamount", mergeBill.get("invoiceamount"));
        matchBill.set("applytax", mergeBill.get("totaltax"));
        matchBill.set("applytotalamount", mergeBill.get("totalamount"));
        matchBill.set("matchrule", minusBill.getConfig().getId());
        matchBill.set("redreason", minusBill.getRedreason());
        matchBill.set("matchtype", "1");
        matchBill.set("remark", mergeBill.getString("invoiceremark"));
        matchBill.set("matchbatch", BillMatchDetailPlugin.createMatchBatch());
        matchBill.set("matchtime", MinusBillMatchHelper.getMatchTime());
        List<MinusBillItemDTO> minusBillItems = minusBill.getItems();
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        Map<Object, DynamicObjectCollection> oriInvoiceMap = new HashMap(16);
        Set<String> matchFlagSet = new HashSet<>(4);
        BigDecimal matchAmount = BigDecimal.ZERO;
        BigDecimal matchTax = BigDecimal.ZERO;
        int seq = 1;
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            MinusBillItemDTO minusBillItem = minusBillItems.get(i);
            item.set("id", minusBillItem.getMatchOrMergeItemId());
            item.set("seq", i + 1);
            item.set("goodsname", minusBillItem.getGoodsname());
            item.set("spbm", minusBillItem.getSpbm());
            item.set("goodscode", minusBillItem.getGoodscode());
            item.set("specification", minusBillItem.getSpecification());
            item.set("unit", minusBillItem.getUnit());
            item.set("num", minusBillItem.getNum());
            item.set("taxrate", minusBillItem.getTaxRate());
            item.set("unitprice", minusBillItem.getUnitprice());
            item.set("taxunitprice", minusBillItem.getTaxUnitPrice());
            item.set("amount", minusBillItem.getAmount());
            item.set("tax", minusBillItem.getTax());
            // An item that is not a full success becomes a partial success when it matched any
            // invoice, and a failure when it matched none.
            if (!MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(minusBillItem.getMatchStatus())) {
                if (minusBillItem.getInvoiceList().size() > 0) {
                    minusBillItem.setMatchStatus(MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
                } else {
                    minusBillItem.setMatchStatus(MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
                }
            }

            matchFlagSet.add(minusBillItem.getMatchStatus());
            item.set("itemmatchstatus", minusBillItem.getMatchStatus());
            List<MatchInvoiceDTO> invoiceList = minusBillItem.getInvoiceList();
            DynamicObjectCollection oriInvoices = item.getDynamicObjectCollection("subentryentity");
            for (MatchInvoiceDTO matchInvoice : invoiceList) {
                oriInvoiceIdSet.add(matchInvoice.getInvoiceid());
                DynamicObject oriInvoice = minusBillMatchHelper.createOriInvoice(oriInvoices, matchInvoice, minusBillItem);
                // The seq counter runs across all items, not per item. If item 1 matches two
                // invoices and item 2 matches one, their sub-rows are numbered 1, 2 and 3.
                oriInvoice.set("seq", seq++);
                // Rows with a null or zero invoice id are not passed to setExtField. The invoice
                // count below is the size of oriInvoiceMap, which only setExtField calls fill
                // here.
                if (matchInvoice.getInvoiceid() != null && matchInvoice.getInvoiceid() != 0) {
                    minusBillMatchHelper.setExtField(isvExtFieldList, oriInvoice, oriInvoiceMap);
                }

                // Sums the matched amount and tax over every sub-row of every item.
                matchAmount = matchAmount.add(matchInvoice.getItemAmount());
                matchTax = matchTax.add(matchInvoice.getItemTax());
            }
        }

        matchBill.set("pushdownstatus", "0");
        // The totals are stored as negative numbers. A match of 100 plus 13 tax is stored as -100,
        // -13 and -113.
        matchBill.set("matchamount", matchAmount.negate());
        matchBill.set("matchtax", matchTax.negate());
        matchBill.set("matchtotalamount", matchAmount.add(matchTax).negate());
        matchBill.set("matchinvoicenum", oriInvoiceMap.size());
        // When all items share one status, the bill takes that status. A mix, such as success with
        // failure, or no items at all, gives a partial success.
        if (matchFlagSet.size() == 1) {
            matchBill.set("matchstatus", matchFlagSet.toArray(new String[0])[0]);
        } else {
            matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
        }

        return matchBill;
    }

    private MinusBillMatchConfig buildMatchConfig(Object matchrule) {
        // Loads the bdm_match_ori_inv_setting record that the request's rule id points to and
        // converts it into a config object.
        DynamicObject matchRule = BusinessDataServiceHelper.loadSingle(matchrule, "bdm_match_ori_inv_setting");
        return buildMatchConfigByDynamicObject(matchRule);
    }

    public static MinusBillMatchConfig buildMatchConfigByDynamicObject(DynamicObject dynamicObject) {
        // Uses the same conversion as AutoBillMatchTask, so both tasks read a rule into a config
        // object the same way.
        return AutoBillMatchTask.buildMatchConfigByDynamicObject(dynamicObject);
    }
}
