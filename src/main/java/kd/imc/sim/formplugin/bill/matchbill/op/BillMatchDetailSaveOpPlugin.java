/*
 * Save-operation plugin for match bills (sim_match_bill). Before the transaction it updates each
 * bill's push status and ignores any error from that. Inside the transaction, bills whose match
 * target is "1" or "2" (red confirm) are serialized per seller tax number by a cache marker and a
 * distributed lock, and newly linked red confirm bills that are already occupied are rejected. It
 * then copies each match bill's match status to its related original bills, recomputes their
 * comprehensive status, and diffs the stored and saved versions to set occupy status "0" or "1" on
 * VAT invoices and red confirm bills. onPreparePropertys makes sure matchtarget is loaded for
 * these steps.
 */
package kd.imc.sim.formplugin.bill.matchbill.op;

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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.sim.common.helper.NegativeBillMatchHelper;
import kd.imc.sim.formplugin.match.BillComprehensiveStatusHelper;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * Save operation for match bill details.
 */


public class BillMatchDetailSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        try {
            for (DynamicObject dataEntity : dataEntities) {
                NegativeBillMatchHelper.changePushStatus(dataEntity);
            }
        } catch (Exception ignored) {
            // Just catch the exception to protect this operation

        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] matchBills = e.getDataEntities();
        // matchRedConfirmPks holds ids of bills targeting red confirm bills; newRedConfirmPks
        // collects the red confirm ids carried by the in-memory bills about to be saved.
        List<Long> matchRedConfirmPks = new ArrayList<Long>(matchBills.length);
        Set<Long> newRedConfirmPks = new HashSet<>(matchBills.length);
        MatchBillRevokeOpPlugin redConfirmCollector = new MatchBillRevokeOpPlugin();
        for (DynamicObject matchBill : matchBills) {
            String matchTarget = matchBill.getString("matchtarget");
            if ("1".equals(matchTarget) || "2".equals(matchTarget)) {
                matchRedConfirmPks.add(matchBill.getLong("id"));
                redConfirmCollector.setInvoiceIdSetFormMatchBill(matchBill, newRedConfirmPks);
            }
        }
        // Loads the stored versions of the same bills; their confirmsubentryentity rows give the
        // red confirm ids already recorded.
        DynamicObject[] dbMatchBills = BusinessDataServiceHelper.load(matchRedConfirmPks.toArray(), EntityMetadataCache.getDataEntityType("sim_match_bill"));
        List<Long> dbRedConfirmPks = new ArrayList<>(dbMatchBills.length);
        for (DynamicObject dbMatchBill : dbMatchBills) {
            DynamicObjectCollection items = dbMatchBill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject item : items) {
                DynamicObjectCollection redConfirms = item.getDynamicObjectCollection("confirmsubentryentity");
                for (DynamicObject redConfirm : redConfirms) {
                    dbRedConfirmPks.add(redConfirm.getLong("redconfirmpk"));
                }
            }
        }
        // Keeps ids present in memory but not stored, e.g. in-memory {10, 11} against stored {10}
        // gives {11}.
        Set<Long> needClearRedConfirmPk = newRedConfirmPks.stream().filter(o -> !dbRedConfirmPks.contains(o)).collect(Collectors.toSet());

        // The whole batch is keyed by the first bill's seller tax number, so matchBills must not
        // be empty.
        String salerTaxNo = matchBills[0].getString("salertaxno");
        String lockKey = salerTaxNo + "RedConfirmMatchHelperMatch";
        // Guard against concurrent saves for the same tax number
        if (matchRedConfirmPks.size() > 0) {
            // An existing cache marker means another save for this tax number is running, so this
            // one fails fast before touching the lock.
            if (StringUtils.isNotBlank(CacheHelper.get(lockKey))){
                e.setCancelOperation(true);
                throw new KDBizException(String.format(ResManager.loadKDString("\u7a0e\u53f7:%s\u6709\u5176\u4ed6\u5339\u914d\u5355\u5728\u4fdd\u5b58\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", "BillMatchDetailSaveOpPlugin_0", "imc-sim-formplugin"), salerTaxNo));
            }
            // Try-with-resources closes the lock at the end of this block; after that the cache
            // marker, not the lock, guards the rest of the transaction.
            try (DLock lock = DLock.create(lockKey)) {
                // A bounded wait of 500; if another save holds the lock, or put its marker while
                // this one waited, this save is cancelled instead of queuing.
                if (!lock.tryLock(500) || StringUtils.isNotBlank(CacheHelper.get(lockKey))){
                    e.setCancelOperation(true);
                    throw new KDBizException(String.format(ResManager.loadKDString("\u7a0e\u53f7:%s\u6709\u5176\u4ed6\u5339\u914d\u5355\u5728\u4fdd\u5b58\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", "BillMatchDetailSaveOpPlugin_0", "imc-sim-formplugin"), salerTaxNo));
                }
                // Reject red confirm bills that are already occupied
                DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", "occupystatus,number", new QFilter("id", "in", needClearRedConfirmPk).and("occupystatus", "=", "1").toArray());
                if (redConfirms.length > 0) {
                    e.setCancelOperation(true);
                    StringBuilder builder = new StringBuilder();
                    // Builds the bracketed list of numbers for the message, e.g. "[A][B]".
                    Arrays.stream(redConfirms).forEach(o -> builder.append('[').append(o.getString("number")).append(']'));
                    throw new KDBizException(String.format(ResManager.loadKDString("\u786e\u8ba4\u5355:%s\u5df2\u88ab\u5360\u7528\uff0c\u8bf7\u9009\u62e9\u5176\u4ed6\u786e\u8ba4\u5355",
                            "BillMatchDetailSaveOpPlugin_1", "imc-sim-formplugin"), builder.toString()));
                }
                // The marker is set only after every check passed, with a timeout of 60, so a
                // stuck save does not block the tax number forever.
                CacheHelper.put(lockKey, lockKey, 60);
            }
        }


        // Throws from the checks above happen outside this try, so the finally block only runs on
        // the path where the marker was set.
        try {
            // 1. Build match relations (tbillid -> set of sbillid)
            DynamicObject[] billRelations = BusinessDataServiceHelper.load("sim_matchbill_relation",
                    String.join(",", "sbillid", "tbillid"),
                    OrgHelper.getIdFilter(Arrays.stream(matchBills).map(DataEntityBase::getPkValue).collect(Collectors.toSet()), "tbillid").toArray());
            // Groups original bills by match bill, e.g. match bill 5 related to 101 and 102 gives
            // 5 -> {101, 102}.
            Map<Object, Set<Object>> relationMap = new HashMap<>(billRelations.length);
            for (DynamicObject billRelation : billRelations) {
                Set<Object> sBillIdSet = relationMap.computeIfAbsent(billRelation.get("tbillid"), k -> new HashSet<>());
                sBillIdSet.add(billRelation.get("sbillid"));
            }
            // 2. Copy the match status to the original bills
            DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                    String.join(",", "matchstatus", "comprehensivestatus"),
                    OrgHelper.getIdFilter(Arrays.stream(billRelations).map(relation -> relation.getLong("sbillid")).collect(Collectors.toSet())).toArray());
            Map<Object, DynamicObject> billMap = new HashMap<>(bills.length);
            for (DynamicObject bill : bills) {
                billMap.put(bill.getPkValue(), bill);
            }
            BillComprehensiveStatusHelper billComprehensiveStatusHelper = new BillComprehensiveStatusHelper();
            for (DynamicObject matchBill : matchBills) {
                Set<Object> relations = relationMap.get(matchBill.getPkValue());
                List<DynamicObject> groupBills = new ArrayList<>(relations.size());
                for (Object billId : relations) {
                    DynamicObject bill = billMap.get(billId);
                    // Related ids missing from the load are skipped, so only loaded bills get the
                    // new status.
                    if (bill != null) {
                        bill.set("matchstatus", matchBill.get("matchstatus"));
                        groupBills.add(bill);
                    }
                }
                if (CollectionUtils.isNotEmpty(groupBills)) {
                    billComprehensiveStatusHelper.setBillsComprehensiveStatusByMatchBill(matchBill, groupBills.toArray(new DynamicObject[0]));
                }
            }
            // Persists the status changes of all loaded original bills in one call.
            ImcSaveServiceHelper.update(bills);


            // Occupy status of invoices linked to the match bill:
            // compare before and after saving, unchanged ones are left alone
            // 1. Match bills before saving
            DynamicObjectCollection beforeMatchBills = QueryServiceHelper.query("sim_match_bill", "matchtarget,sim_original_bill_item.subentryentity.id,sim_original_bill_item.subentryentity.oriinvoiceid,sim_original_bill_item.confirmsubentryentity.redconfirmpk",
                    new QFilter("id", "in", Arrays.stream(matchBills).map(DataEntityBase::getPkValue).toArray()).toArray());
            Map<Long, Long> beforeSubEntryId2OriInvoiceIdMap = new HashMap<>(beforeMatchBills.size());
            Set<Long> beforeRedConfirmIdSet =  new HashSet<>(beforeMatchBills.size());
            // Each query row is one flattened combination of entry values, so one stored bill can
            // yield several rows.
            for(DynamicObject beforeMatchBill : beforeMatchBills){
                String matchTarget = beforeMatchBill.getString("matchtarget");
                if("1".equals(matchTarget) || "2".equals(matchTarget)){
                    beforeRedConfirmIdSet.add(beforeMatchBill.getLong("sim_original_bill_item.confirmsubentryentity.redconfirmpk"));
                }else{
                    long subEntryId = beforeMatchBill.getLong("sim_original_bill_item.subentryentity.id");
                    // A zero sub entry id marks a row with no sub entry, which is skipped.
                    if(subEntryId != 0) {
                        beforeSubEntryId2OriInvoiceIdMap.put(subEntryId, beforeMatchBill.getLong("sim_original_bill_item.subentryentity.oriinvoiceid"));
                    }
                }
            }

            // 2. Match bills after saving
            Map<Long,Long> afterSubEntryId2OriInvoiceIdMap = new HashMap<>(beforeMatchBills.size());
            Set<Long> afterRedConfirmIdSet = new HashSet<>(beforeMatchBills.size());
            // Maps each invoice id in the saved version to the infocode values of the sub entries
            // that reference it.
            Map<Long,Set<String>> oriInvoiceId2RedConfirmMap = new HashMap<>(beforeMatchBills.size());
            MatchBillRevokeOpPlugin matchBillRevokeOpPlugin = new MatchBillRevokeOpPlugin();
            for(DynamicObject matchBill:matchBills){
                String matchTarget = matchBill.getString("matchtarget");
                // Match target is a red confirm bill
                if("1".equals(matchTarget) || "2".equals(matchTarget)){
                    matchBillRevokeOpPlugin.setInvoiceIdSetFormMatchBill(matchBill,afterRedConfirmIdSet);
                }else{
                    DynamicObjectCollection matchItems =  matchBill.getDynamicObjectCollection("sim_original_bill_item");
                    for(DynamicObject matchItem:matchItems){
                        DynamicObjectCollection subItems = matchItem.getDynamicObjectCollection("subentryentity");
                        for(DynamicObject subItem : subItems){
                            afterSubEntryId2OriInvoiceIdMap.put(subItem.getLong("id"),subItem.getLong("oriinvoiceid"));
                            Set<String> redConfirms = oriInvoiceId2RedConfirmMap.computeIfAbsent(subItem.getLong("oriinvoiceid"),k->new HashSet<>());
                            redConfirms.add(subItem.getString("infocode"));
                        }
                    }
                }
            }

            // 3. Drop the sub entries present both before and after; the rest need handling
            Set<Long> beforeSubEntryIdSet = new HashSet<>(beforeSubEntryId2OriInvoiceIdMap.keySet());
            Set<Long> afterSubEntryIdSet = new HashSet<>(afterSubEntryId2OriInvoiceIdMap.keySet());
            // Sub entries found in both versions are left alone, e.g. before {1, 2} and after {2,
            // 3} leave 1 to release and 3 to occupy.
            Set<Long> intersectionSubEntryIdSet = afterSubEntryIdSet.stream().filter(beforeSubEntryIdSet::contains).collect(Collectors.toSet());
            beforeSubEntryIdSet.removeAll(intersectionSubEntryIdSet);
            afterSubEntryIdSet.removeAll(intersectionSubEntryIdSet);

            // 4. Release invoices that were occupied before saving
            MinusBillMatchHelper matchHelper = new MinusBillMatchHelper();
            if(CollectionUtils.isNotEmpty(beforeSubEntryIdSet)){
                // One invoice may be referenced by several sub entries
                Set<Long> removeOriInvoiceIdSet = new HashSet<>(beforeSubEntryIdSet.size());
                // The loop variable holds a sub entry id, which is mapped to its invoice id.
                for(Long beforeOriInvoiceId : beforeSubEntryIdSet){
                    Long oriInvoiceId = beforeSubEntryId2OriInvoiceIdMap.get(beforeOriInvoiceId);
                    removeOriInvoiceIdSet.add(oriInvoiceId);
                }
                Iterator<Long> iterator = removeOriInvoiceIdSet.iterator();
                while (iterator.hasNext()){
                    Long removeOriInvoiceId = iterator.next();
                    Set<String> redConfirms = oriInvoiceId2RedConfirmMap.get(removeOriInvoiceId);
                    // An invoice no longer referenced after saving has no entry here, so it stays
                    // in the release set.
                    if(redConfirms == null){
                        continue;
                    }
                    // If any remaining sub entry of the invoice has a blank infocode, the invoice
                    // leaves the release set and stays occupied.
                    if(redConfirms.remove("")){
                        iterator.remove();
                        continue;
                    }
                    // Invoices with an issued red confirm bill stay occupied
                    if(redConfirms.size()== 0){

                    }else{
                        // Non-blank infocodes that match a red confirm bill number whose
                        // issuestatus is not "0" also keep the invoice occupied.
                        boolean exists = QueryServiceHelper.exists("sim_red_confirm_bill",new QFilter("number","in",redConfirms).and("issuestatus","!=","0").toArray());
                        if(exists){
                            iterator.remove();
                        }
                    }
                }
                // The invoices still in the set get occupy status "0" in sim_vatinvoice.
                matchHelper.updateInvoiceOccupyStatus(removeOriInvoiceIdSet,"0","sim_vatinvoice");
            }
            if(CollectionUtils.isNotEmpty(afterSubEntryIdSet)){
                Set<Long> oriInvoiceIdSet = new HashSet<>(afterSubEntryIdSet.size());
                for(Long afterSubEntryId : afterSubEntryIdSet){
                    Long oriInvoiceId = afterSubEntryId2OriInvoiceIdMap.get(afterSubEntryId);
                    oriInvoiceIdSet.add(oriInvoiceId);
                }
                // Invoices referenced only by sub entries new in this save get occupy status "1".
                matchHelper.updateInvoiceOccupyStatus(oriInvoiceIdSet,"1","sim_vatinvoice");
            }

            // Applies the same before/after diff to red confirm ids: ones dropped are released and
            // ones added are occupied in sim_red_confirm_bill.
            Set<Long> intersectionRedConfirmSet = afterRedConfirmIdSet.stream().filter(beforeRedConfirmIdSet::contains).collect(Collectors.toSet());
            afterRedConfirmIdSet.removeAll(intersectionRedConfirmSet);
            beforeRedConfirmIdSet.removeAll(intersectionRedConfirmSet);

            if(CollectionUtils.isNotEmpty(beforeRedConfirmIdSet)){
                matchHelper.updateInvoiceOccupyStatus(beforeRedConfirmIdSet,"0","sim_red_confirm_bill");
            }

            if(CollectionUtils.isNotEmpty(afterRedConfirmIdSet)){
                matchHelper.updateInvoiceOccupyStatus(afterRedConfirmIdSet,"1","sim_red_confirm_bill");
            }

        } finally {
            if (matchRedConfirmPks.size() > 0) {
                // Removes the marker even when an exception was thrown above, so the next save for
                // this tax number is not turned away.
                CacheHelper.remove(lockKey);
            }
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Both transaction methods read matchtarget, so it is loaded even when the form did not
        // request it.
        fieldKeys.add("matchtarget");
    }
}
