/*
 * Cancels the matches recorded on match bills. Each selected match bill is reloaded and sorted as
 * unissued or partly issued. Unissued bills are deleted together with their relation rows, and
 * their source bills are reset. Partly issued bills lose only their not-yet-issued sub-entries and
 * have their totals recomputed. Both paths add to two shared sets, one of invoice ids and one of
 * red confirmation ids, which are processed only afterwards: invoice occupancy is reset to "0",
 * and the red confirmations are checked and rolled back. Bills whose derived status is neither "0"
 * nor "1", such as fully issued ones, go into neither list and are left unchanged.
 */
package kd.imc.sim.formplugin.bill.matchbill.op;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.helper.NegativeBillMatchHelper;
import kd.imc.sim.formplugin.match.BillComprehensiveStatusHelper;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.formplugin.redconfirm.op.RedConfirmBillRollbackOp;

/**
 * 匹配单取消匹配
 */
public class MatchBillRevokeOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds pushdownstatus and id to the fields loaded for the operation. The transaction step
        // below reloads full entities anyway, so these two fields are only what the passed-in
        // entities carry.
        e.getFieldKeys().add("pushdownstatus");
        e.getFieldKeys().add("id");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The passed entities hold only the prepared fields. Loading by primary key fetches the
        // full sim_match_bill, including the entry and sub-entry collections read below.
        DynamicObject[] matchBills = e.getDataEntities();
        // 加载最新的匹配单数据
        DynamicObject[] matchBillArr = BusinessDataServiceHelper.load(
                Arrays.stream(matchBills).map(DataEntityBase::getPkValue).toArray(),
                // 匹配单实体
                EntityMetadataCache.getDataEntityType("sim_match_bill"));
        List<DynamicObject> unPushBills = new ArrayList<>(matchBillArr.length);
        List<DynamicObject> partPushBills = new ArrayList<>(matchBillArr.length);

        // 根据推送状态进行分类
        for (DynamicObject matchBill : matchBillArr) {
            // A matchtarget of "1" or "2" selects the red-confirmation path throughout this class.
            // For those bills the issue state is worked out from the confirm sub-entries, not from
            // pushdownstatus.
            String matchTarget = matchBill.getString("matchtarget");
            String pushStatus;
            if ("1".equals(matchTarget) || "2".equals(matchTarget)) {
                pushStatus = getIssueStatus(matchBill);
            } else {
                pushStatus = matchBill.getString("pushdownstatus");
            }
            // 部分开票
            if ("1".equals(pushStatus)) {
                partPushBills.add(matchBill);
            } else if ("0".equals(pushStatus)) {
                // 判断是未开票还是部分开票
                if (matchBill.getDynamicObjectCollection("sim_original_bill_item").stream()
                        .flatMap(item -> item.getDynamicObjectCollection("subentryentity").stream())
                        .anyMatch(oriItem -> "1".equals(oriItem.getString("pushstatus")))) {
                    // A bill whose own status is "0" but which has any sub-entry with pushstatus
                    // "1" is still treated as partly issued. For example, one item with
                    // sub-entries of pushstatus "-1" and "1" lands here rather than in the
                    // unissued list.
                    partPushBills.add(matchBill);
                } else {
                    unPushBills.add(matchBill);
                }
            }
        }

        // 蓝票需要设置为待匹配的发票id
        Set<Long> oriInvoiceIdSet = new HashSet<>(matchBillArr.length);
        // 红字确认单或票需要设置为待匹配的id
        Set<Long> confirmIdSet = new HashSet<>(matchBillArr.length);
        // Unissued bills are handled first. Both handlers fill oriInvoiceIdSet and confirmIdSet,
        // and the sets are acted on only after both have run.
        if (unPushBills.size() > 0) {
            upPushBillRevoke(unPushBills, oriInvoiceIdSet, confirmIdSet);
        }
        if (partPushBills.size() > 0) {
            partPushBillRevoke(partPushBills, oriInvoiceIdSet, confirmIdSet);
        }
        if (oriInvoiceIdSet.size() > 0) {
            // Sets the occupy status of the collected sim_vatinvoice records back to "0" so they
            // can be matched again.
            new MinusBillMatchHelper().updateInvoiceOccupyStatus(oriInvoiceIdSet, "0", "sim_vatinvoice");
        }
        if (confirmIdSet.size() > 0) {
            DynamicObject[] redConfirms =
                    BusinessDataServiceHelper.load(
                            "sim_red_confirm_bill",
                            String.join(
                                    ",",
                                    "number",
                                    "applicant",
                                    "source",
                                    "occupystatus",
                                    "issuestatus",
                                    "orderno"),
                            OrgHelper.getIdFilter(confirmIdSet).toArray());
            // Any red confirmation whose issuestatus is "0" or "1" stops the operation with a
            // KDBizException. Its number is joined with the "already issued" text for "0" or the
            // "issuing" text for "1". The check runs after the match bills above have already been
            // processed.
            for (DynamicObject redConfirm : redConfirms) {
                String issueStatus = redConfirm.getString("issuestatus");
                if ("0".equals(issueStatus)
                        || "1".equals(issueStatus)) {
                    String opersate = "0".equals(issueStatus) ?
                            ResManager.loadKDString(
                                    "已经开具发票",
                                    "MatchBillRevokeOpPlugin_0",
                                    "imc-sim-formplugin", new Object[0])
                            : ResManager.loadKDString("正在开票中",
                                    "MatchBillRevokeOpPlugin_1",
                                    "imc-sim-formplugin",
                                    new Object[0]);
                    String message = redConfirm.getString("number") + opersate;
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("匹配的红字确认单:%s，不能取消匹配",
                                    "MatchBillRevokeOpPlugin_2",
                                    "imc-sim-formplugin",
                                    new Object[0]),
                            message));
                }
            }
            // Passes the loaded confirmations and the full id list to the rollback operation,
            // which updates the confirmations and deletes their relations.
            new RedConfirmBillRollbackOp()
                    .updateRedConfirmAndDeleteRelation(Arrays.stream(redConfirms).collect(Collectors.toList()), new ArrayList<>(confirmIdSet));
        }
    }


    /**
     * 未开票的匹配单取消匹配
     *
     * @param unPushBills 未开票的匹配单
     */
    private void upPushBillRevoke(List<DynamicObject> unPushBills, Set<Long> oriInvoiceIdSet, Set<Long> confirmIdSet) {
        // These ids are used both to find the relation rows and to delete the match bills at the
        // end.
        Object[] matchBillIdArr = unPushBills.stream().map(DataEntityBase::getPkValue).toArray();

        // Relation rows link each match bill (tbillid) to its source sim_original_bill (sbillid).
        DynamicObject[] billRelations = BusinessDataServiceHelper.load(
                "sim_matchbill_relation",
                "sbillid",
                new QFilter("tbillid", "in", matchBillIdArr).toArray());

        // With no relation rows the method returns at once. No source bill is reset, no push
        // status is changed, no ids are collected, and nothing is deleted for these match bills.
        if (billRelations.length == 0) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(
                "sim_original_bill",
                String.join(",", "matchstatus", "confirmstate", "confirmamount", "hsbz",
                        "comprehensivestatus", "operatebatch",
                        "sim_original_bill_item.remainvalidamount",
                        "sim_original_bill_item.remainvalidtax",
                        "sim_original_bill_item.remainvalidnum",
                        "sim_original_bill_item.amount",
                        "sim_original_bill_item.taxamount",
                        "sim_original_bill_item.tax",
                        "sim_original_bill_item.num"),
                new QFilter("id", "in",
                        Arrays.stream(billRelations).map(relation -> relation.getLong("sbillid")).toArray())
                        .toArray());
        for (DynamicObject bill : bills) {
            // Resets each source bill to unprocessed: confirmed amount zero, batch number cleared,
            // comprehensivestatus "01" and confirmstate "0".
            bill.set("matchstatus", MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode());
            //还原已确认金额
            bill.set("confirmamount", BigDecimal.ZERO);
            //清空匹配批次号
            bill.set("operatebatch", "");
            bill.set("comprehensivestatus", "01");
            bill.set("confirmstate", "0");
            //设置剩余可用信息
            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject item : items) {
                // The remaining valid amount is restored from taxamount when hsbz is "1",
                // otherwise from amount. For example, with amount 100, taxamount 113 and hsbz "1",
                // remainvalidamount becomes 113.
                item.set("remainvalidamount", item.get("1".equals(bill.getString("hsbz"))
                        ? "taxamount" : "amount"));
                item.set("remainvalidtax", item.get("tax"));
                item.set("remainvalidnum", item.get("num"));
            }
        }
        // Source bills are saved before the match bills are touched and deleted.
        ImcSaveServiceHelper.update(bills);
        for (DynamicObject matchBill : unPushBills) {
            //修改红字推送状态
            NegativeBillMatchHelper.changePushStatus(matchBill);
            //收集需要释放占用的发票或红字确认单id
            if (!"1".equals(matchBill.getString("matchtarget"))
                    && !"2".equals(matchBill.getString("matchtarget"))) {
                setInvoiceIdSetFormMatchBill(matchBill, oriInvoiceIdSet);
            } else {
                setInvoiceIdSetFormMatchBill(matchBill, confirmIdSet);
            }
        }
        //删除匹配单
        DeleteServiceHelper.delete(
                EntityMetadataCache.getDataEntityType("sim_match_bill"),
                matchBillIdArr);
        //删除关联关系
        DeleteServiceHelper.delete(
                EntityMetadataCache.getDataEntityType("sim_matchbill_relation"),
                Arrays.stream(billRelations).map(DataEntityBase::getPkValue).toArray());
    }

    /**
     * 部分开票进行取消匹配
     *
     * @param partPushBills 部分开票的匹配单
     */
    private void partPushBillRevoke(List<DynamicObject> partPushBills, Set<Long> oriInvoiceIdSet, Set<Long> confirmIdSet) {
        // For each partly issued bill, removes the sub-entries that were not issued, updates
        // per-item match status and recomputes the bill's amounts and invoice count. The bill is
        // saved rather than deleted.
        for (DynamicObject matchBill : partPushBills) {
            DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
            String target = matchBill.getString("matchtarget");

            BigDecimal invoiceAmount = BigDecimal.ZERO;
            BigDecimal totalTax = BigDecimal.ZERO;
            // partInvoiceIdSet counts the distinct invoices removed from this bill.
            // partRedConfirmIdSet counts the distinct confirmations that remain issued on it.
            Set<Long> partInvoiceIdSet = new HashSet<>(matchItems.size());
            Set<Long> partRedConfirmIdSet = new HashSet<>(matchItems.size());
            for (DynamicObject matchItem : matchItems) {
                //扣除未开票金额，不支持红字
                if (!"1".equals(target)
                        && !"2".equals(target)
                ) {
                    // Only sub-entries with pushstatus "-1" are removed. Their invoice id goes
                    // into the shared set so its occupancy is released, and into the local set so
                    // it is counted.
                    DynamicObjectCollection subItems = matchItem.getDynamicObjectCollection("subentryentity");
                    //实际取消的发票台账
                    int oriSize = subItems.size();
                    Iterator<DynamicObject> iterator = subItems.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject subItem = iterator.next();
                        String pushStatus = subItem.getString("pushstatus");
                        //删除未开票发票
                        if ("-1".equals(pushStatus)) {
                            oriInvoiceIdSet.add(subItem.getLong("oriinvoiceid"));
                            //减去删除的未开票发票数量
                            partInvoiceIdSet.add(subItem.getLong("oriinvoiceid"));
                            iterator.remove();
                            //减去金额
                            matchBill.set("matchamount", matchBill.getBigDecimal("matchamount")
                                    .add(subItem.getBigDecimal("oriitemamount")));
                            matchBill.set("matchtax", matchBill.getBigDecimal("matchtax")
                                    .add(subItem.getBigDecimal("oriitemtax")));
                        }
                    }
                    // An item with no sub-entries left becomes MATCH_FAIL, and one that lost only
                    // some becomes MATCH_PART_SUCCESS. If nothing was removed, its status is left
                    // as it was.
                    if (subItems.size() == 0) {
                        matchItem.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
                    } else if (subItems.size() < oriSize) {
                        matchItem.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
                    }
                } else {
                    //红字票
                    DynamicObjectCollection subItems = matchItem.getDynamicObjectCollection("confirmsubentryentity");
                    // On the red path, confirm sub-entries with confirmissuestatus "0" (issued)
                    // are kept and summed. All others are removed, and their confirmations are
                    // queued so that occupancy is restored.
                    Iterator<DynamicObject> iterator = subItems.iterator();
                    BigDecimal totalSubAmount = BigDecimal.ZERO;
                    while (iterator.hasNext()) {
                        DynamicObject subItem = iterator.next();
                        if ("0".equals(subItem.getString("confirmissuestatus"))) {
                            // invoiceAmount and totalTax add up across every item of the bill,
                            // while totalSubAmount is reset for each item.
                            invoiceAmount = invoiceAmount.add(subItem.getBigDecimal("confirmoriitemamount"));
                            totalSubAmount = totalSubAmount.add(subItem.getBigDecimal("confirmoriitemamount"));
                            totalTax = totalTax.add(subItem.getBigDecimal("confirmoriitemtax"));
                            partRedConfirmIdSet.add(subItem.getLong("redconfirmpk"));
                        } else {
                            // 未开票的件 需要将对应的红字确认单的占用状态还原
                            long redConfirmPk = subItem.getLong("redconfirmpk");
                            // A redconfirmpk of 0 is not queued, so no empty id reaches the
                            // confirmation load.
                            if (0L != redConfirmPk) {
                                confirmIdSet.add(redConfirmPk);
                            }
                            iterator.remove();
                        }
                    }
                    // Written again after each item, so after the last item these fields hold the
                    // issued totals for the whole bill.
                    matchBill.set("matchamount", invoiceAmount);
                    matchBill.set("matchtax", totalTax);
                    if (subItems.size() == 0) {
                        matchItem.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
                    } else {
                        // An item is MATCH_SUCCESS only when its kept issued amount equals its
                        // amount. For example, 60 kept against an amount of 100 gives
                        // MATCH_PART_SUCCESS.
                        if (totalSubAmount.compareTo(matchItem.getBigDecimal("amount")) == 0) {
                            matchItem.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
                        } else {
                            matchItem.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
                        }
                    }
                }
            }
            matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
            // Subtracts the removed distinct invoices from the count. For red targets the local
            // invoice set stays empty, and the count is then replaced by the number of distinct
            // issued confirmations kept.
            matchBill.set("matchinvoicenum", matchBill.getInt("matchinvoicenum") - partInvoiceIdSet.size());
            //红字发票需要另外的计算
            if ("1".equals(target)
                    || "2".equals(target)) {
                matchBill.set("matchinvoicenum", partRedConfirmIdSet.size());
            }
            // The total is recomputed from the adjusted amount plus tax. For example, 100 plus 13
            // gives 113.
            matchBill.set("matchtotalamount", matchBill.getBigDecimal("matchamount")
                    .add(matchBill.getBigDecimal("matchtax")));
            //修改红字推送状态
            NegativeBillMatchHelper.changePushStatus(matchBill);
        }
        // The match bills are saved before their source bills are loaded and updated.
        ImcSaveServiceHelper.save(partPushBills);

        DynamicObject[] billRelations = BusinessDataServiceHelper.load(
                "sim_matchbill_relation",
                String.join(",", "sbillid", "tbillid"),
                new QFilter("tbillid", "in", partPushBills.stream().map(DataEntityBase::getPkValue).toArray()).toArray());

        if (billRelations.length == 0) {
            return;
        }
        // Maps each source bill id to its match bill id. If a source bill appears in several
        // relation rows, the first one wins.
        Map<Long, Long> relationMap = Arrays.stream(billRelations).collect(
                Collectors.toMap(k -> k.getLong("sbillid"), v -> v.getLong("tbillid"), (v1, v2) -> v1));
        DynamicObject[] bills = BusinessDataServiceHelper.load(
                "sim_original_bill",
                String.join(",", "matchstatus", "comprehensivestatus"),
                new QFilter("id", "in", relationMap.keySet()).toArray());
        Map<Long, List<DynamicObject>> matchBill2BillsMap = new HashMap<>(16);
        // Every linked source bill becomes partly matched and is grouped under its match bill for
        // the status helper.
        for (DynamicObject bill : bills) {
            bill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
            matchBill2BillsMap.computeIfAbsent(relationMap.get(bill.getLong("id")), k -> new ArrayList<>())
                    .add(bill);
        }
        //修改账单状态
        BillComprehensiveStatusHelper billComprehensiveStatusHelper = new BillComprehensiveStatusHelper();
        // A match bill with no linked source bills gets an empty array rather than null.
        for (DynamicObject matchBill : partPushBills) {
            billComprehensiveStatusHelper.setBillsComprehensiveStatusByMatchBill(matchBill,
                    matchBill2BillsMap.getOrDefault(matchBill.getLong("id"), new ArrayList<>(1))
                            .toArray(new DynamicObject[0]));
        }
        ImcSaveServiceHelper.update(bills);
    }

    /**
     * 获取单据的开票情况
     *
     * @param matchBill 匹配的单据
     * @return 未开票 部分开票 全部开票
     */
    private String getIssueStatus(DynamicObject matchBill) {
        // Returns "2" when every confirm sub-entry is issued ("0"), "1" when issued and unissued
        // sub-entries are mixed, and "0" when none is issued or there are no sub-entries. For
        // example, statuses "0" and "1" give "1".
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        boolean isContainsIssued = false;
        boolean isContainsNotIssued = false;
        for (DynamicObject item : items) {
            DynamicObjectCollection subItems = item.getDynamicObjectCollection("confirmsubentryentity");
            for (DynamicObject subItem : subItems) {
                String issueStatus = subItem.getString("confirmissuestatus");
                if ("0".equals(issueStatus)) {
                    isContainsIssued = true;
                } else {
                    isContainsNotIssued = true;
                }
            }
        }
        if (isContainsIssued && !isContainsNotIssued) {
            return "2";
        }
        return isContainsIssued ?
                "1" :
                "0";
    }


    /**
     * 根据匹配信息推断出原始发票id或红字确认单id
     *
     * @param matchBill    需要处理的匹配信息
     * @param invoiceIdSet 发票设置集合
     */
    public void setInvoiceIdSetFormMatchBill(DynamicObject matchBill, Set<Long> invoiceIdSet) {
        // The caller picks the target set. Red targets yield redconfirmpk values and all others
        // yield oriinvoiceid values, so duplicates across items collapse in the set.
        DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        String target = matchBill.getString("matchtarget");
        boolean isMatchTarget = "1".equals(target)
                || "2".equals(target);
        for (DynamicObject matchItem : matchItems) {
            // 红字单需要查询红字确认单
            if (isMatchTarget) {
                DynamicObjectCollection subConfirmItems = matchItem.getDynamicObjectCollection("confirmsubentryentity");
                // Only the confirm collection is checked for null before it is iterated.
                if (null != subConfirmItems)
                    for (DynamicObject subConfirmItem : subConfirmItems) {
                        Long redConfirmPk = subConfirmItem.getLong("redconfirmpk");
                        invoiceIdSet.add(redConfirmPk);
                    }
            } else {
                DynamicObjectCollection subItems = matchItem.getDynamicObjectCollection("subentryentity");
                for (DynamicObject subItem : subItems) {
                    invoiceIdSet.add(subItem.getLong("oriinvoiceid"));
                }
            }
        }
    }
}
