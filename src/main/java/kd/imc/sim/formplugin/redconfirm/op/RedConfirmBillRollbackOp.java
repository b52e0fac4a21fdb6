/*
 * Rolls back red-letter confirmation bills when a blue-invoice red reversal is undone, inside the
 * operation's transaction. Bills are split by source: code "10" (match-generated) goes through
 * matchRedconfirmRollback and code "5" (direct import) through billRedconfirmRollback. Bills with
 * any other source are not touched. The match path resets linked match bills and original bills,
 * deletes relation rows, and deletes some draft or failed bills through the "rollbackdelete"
 * operation. It then stores the affected match-bill ids as the "matchBillIds" operate-option
 * variable, which afterExecuteOperationTransaction reads after commit to recompute each match
 * bill's comprehensive status.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.helper.BillRollbackHelper;
import kd.imc.sim.common.helper.NegativeBillMatchHelper;
import kd.imc.sim.formplugin.match.BillComprehensiveStatusHelper;
import kd.imc.sim.formplugin.match.RedConfirmMatchHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 蓝票红冲回退时-处理红字确认表数据回退
 */
public class RedConfirmBillRollbackOp extends AbstractOperationServicePlugIn {

    /**
     * 字段集合
     *
     * @param e 事件
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only the keys added here are loaded onto the entities handed to the operation, so every
        // field read later through getString or set must be listed, apart from the primary key.
        e.getFieldKeys().add("uploadstatus");
        e.getFieldKeys().add("confirmstatus");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("originalinvoicecode");
        e.getFieldKeys().add("originalinvoiceno");
        e.getFieldKeys().add("source");
        e.getFieldKeys().add("occupystatus");
        e.getFieldKeys().add("applicant");
        e.getFieldKeys().add("uploadbatchno");
        e.getFieldKeys().add("orderno");
        e.getFieldKeys().add("items.originseq");
    }
    
    // 允许回退的确认状态
    private static final Set<String> canRollbackStatus = new ImmutableSet.Builder<String>()
            .add(RedConfirmStatusEnum.SALES_DISCOUNTS.getBillCode())
            .add(RedConfirmStatusEnum.SELLER_CANCEL.getBillCode())
            .add(RedConfirmStatusEnum.TIME_CANCEL.getBillCode())
            .add(RedConfirmStatusEnum.CREATOR_REVOKE.getBillCode())
            .add(RedConfirmStatusEnum.CONFIRM_REVOKE.getBillCode())
            .add(RedConfirmStatusEnum.EXCEPTION_CONFIRM.getBillCode())
            .build();
    /**
     * 事务内回退红字确认单
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Runs inside the operation transaction, so any KDBizException thrown during the rollback
        // aborts the whole batch, not just the offending bill.
        DynamicObject[] redConfirms = e.getDataEntities();
        rollBackRedConfirms(redConfirms);
    }

    // region 红冲回退
    public void rollBackRedConfirms(DynamicObject[] redConfirms) {
        // 按来源分为匹配生成和直接引入两类分别回退
        int macthIndex = 0;
        // Each bucket array is sized to the whole input, so its tail stays null when records have
        // other sources. Only the first macthIndex or billIndex slots are filled, and only
        // those slots are passed to the downstream loops.
        DynamicObject[] macthRedConfirms = new DynamicObject[redConfirms.length];
        int billIndex = 0;
        DynamicObject[] billRedConfirms = new DynamicObject[redConfirms.length];
        for (DynamicObject redConfirm : redConfirms) {
            // This is checked for every bill before any bucket is processed, so a single bill with
            // an upload batch number blocks the rollback of all selected bills.
            if (StringUtils.isNotBlank(redConfirm.getString("uploadbatchno"))) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("红字确认单%s录入批次号不为空不允许回退", "RedConfirmBillRollbackOp_1",
                                "imc-sim-formplugin", new Object[0]),
                        redConfirm.getString("number")));
            }
            // Source "10" marks match-generated bills; they follow the match path.
            if ("10".equals(redConfirm.getString("source"))) {
                macthRedConfirms[macthIndex] = redConfirm;
                macthIndex++;
            }
            // Source "5" marks directly imported bills; a bill whose source is neither value joins
            // no bucket and is silently skipped.
            if ("5".equals(redConfirm.getString("source"))) {
                billRedConfirms[billIndex] = redConfirm;
                billIndex++;
            }
        }
        // Match-generated bills are rolled back before directly imported ones, and each bucket is
        // processed only if it is non-empty.
        if (macthIndex > 0) {
            matchRedconfirmRollback(Arrays.copyOf(macthRedConfirms, macthIndex));
        }
        if (billIndex > 0) {
            billRedconfirmRollback(Arrays.copyOf(billRedConfirms, billIndex));
        }
    }

    // 匹配发起
    private void matchRedconfirmRollback(DynamicObject[] redConfirms) {
        // deleteIds collects draft or failed bills to physically delete; deleteRelationIds and
        // deleteRelationNumbers collect the ids and numbers of bills whose match links must be
        // released.
        List<Object> deleteIds = new ArrayList<>(redConfirms.length);
        List<Object> deleteRelationIds = new ArrayList<>(redConfirms.length);
        List<Object> deleteRelationNumbers = new ArrayList<>(redConfirms.length);
        // 受匹配影响的蓝票需要刷新 当前状态
        Set<Object> matchBillPkSet = new HashSet<>(redConfirms.length);
        Set<String> invoiceCodeNoSet = new HashSet<>(redConfirms.length);

        // 查询红字确认单与匹配蓝票的关联关系
        Set<Long> redConfirmPkSet =
                Arrays.stream(redConfirms).map(o -> o.getLong("id")).collect(Collectors.toSet());
        // Each relation row links a match bill (sbillid) to a red confirmation bill (tbillid) with
        // a match target; the same result is reused later to find the match bills for target "1"
        // and "2".
        DynamicObjectCollection matchBill2RedConfirmRelations =
                QueryServiceHelper.query("sim_match_inv_relation",
                        String.join(",", "sbillid", "tbillid", "matchtarget"),
                        new QFilter("tbillid", "in", redConfirmPkSet).toArray());
        // 红字确认单id -> 匹配对象
        Map<Object, String> redConfirmTargetMap =
                matchBill2RedConfirmRelations.stream().collect(
                        Collectors.toMap((relation) -> relation.get("tbillid"),
                                (relation) -> relation.getString("matchtarget"), (v1, v2) -> v1));
        List<DynamicObject> matchBillMatchRedConfirms = new ArrayList<>(16);
        for (DynamicObject redConfirm : redConfirms) {
            // If a bill has several relation rows, the merge function keeps the first target. A
            // bill with no relation row gets null and takes the else branch.
            String matchTarget = redConfirmTargetMap.get(redConfirm.getPkValue());
            if ("1".equals(matchTarget) || "2".equals(matchTarget)) {
                // 匹配蓝票关联的红字确认单，另行回退
                matchBillMatchRedConfirms.add(redConfirm);
            }
            else {
                // 校验匹配发票相关信息
                if ("1".equals(redConfirm.getString("uploadstatus"))
                        && !canRollbackStatus.contains(redConfirm.getString("confirmstatus"))) {
                    // An uploaded bill (uploadstatus "1") may only be rolled back when its confirm
                    // status is in canRollbackStatus; otherwise the whole operation fails with the
                    // bill number in the message.
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("红字确认单%s为匹配蓝票生成且红字确认单状态为已录入不允许回退",
                                    "RedConfirmBillRollbackOp_0", "imc-sim-formplugin", new Object[0]),
                            redConfirm.getString("number")));
                }
                // 匹配发票相关处理
                revokeRedConfirmFromMatchInv(deleteIds, deleteRelationIds, deleteRelationNumbers,
                        invoiceCodeNoSet, redConfirm);
            }
        }
        // 源于发票匹配的发票回退
        matchBillPkSet.addAll(matchBillMatchInvoiceRollback(deleteRelationIds,
                deleteRelationNumbers, deleteIds, invoiceCodeNoSet));
        // 源于税局查询自动关联的匹配生成
        matchBillPkSet.addAll(matchBillMatchRedConfirmRollback(matchBillMatchRedConfirms,
                matchBill2RedConfirmRelations));

        // The ids are passed as a comma-joined string. For example, pks 101 and 102 become
        // "101,102", which afterExecuteOperationTransaction splits and parses back to longs.
        if (CollectionUtils.isNotEmpty(matchBillPkSet)) {
            this.getOption().setVariableValue("matchBillIds", matchBillPkSet.stream()
                    .map(String::valueOf).collect(Collectors.joining(",")));
        }
    }

    // 匹配发票汇总视图引入时，取消对发票匹配的影响
    private List<Object> matchBillMatchInvoiceRollback(List<Object> deleteRelationIds,
            List<Object> deleteRelationNumbers, List<Object> deleteIds,
            Set<String> invoiceCodeNoSet) {

        // Deletes the draft or failed bills gathered in deleteIds. Each successfully deleted pk is
        // then added to deleteRelationIds, so its match links are released as well.
        OperationResult operationResult =
                OperationServiceHelper.executeOperate("rollbackdelete", "sim_red_confirm_bill",
                        deleteIds.toArray(), null);
        if (CollectionUtils.isNotEmpty(operationResult.getSuccessPkIds())) {
            deleteRelationIds.addAll(operationResult.getSuccessPkIds());
        }
        // With no links to release, nothing is loaded, saved or deleted, and no match bill ids are
        // reported.
        if (CollectionUtils.isEmpty(deleteRelationIds)) {
            return new ArrayList<>(1);
        }

        // Loads the relation rows for the released bills: sbillid identifies the match bill and
        // ssubdetailid the matched sub-detail row inside it.
        DynamicObject[] matchBillInvRelation = BusinessDataServiceHelper.load(
                "sim_match_inv_relation", String.join(",", "ssubdetailid", "sbillid"),
                OrgHelper.getIdFilter(deleteRelationIds, "tbillid").toArray());
        if (matchBillInvRelation.length == 0) {
            return new ArrayList<>(1);
        }

        // 1.收集关联的匹配蓝票明细id
        Set<Object> redConfirm2MatchBillOriItemSet = new HashSet<>(16);
        for (DynamicObject relation : matchBillInvRelation) {
            redConfirm2MatchBillOriItemSet.add(relation.get("ssubdetailid"));
        }
        // 2.加载并还原匹配蓝票
        DynamicObject[] matchBills = BusinessDataServiceHelper.load(
                Arrays.stream(matchBillInvRelation).map(relation -> relation.get("sbillid"))
                        .toArray(),
                EntityMetadataCache.getDataEntityType("sim_match_bill"));
        // For every sub-detail row of each linked match bill, the infocode is cleared when it
        // equals a released bill number, and the push status is reset to "-1" when the row was
        // matched.
        for (DynamicObject matchBill : matchBills) {
            DynamicObjectCollection items =
                    matchBill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject item : items) {
                DynamicObjectCollection oriItems = item.getDynamicObjectCollection("subentryentity");
                for (DynamicObject oriItem : oriItems) {
                    // 校验是否匹配的是当前需要解除的发票
                    if (deleteRelationNumbers.contains(oriItem.getString("infocode"))) {
                        oriItem.set("infocode", "");
                    }
                    // For target "3", rows are matched by original invoice code plus number, built
                    // with the same separator used in revokeRedConfirmFromMatchInv. For example, a
                    // bill with originalinvoicecode "A" and originalinvoiceno "B" resets a row
                    // whose oriinvoicecode is "A" and oriinvoiceno is "B".
                    if ("3".equals(matchBill.getString("matchtarget"))) {
                        // 判断发票号码存在时进行处理
                        String invoiceCodeNo = oriItem.getString("oriinvoicecode") + "●◆■"
                                + oriItem.getString("oriinvoiceno");
                        if (invoiceCodeNoSet.contains(invoiceCodeNo)) {
                            oriItem.set("pushstatus", "-1");
                        }
                    }
                    else if (redConfirm2MatchBillOriItemSet.contains(oriItem.getPkValue())) {
                        // For other targets, a row is reset only if its own pk appears as
                        // ssubdetailid in a released relation.
                        oriItem.set("pushstatus", "-1");
                    }
                }
            }
            // Recomputes the match bill's push status from the reset rows before the batch save.
            NegativeBillMatchHelper.changePushStatus(matchBill);
        }
        ImcSaveServiceHelper.save(matchBills);

        // 删除匹配关系，确认单据关系数据
        DeleteServiceHelper.delete("sim_match_inv_relation",
                OrgHelper.getIdFilter(deleteRelationIds, "tbillid").toArray());
        // Relations are deleted only after the match bills are saved, because the relation rows
        // loaded above were needed to find and reset them.
        DeleteServiceHelper.delete("sim_bill_inv_relation",
                OrgHelper.getIdFilter(deleteRelationIds, "tbillid").toArray());
        return Arrays.stream(matchBills).map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());

    }

    /**
     * Handles bills whose match target is "1" or "2". It strips their entries from the linked
     * match bills, recounts those bills, copies the new match status to the original bills, then
     * restores the red confirmation bills and deletes their relations.
     */
    private List<Object> matchBillMatchRedConfirmRollback(
            List<DynamicObject> matchBillMatchRedConfirms,
            DynamicObjectCollection matchBill2RedConfirmRelations) {
        if (CollectionUtils.isEmpty(matchBillMatchRedConfirms)) {
            return new ArrayList<>(1);
        }
        // 1、 还原关联匹配蓝票中的信息
        Set<Long> tBillIds = matchBillMatchRedConfirms.stream()
                .map(o -> o.getLong("id")).collect(Collectors.toSet());
        // Only relation rows whose tbillid belongs to this group are used, so match bills linked
        // only to other bills are not loaded.
        Set<Long> sBillIds = matchBill2RedConfirmRelations.stream()
                .filter(o -> tBillIds.contains(o.getLong("tbillid")))
                .map(o -> o.getLong("sbillid")).collect(Collectors.toSet());
        DynamicObject[] matchBills = BusinessDataServiceHelper.load(sBillIds.toArray(),
                EntityMetadataCache.getDataEntityType("sim_match_bill"));
        RedConfirmMatchHelper redConfirmMatchHelper = new RedConfirmMatchHelper();
        for (DynamicObject matchBill : matchBills) {
            // A match bill with target "3" loses all confirmation sub-entries. Any other target
            // keeps entries that belong to red confirmation bills not being rolled back.
            if ("3".equals(matchBill.getString("matchtarget"))) {
                // 清空红票明细
                DynamicObjectCollection items =
                        matchBill.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject item : items) {
                    DynamicObjectCollection confirmItems =
                            item.getDynamicObjectCollection("confirmsubentryentity");
                    confirmItems.clear();
                }
            }
            else {
                // 移除回退关联的红字确认单
                DynamicObjectCollection items =
                        matchBill.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject item : items) {
                    DynamicObjectCollection confirmItems =
                            item.getDynamicObjectCollection("confirmsubentryentity");
                    confirmItems.removeIf(
                            nextConfirmItem -> tBillIds.contains(nextConfirmItem.getLong("redconfirmpk")));
                }
            }
            // 回写匹配蓝票金额等数据
            redConfirmMatchHelper.countMatchBillAmountAndStatus(matchBill);
        }

        // This map is built from the in-memory match bills, so the match status copied below is
        // the value recomputed by countMatchBillAmountAndStatus just before the save.
        Map<Long, DynamicObject> matchBillIdMatchBillMap =
                Arrays.stream(matchBills).collect(Collectors.toMap((o) -> o.getLong("id"), o -> o));
        ImcSaveServiceHelper.save(matchBills);

        // 1、查询原始票面与匹配蓝票的关联关系
        DynamicObject[] billMatchRelations =
                BusinessDataServiceHelper.load("sim_matchbill_relation", "sbillid,tbillid",
                        new QFilter("tbillid", "in", sBillIds).toArray());
        // Maps each original bill id to one match bill id; if an original bill links to several
        // match bills, the first relation row wins.
        Map<Long, Long> billIdMatchBillIdMap =
                Arrays.stream(billMatchRelations)
                        .collect(Collectors.toMap((o) -> o.getLong("sbillid"),
                                o -> o.getLong("tbillid"), (v1, v2) -> v1));
        Set<Long> sOriginalBillPks =
                Arrays.stream(billMatchRelations).map(o -> o.getLong("sbillid"))
                        .collect(Collectors.toSet());
        // 2、回写原始票面的匹配状态
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                "matchstatus", new QFilter("id", "in", sOriginalBillPks).toArray());
        // An original bill with no mapped match bill, or whose match bill was not loaded, keeps
        // its current match status.
        for (DynamicObject bill : bills) {
            Long matchBillId = billIdMatchBillIdMap.get(bill.getLong("id"));
            if (null == matchBillId) {
                continue;
            }
            DynamicObject matchBill = matchBillIdMatchBillMap.get(matchBillId);
            if (null != matchBill) {
                bill.set("matchstatus", matchBill.getString("matchstatus"));
            }
        }
        // The save is skipped when no original bill was found.
        if (bills.length > 0) {
            ImcSaveServiceHelper.save(bills);
        }

        // 3、更新红字确认单，删除关联关系
        updateRedConfirmAndDeleteRelation(matchBillMatchRedConfirms,
                matchBillMatchRedConfirms.stream().map(DataEntityBase::getPkValue)
                        .collect(Collectors.toList()));
        // The returned match bill pks join matchBillPkSet so their comprehensive status is
        // recomputed after commit.
        return Arrays.stream(matchBills).map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());
    }

    /**
     * Restores each bill as no longer generated by a match. Occupy status goes to "0", and source
     * goes to "2" when applicant is "1", otherwise to "1". The bills are saved before the related
     * records are deleted.
     */
    public void updateRedConfirmAndDeleteRelation(List<DynamicObject> matchBillMatchRedConfirms,
            List<Object> deleteRelationIds) {
        // 还原关联生成的红票
        for (DynamicObject redConfirm : matchBillMatchRedConfirms) {
            // 预占状态置为0
            redConfirm.set("occupystatus", "0");
            if ("1".equals(redConfirm.getString("applicant"))) {
                redConfirm.set("source", "2");
            }
            else {
                redConfirm.set("source", "1");
            }
        }
        ImcSaveServiceHelper.save(matchBillMatchRedConfirms);

        // Deletes every sim_vatinvoice row whose orderno equals the orderno of any restored bill.
        DeleteServiceHelper.delete("sim_vatinvoice",
                new QFilter("orderno", "in",
                        matchBillMatchRedConfirms.stream().map(confirm -> confirm.getString("orderno"))
                                .toArray())
                        .toArray());

        // 删除匹配关系，确认单据关系数据
        DeleteServiceHelper.delete("sim_match_inv_relation",
                OrgHelper.getIdFilter(deleteRelationIds, "tbillid").toArray());
        DeleteServiceHelper.delete("sim_bill_inv_relation",
                OrgHelper.getIdFilter(deleteRelationIds, "tbillid").toArray());
    }

    /**
     * Every bill reaching this method adds its code/number key, whatever its status. Release ids
     * and numbers are recorded only for statuses in canRollbackStatus, while deleteIds may still
     * be filled by unSubmitRedconfirms.
     */
    private void revokeRedConfirmFromMatchInv(List<Object> deleteIds, List<Object> deleteRelationIds, List<Object> deleteRelationNumbers, Set<String> invoiceCodeNoSet, DynamicObject redConfirm) {
        // The separator joins code and number into one key, so the pair can be compared against
        // sub-detail rows in matchBillMatchInvoiceRollback.
        invoiceCodeNoSet.add(redConfirm.getString("originalinvoicecode") + "●◆■" + redConfirm.getString("originalinvoiceno"));
        // 判断能否物理删除
        unSubmitRedconfirms(redConfirm, deleteIds);
        // 可回退状态下记录需解除的关联
        if (canRollbackStatus.contains(redConfirm.getString("confirmstatus"))) {
            deleteRelationIds.add(redConfirm.getPkValue());
            deleteRelationNumbers.add(redConfirm.getString("number"));
        }
    }

    /**
     * 判断能否物理删除
     *
     * @param deleteIds 删除接口参数
     * @param redConfirm 红字确认单
     */
    private void unSubmitRedconfirms(DynamicObject redConfirm, List<Object> deleteIds) {
        // Upload status "0" (temporarily saved) is always physically deletable; status "1" is
        // never queued for deletion here.
        if ("0".equals(redConfirm.getString("uploadstatus"))) { // 暂存可以删除
            deleteIds.add(redConfirm.getPkValue());
        }
        if ("2".equals(redConfirm.getString("uploadstatus"))) { // 失败的
            // A failed upload (status "2") may be deleted only when RedConfirmBillHelper allows
            // it; otherwise the whole operation is aborted.
            if (!RedConfirmBillHelper.isAllowDelFailRedComfrimBill(redConfirm.getPkValue())) {
                throw new KDBizException(String.format(ResManager.loadKDString("回退失败：税局查询红字确认单状态为已录入，请先更新红字确认单状态", "RedConfirmBillRollbackOp_2",
                        "imc-sim-formplugin", new Object[0])));
            }
            deleteIds.add(redConfirm.getPkValue());
        }
    }

    /**
     * 操作执行完毕事务提交之后
     *
     * @param e AfterOperationArgs
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after the transaction commits, so recomputing status reads the match bills as they
        // were saved by the rollback.
        OperateOption option = this.getOption();
        if (!option.containsVariable("matchBillIds")) {
            return;
        }
        String matchBillIds = option.getVariableValue("matchBillIds");
        if (StringUtils.isNotBlank(matchBillIds)) {
            BillComprehensiveStatusHelper billComprehensiveStatusHelper =
                    new BillComprehensiveStatusHelper();
            // The ids are parsed with Long::parseLong; they were written from pk values by
            // String.valueOf.
            String[] matchBillIdArr = matchBillIds.split(",");
            DynamicObject[] matchBills = BusinessDataServiceHelper.load("sim_match_bill",
                    BillComprehensiveStatusHelper.SELECT_FIELD,
                    OrgHelper.getIdFilter(
                            Arrays.stream(matchBillIdArr).map(Long::parseLong)
                                    .collect(Collectors.toSet()))
                            .toArray());
            // Recomputes each match bill's comprehensive status in turn.
            for (DynamicObject matchBill : matchBills) {
                billComprehensiveStatusHelper.setBillComprehensiveStatusByMatchBill(matchBill);
            }
        }
    }

    // 直接引入
    private void billRedconfirmRollback(DynamicObject[] redConfirms) {
        // Directly imported bills skip the relation lookup used by the match path; they are
        // deleted, re-sourced, or restored through BillRollbackHelper.
        List<Object> deleteIds = new ArrayList<>(1);
        List<DynamicObject> updateRedconfirms = new ArrayList<>(1);

        for (DynamicObject redConfirm : redConfirms) {
            // This uses the same rule as the match path: an uploaded bill must have a confirm
            // status in canRollbackStatus.
            if ("1".equals(redConfirm.getString("uploadstatus"))
                    && !canRollbackStatus.contains(redConfirm.getString("confirmstatus"))) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("红字确认单%s为匹配蓝票生成且红字确认单状态为已录入不允许回退",
                                "RedConfirmBillRollbackOp_0", "imc-sim-formplugin", new Object[0]),
                        redConfirm.getString("number")));
            }
            // 判断能否物理删除
            unSubmitRedconfirms(redConfirm, deleteIds);
            // Bills whose confirm status is in validConfirmStatus stay in place, but their source
            // is reset to "1".
            if (RedConfirmStatusEnum.validConfirmStatus
                    .contains(redConfirm.getString("confirmstatus"))) {
                redConfirm.set("source", "1");
                updateRedconfirms.add(redConfirm);
            }
        }

        // 物理删除
        OperationResult deleteResult = OperationServiceHelper.executeOperate("rollbackdelete", "sim_red_confirm_bill",
                deleteIds.toArray(), null);
        // The delete operation runs even when deleteIds is empty, but its result is only checked
        // when something was queued. A failed delete aborts the transaction with the operation's
        // message.
        if (CollectionUtils.isNotEmpty(deleteIds) && !deleteResult.isSuccess()) {
            throw new KDBizException(deleteResult.getMessage());
        }
        // 更新有效确认状态单据的来源
        if (CollectionUtils.isNotEmpty(updateRedconfirms)) {
            ImcSaveServiceHelper.save(updateRedconfirms);
        }
        // 还原原始票面的数据
        new BillRollbackHelper().deleteRelateAndRollbackOriginalbill(redConfirms, "sim_red_confirm_bill");
        // Both helper calls receive every bill in this group, including ones just physically
        // deleted, so that their relations and match records are cleaned up.
        new BillRollbackHelper().deleteRelationAndMatchBill(redConfirms);
    }
    // endregion
}
