/*
 * Builds merged bills from original bills and gives the tolerated tax difference for item lines.
 * mergeBill groups the request's bills and creates a fresh sim_original_bill per group, with the
 * header copied from the group's first bill and the amounts summed. It then copies or folds each
 * item line into that bill. The response carries the merged bills plus one relation per source
 * bill. getItemsMaxTaxDiff does not take part in merging.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * 单据合并
 */
public class BillMergeHelper {

    /**
     * 明细行税额允许的最大误差：税控设备开具时为 0.06（设置 sim.items_max_tax_diff 可改），数电发票为 0.01
     */
    public BigDecimal getItemsMaxTaxDiff(DynamicObject bill, String equipmentNo) {
        // Either a fully digital invoice type or the paper flag returns 0.01, whatever the
        // configuration says.
        if (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) || AllEleAuthHelper.isElePaper(bill.getString("iselepaper"))) {
            return new BigDecimal("0.01");
        }
        String value = ImcConfigUtil.getValue("sim", "items_max_tax_diff");
        // A blank setting falls back to 0.06, and a non-numeric one throws NumberFormatException.
        return StringUtils.isBlank(value) ? new BigDecimal("0.06") : new BigDecimal(value.trim());
    }

    private static final String[] SUM_FIELDS = {"invoiceamount", "totaltax", "totalamount"};
    private static final String[] SUM_ITEM_FIELDS = {"num", "amount", "tax", "taxamount", "remainvalidamount", "remainvalidtax", "remainvalidnum"};

    /**
     * 合并单据：合并时销方、购方、发票种类相同的单据并为一张，否则每张单据各成一张合并单；
     * 合并明细时商品名称、规格、单位、税率、单价相同的明细并为一行。合并单（及其明细）为新id，
     * 单据编号为各单据编号以逗号相连，金额为合计；每张源单据与其合并单有一条关联
     */
    public MergeResponseDTO mergeBill(MergeRequestDTO request) {
        // With merging, bills share a group only when saler tax number, buyer tax number, buyer
        // name and invoice type are all equal. Without merging, the primary key puts each bill in
        // its own group. LinkedHashMap keeps groups in first-seen order.
        Map<String, List<DynamicObject>> groups = Arrays.stream(request.getBills()).collect(Collectors.groupingBy(bill -> request.isMergeBill()
                ? String.join("|", bill.getString("salertaxno"), bill.getString("buyertaxno"), bill.getString("buyername"), bill.getString("invoicetype"))
                : String.valueOf(bill.getPkValue()), LinkedHashMap::new, Collectors.toList()));
        MergeResponseDTO response = new MergeResponseDTO();
        for (List<DynamicObject> group : groups.values()) {
            DynamicObject merged = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
            DynamicObjectUtil.copyDynamicObject(group.get(0), merged, false, false, true);
            // Each merged bill gets a new global id, so relations link source ids to this id, not
            // to the first bill's id.
            long mergedId = DBServiceHelper.genGlobalLongId();
            merged.set("id", mergedId);
            // Bills B001 and B002 give the billno "B001,B002".
            merged.set("billno", group.stream().map(bill -> bill.getString("billno")).collect(Collectors.joining(",")));
            for (String field : SUM_FIELDS) {
                // Header totals are summed from the bills' own header fields, not from the items.
                merged.set(field, group.stream().map(bill -> bill.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add));
            }
            DynamicObjectCollection items = merged.getDynamicObjectCollection("sim_original_bill_item");
            Map<String, DynamicObject> mergedItems = new LinkedHashMap<>(8);
            for (DynamicObject bill : group) {
                for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                    // With detail merging, the key is goods name, specification, unit, tax rate
                    // and unit price. Otherwise it is the item's primary key, which keeps every
                    // line separate.
                    String key = request.isMergeBillDetail() ? String.join("|", item.getString("goodsname"), item.getString("specification"),
                            item.getString("unit"), item.getString("taxrate"), item.getString("unitprice")) : String.valueOf(item.getPkValue());
                    DynamicObject same = mergedItems.get(key);
                    if (same == null) {
                        // A new line is a copy with a fresh id, and its seq is one past the
                        // current count, so lines are numbered 1, 2, 3 in insertion order.
                        DynamicObject copy = item.copy();
                        copy.set("id", DBServiceHelper.genGlobalLongId());
                        copy.set("seq", items.size() + 1);
                        items.add(copy);
                        mergedItems.put(key, copy);
                    } else {
                        // Matching lines fold into the first one found. For example, two lines of
                        // num 2 and amount 20 become num 4 and amount 40. Fields outside
                        // SUM_ITEM_FIELDS keep the first line's values.
                        for (String field : SUM_ITEM_FIELDS) {
                            same.set(field, same.getBigDecimal(field).add(item.getBigDecimal(field)));
                        }
                    }
                }
                // One relation is recorded per source bill, after all its items.
                response.getRelations().add(new BillRelationDTO(bill.getLong("id"), mergedId));
            }
            response.getBills().add(merged);
        }
        return response;
    }
}
