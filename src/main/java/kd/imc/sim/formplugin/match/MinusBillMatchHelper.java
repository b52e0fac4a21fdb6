/*
 * Matches negative bills against blue VAT invoices. createMinusBillByMatchBill turns a match bill
 * into a MinusBillDTO whose item amounts are what is still unmatched. match then loads same-seller
 * blue invoices in normal status, ordered by issue time, and for each negative item draws from
 * blue rows' remaining red amounts until nothing is needed, recording every draw as a
 * MatchInvoiceDTO. updateMatchBill writes these draws back as blue-invoice rows through
 * createOriInvoice and setExtField, then recomputes statuses and negative totals. The usedItems
 * map is instance state shared by every match call on one helper, so draws made for earlier bills
 * in a batch reduce what later bills can take.
 */
package kd.imc.sim.formplugin.match;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant.MatchStatusEnum;
import kd.imc.sim.common.helper.NegativeBillMatchHelper;
import kd.imc.sim.common.dto.minusbill.MatchBillRequest;
import kd.imc.sim.common.dto.minusbill.MatchInvoiceDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillItemDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;

/**
 * 负数单据匹配蓝票：负数明细按规则找同一销方、未被其他批次占用的正常蓝票，
 * 按开票时间先后用蓝票明细的剩余可冲红金额冲抵，直至负数明细金额冲完
 */
public class MinusBillMatchHelper {

    /** 本批次已匹配出的蓝票明细金额、税额、数量（蓝票明细id → 三者） */
    private final Map<Long, BigDecimal[]> usedItems = new HashMap<>(16);

    /**
     * 匹配单蓝票明细上要从蓝票带出的扩展字段（设置sim_match_bill.isv_ext_fields，逗号分隔）
     */
    public List<String> getIsvExtFieldList() {
        // A missing setting yields an empty list.
        String fields = ImcConfigUtil.getValue("sim_match_bill", "isv_ext_fields");
        List<String> list = new ArrayList<>(4);
        if (fields != null) {
            // Example: "a, b,,c" gives [a, b, c], because entries are trimmed and blanks are
            // dropped.
            Arrays.stream(fields.split(",")).map(String::trim).filter(f -> !f.isEmpty()).forEach(list::add);
        }
        return list;
    }

    /**
     * 单据上这些字段的值，JSON对象
     */
    public static String getExtJson(List<String> fields, DynamicObject object) {
        // Backing the JSON with a LinkedHashMap keeps the keys in list order in the output text.
        JSONObject json = new JSONObject(new LinkedHashMap<>());
        for (String field : fields) {
            json.put(field, object.getString(field));
        }
        return json.toJSONString();
    }

    /**
     * 合并单据的编号为各单据编号以逗号相连，取第一个
     */
    public static String getMergeBillNoFirst(String billNo) {
        // Example: "BN1,BN2" gives "BN1". A number without a comma is returned whole.
        return billNo.split(",")[0];
    }

    public static Date getMatchTime() {
        // Both match helpers take matchtime from here.
        return new Date();
    }

    /**
     * 由匹配单构建负数单据：各明细待匹配的是明细金额扣除已匹配的蓝票明细金额
     */
    public MinusBillDTO createMinusBillByMatchBill(MinusBillMatchConfig config, DynamicObject matchBill) {
        MinusBillDTO minusBill = new MinusBillDTO();
        minusBill.setId(matchBill.getLong("id"));
        minusBill.setBillno(matchBill.getString("billno"));
        minusBill.setSalertaxno(matchBill.getString("salertaxno"));
        minusBill.setBuyertaxno(matchBill.getString("buyertaxno"));
        minusBill.setBuyername(matchBill.getString("buyername"));
        minusBill.setInvoicetype(matchBill.getString("invoicetype"));
        minusBill.setRedreason(matchBill.getString("redreason"));
        minusBill.setHeadExtJson(getExtJson(config.getHeadField(), matchBill));
        for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
            MinusBillItemDTO dto = new MinusBillItemDTO();
            dto.setId(item.getLong("id"));
            dto.setGoodsname(item.getString("goodsname"));
            dto.setSpbm(item.getString("spbm"));
            dto.setGoodscode(item.getString("goodscode"));
            dto.setSpecification(item.getString("specification"));
            dto.setUnit(item.getString("unit"));
            dto.setTaxRate(item.getString("taxrate"));
            dto.setUnitprice(item.getBigDecimal("unitprice"));
            dto.setTaxUnitPrice(item.getBigDecimal("taxunitprice"));
            dto.setItemExtJson(getExtJson(config.getItemField(), item));
            // Absolute values make the sign stored on the match bill irrelevant. Amounts already
            // matched by existing blue rows, which are stored positive, are then subtracted.
            BigDecimal amount = item.getBigDecimal("amount").abs();
            BigDecimal tax = item.getBigDecimal("tax").abs();
            BigDecimal num = item.getBigDecimal("num").abs();
            for (DynamicObject sub : item.getDynamicObjectCollection("subentryentity")) {
                amount = amount.subtract(sub.getBigDecimal("oriitemamount"));
                tax = tax.subtract(sub.getBigDecimal("oriitemtax"));
                num = num.subtract(sub.getBigDecimal("oriitemnum"));
            }
            // Example: item amount -500 with blue rows of 200 and 100 leaves 200, stored as -200.
            // match reads it back with abs().
            dto.setAmount(amount.negate());
            dto.setTax(tax.negate());
            dto.setNum(num.negate());
            minusBill.getItems().add(dto);
        }
        return minusBill;
    }

    /**
     * 匹配：负数明细逐行找税率相同、规则字段一致、尚有可冲红金额的蓝票明细，
     * 取两者较小的金额；冲完为匹配成功，冲了一部分为部分匹配，没有为匹配失败
     */
    public void match(MinusBillDTO bill) {
        // The set is shared with the caller and receives every invoice id this bill draws from.
        // Later bills in the batch may then reuse invoices that this batch has occupied.
        if (bill.getMatchInvoiceIds() == null) {
            bill.setMatchInvoiceIds(new HashSet<>(4));
        }
        Set<Long> batchInvoiceIds = bill.getMatchInvoiceIds();
        MinusBillMatchConfig config = bill.getConfig();
        QFilter filter = new QFilter("salertaxno", "=", bill.getSalertaxno())
                .and("issuetype", "=", IssueType.BLUE_INVOICE.getTypeCode())
                .and("invoicestatus", "in", InvoiceStatus.NormalStatusArray);
        JSONObject head = bill.getHeadExtJson() == null ? new JSONObject() : JSON.parseObject(bill.getHeadExtJson());
        for (String field : config.getHeadField()) {
            // The value for each head rule field comes from the head extension JSON when that JSON
            // has the key. Otherwise it comes from the DTO's own property of that name.
            filter.and(field, "=", head.containsKey(field) ? head.getString(field) : fieldOf(bill, field));
        }
        // The fixed column list is extended with the rule's item fields, without duplicates,
        // because canMatch reads those fields from the blue rows.
        List<String> selects = new ArrayList<>(Arrays.asList("id", "occupystatus", "invoicecode", "invoiceno", "issuetime",
                "items.id", "items.seq", "items.rowtype", "items.goodsname", "items.specification", "items.unit", "items.taxrate",
                "items.unitprice", "items.taxunitprice", "items.itemremainredamount", "items.itemremainredtax", "items.itemremainrednum"));
        config.getItemField().stream().map(field -> "items." + field).filter(field -> !selects.contains(field)).forEach(selects::add);
        String selector = String.join(",", selects);
        // Ordering by issuetime makes older invoices be consumed first. Invoices occupied
        // elsewhere are dropped unless this batch already drew from them.
        List<DynamicObject> invoices = Arrays.stream(BusinessDataServiceHelper.load("sim_vatinvoice", selector, filter.toArray(), "issuetime"))
                .filter(invoice -> !"1".equals(invoice.getString("occupystatus")) || batchInvoiceIds.contains(invoice.getLong("id")))
                .collect(Collectors.toList());
        for (MinusBillItemDTO item : bill.getItems()) {
            BigDecimal need = item.getAmount().abs();
            JSONObject itemExt = item.getItemExtJson() == null ? new JSONObject() : JSON.parseObject(item.getItemExtJson());
            for (DynamicObject invoice : invoices) {
                for (DynamicObject blueItem : invoice.getDynamicObjectCollection("items")) {
                    // The break leaves only the current invoice's rows. The remaining invoices
                    // still loop but stop here at once.
                    if (need.signum() == 0) {
                        break;
                    }
                    if (!canMatch(item, itemExt, config.getItemField(), blueItem)) {
                        continue;
                    }
                    // used holds amount, tax and quantity at indexes 0, 1 and 2. It is keyed by
                    // blue row id across every bill matched by this instance.
                    BigDecimal[] used = usedItems.computeIfAbsent(blueItem.getLong("id"),
                            k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
                    // Example: a stored remaining amount of 300 with 120 already used in the batch
                    // leaves 180.
                    BigDecimal remain = blueItem.getBigDecimal("itemremainredamount").subtract(used[0]);
                    if (remain.signum() <= 0) {
                        continue;
                    }
                    // Takes the smaller of need and remain. The flag is true when the draw empties
                    // the blue row. Example: need 200 and remain 180 takes 180 with all=true; need
                    // 100 and remain 180 takes 100 with all=false.
                    MatchInvoiceDTO matched = takeFrom(invoice, blueItem, used, need.min(remain), need.compareTo(remain) >= 0);
                    item.getInvoiceList().add(matched);
                    batchInvoiceIds.add(matched.getInvoiceid());
                    need = need.subtract(matched.getItemAmount());
                }
            }
            // Example: with a need of 200 and 180 taken, the matched amount is 180 and 20 is still
            // left over.
            item.setMatchAmountOrNum(item.getAmount().abs().subtract(need));
            // The status is success when nothing is left, failure when no draw was made, and
            // partial otherwise.
            item.setMatchStatus(need.signum() == 0 ? MatchStatusEnum.MATCH_SUCCESS.getCode()
                    : item.getInvoiceList().isEmpty() ? MatchStatusEnum.MATCH_FAIL.getCode() : MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
        }
    }

    private static String fieldOf(MinusBillDTO bill, String field) {
        // Serialises the DTO to JSON and reads the property by name. The result is null when the
        // DTO has no such property.
        return JSON.parseObject(JSON.toJSONString(bill)).getString(field);
    }

    /** 蓝票明细可匹配：非折扣行、税率相同、规则的明细字段一致（商品名称不计简称） */
    private static boolean canMatch(MinusBillItemDTO item, JSONObject itemExt, List<String> itemFields, DynamicObject blueItem) {
        // Tax rates are compared with compareTo, so 0.13 and 0.130 are equal. A tax rate text that
        // is not a number makes the BigDecimal constructor throw.
        if ("1".equals(blueItem.getString("rowtype"))
                || blueItem.getBigDecimal("taxrate").compareTo(new BigDecimal(item.getTaxRate())) != 0) {
            return false;
        }
        for (String field : itemFields) {
            // goodsname comes from the DTO field. Every other field comes from the item's
            // extension JSON.
            String value = "goodsname".equals(field) ? item.getGoodsname() : itemExt.getString(field);
            String blueValue = blueItem.getString(field);
            if ("goodsname".equals(field)) {
                value = SimpleGoodsNameUtil.getGoodsName(value);
                blueValue = SimpleGoodsNameUtil.getGoodsName(blueValue);
            }
            // String.valueOf turns a missing value into the text "null", so it does not equal a
            // null blue value.
            if (!String.valueOf(value).equals(blueValue)) {
                return false;
            }
        }
        return true;
    }

    /** 从蓝票明细取出金额amount；取尽剩余时税额、数量也取尽，否则税额按税率算、数量按单价算 */
    private static MatchInvoiceDTO takeFrom(DynamicObject invoice, DynamicObject blueItem, BigDecimal[] used, BigDecimal amount, boolean all) {
        // These are the remaining tax and quantity after the batch's earlier draws.
        BigDecimal remainTax = blueItem.getBigDecimal("itemremainredtax").subtract(used[1]);
        BigDecimal remainNum = blueItem.getBigDecimal("itemremainrednum").subtract(used[2]);
        BigDecimal unitPrice = blueItem.getBigDecimal("unitprice");
        // For a partial draw, tax is amount times rate, rounded half-up to 2 places and capped at
        // the remaining tax. Example: 100 × 0.13 = 13.00.
        BigDecimal tax = all ? remainTax : amount.multiply(blueItem.getBigDecimal("taxrate")).setScale(2, RoundingMode.HALF_UP).min(remainTax);
        // Quantity is amount divided by unit price to 8 places, with trailing zeros stripped and a
        // cap at the remaining quantity. A zero unit price takes all that remains. Example: 100 /
        // 3 = 33.33333333.
        BigDecimal num = all || unitPrice.signum() == 0 ? remainNum
                : amount.divide(unitPrice, 8, RoundingMode.HALF_UP).stripTrailingZeros().min(remainNum);
        // This updates the array held in usedItems, so the next lookup of this blue row sees the
        // draw.
        used[0] = used[0].add(amount);
        used[1] = used[1].add(tax);
        used[2] = used[2].add(num);
        MatchInvoiceDTO matched = new MatchInvoiceDTO();
        matched.setInvoiceid(invoice.getLong("id"));
        matched.setInvoicecode(invoice.getString("invoicecode"));
        matched.setInvoiceno(invoice.getString("invoiceno"));
        matched.setItemid(blueItem.getLong("id"));
        matched.setItemseq(blueItem.getInt("seq"));
        matched.setItemGoodsname(blueItem.getString("goodsname"));
        matched.setItemSpecification(blueItem.getString("specification"));
        matched.setItemUnit(blueItem.getString("unit"));
        matched.setItemAmount(amount);
        matched.setItemTax(tax);
        matched.setItemNum(num);
        matched.setItemUnitprice(unitPrice);
        matched.setItemTaxUnitprice(blueItem.getBigDecimal("taxunitprice"));
        return matched;
    }

    /**
     * 匹配单明细下新增一行匹配到的蓝票明细（未下推）
     */
    public DynamicObject createOriInvoice(DynamicObjectCollection oriInvoices, MatchInvoiceDTO matchInvoice, MinusBillItemDTO minusBillItem) {
        DynamicObject oriInvoice = oriInvoices.addNew();
        oriInvoice.set("oriinvoiceid", matchInvoice.getInvoiceid());
        oriInvoice.set("oriinvoicecode", matchInvoice.getInvoicecode());
        oriInvoice.set("oriinvoiceno", matchInvoice.getInvoiceno());
        oriInvoice.set("oriitemid", matchInvoice.getItemid());
        oriInvoice.set("oriitemseq", matchInvoice.getItemseq());
        oriInvoice.set("oriitemgoodsname", matchInvoice.getItemGoodsname());
        oriInvoice.set("oriitemspecification", matchInvoice.getItemSpecification());
        oriInvoice.set("oriitemunit", matchInvoice.getItemUnit());
        // The tax rate comes from the negative item, not the blue row; canMatch has already made
        // them equal.
        oriInvoice.set("oritaxrate", minusBillItem.getTaxRate());
        oriInvoice.set("oriitemamount", matchInvoice.getItemAmount());
        oriInvoice.set("oriitemtax", matchInvoice.getItemTax());
        oriInvoice.set("oriitemnum", matchInvoice.getItemNum());
        oriInvoice.set("oriitemunitprice", matchInvoice.getItemUnitprice());
        oriInvoice.set("oriitemtaxunitprice", matchInvoice.getItemTaxUnitprice());
        // "-1" is not "1", so MatchBillRedHelper.matchBillRed treats the row as unpushed.
        oriInvoice.set("pushstatus", "-1");
        oriInvoice.set("infocode", "");
        return oriInvoice;
    }

    /**
     * 从蓝票带出扩展字段；每张蓝票只查一次，记在oriInvoiceMap（其大小即匹配的蓝票数）
     */
    public void setExtField(List<String> isvExtFieldList, DynamicObject oriInvoice, Map<Object, DynamicObjectCollection> oriInvoiceMap) {
        Object invoiceId = oriInvoice.get("oriinvoiceid");
        // computeIfAbsent runs one query per invoice id and reuses it for that invoice's other
        // rows. With an empty field list, "id," is cut to "id" by the regex.
        DynamicObjectCollection rows = oriInvoiceMap.computeIfAbsent(invoiceId, id -> QueryServiceHelper.query("sim_vatinvoice",
                String.join(",", "id", String.join(",", isvExtFieldList)).replaceAll(",$", ""), new QFilter("id", "=", id).toArray()));
        // If the invoice is not found, the extension fields are left unset.
        if (!rows.isEmpty()) {
            isvExtFieldList.forEach(field -> oriInvoice.set(field, rows.get(0).get(field)));
        }
    }

    /**
     * 把匹配结果写入已有的匹配单：新增蓝票明细行，重算明细与单据的匹配状态和匹配金额（负数）
     */
    public void updateMatchBill(List<String> isvExtFieldList, MinusBillDTO minusBill, DynamicObject matchBill, Set<Long> oriInvoiceIdSet) {
        Map<Long, MinusBillItemDTO> dtoMap = minusBill.getItems().stream()
                .collect(Collectors.toMap(MinusBillItemDTO::getMatchOrMergeItemId, d -> d, (a, b) -> a));
        Map<Object, DynamicObjectCollection> oriInvoiceMap = new HashMap<>(8);
        Set<String> statuses = new HashSet<>(4);
        BigDecimal matchAmount = BigDecimal.ZERO;
        BigDecimal matchTax = BigDecimal.ZERO;
        for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
            MinusBillItemDTO dto = dtoMap.get(item.getLong("id"));
            DynamicObjectCollection subItems = item.getDynamicObjectCollection("subentryentity");
            if (dto != null) {
                for (MatchInvoiceDTO matchInvoice : dto.getInvoiceList()) {
                    oriInvoiceIdSet.add(matchInvoice.getInvoiceid());
                    // After addNew, the size equals the new row's 1-based position, which is used
                    // as its seq.
                    createOriInvoice(subItems, matchInvoice, dto).set("seq", subItems.size());
                }
                // Success is taken from the DTO. Otherwise the status depends on whether the item
                // now has any blue rows, including ones from earlier runs. Example: a failed DTO
                // on an item with older rows gives partial.
                item.set("itemmatchstatus", MatchStatusEnum.MATCH_SUCCESS.getCode().equals(dto.getMatchStatus()) ? dto.getMatchStatus()
                        : subItems.isEmpty() ? MatchStatusEnum.MATCH_FAIL.getCode() : MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
            }
            // Totals and extension fields cover every blue row of every item, old and new. Items
            // with no DTO keep their status but still count.
            for (DynamicObject sub : subItems) {
                setExtField(isvExtFieldList, sub, oriInvoiceMap);
                matchAmount = matchAmount.add(sub.getBigDecimal("oriitemamount"));
                matchTax = matchTax.add(sub.getBigDecimal("oriitemtax"));
            }
            statuses.add(item.getString("itemmatchstatus"));
        }
        // Stored negative. Example: totals of 300 and 39 give -300, -39 and -339.
        matchBill.set("matchamount", matchAmount.negate());
        matchBill.set("matchtax", matchTax.negate());
        matchBill.set("matchtotalamount", matchAmount.add(matchTax).negate());
        // The cache holds one entry per distinct invoice, so its size is the invoice count.
        matchBill.set("matchinvoicenum", oriInvoiceMap.size());
        // A single distinct item status becomes the bill's status. Mixed statuses, or a bill with
        // no items, give partial.
        matchBill.set("matchstatus", statuses.size() == 1 ? statuses.iterator().next() : MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
        matchBill.set("matchtime", getMatchTime());
    }

    /**
     * 保存新建的匹配单及原始单据与它们的关联（sim_matchbill_relation），
     * 原始单据带上匹配单的匹配状态、匹配批次与综合状态（保存原始单据由调用方做）
     */
    public void saveCreateMatchBills(List<DynamicObject> createMatchBills, MatchBillRequest request, Map<Long, String> matchBillStatus) {
        if (createMatchBills.isEmpty()) {
            return;
        }
        // The bills are saved first and then indexed by id. Duplicate ids keep the first bill.
        ImcSaveServiceHelper.save(createMatchBills);
        Map<Long, DynamicObject> matchBills = createMatchBills.stream().collect(Collectors.toMap(b -> b.getLong("id"), b -> b, (a, b) -> a));
        Map<Long, DynamicObject> bills = request.getNoMatchOriginalBills().stream().collect(Collectors.toMap(b -> b.getLong("id"), b -> b, (a, b) -> a));
        BillComprehensiveStatusHelper statusHelper = new BillComprehensiveStatusHelper();
        List<DynamicObject> relations = new ArrayList<>(request.getRelations().size());
        for (BillRelationDTO relationDTO : request.getRelations()) {
            // Relations whose target is not one of the new match bills are skipped.
            DynamicObject matchBill = matchBills.get(relationDTO.gettBillId());
            if (matchBill == null) {
                continue;
            }
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_matchbill_relation");
            relation.set("sbillid", relationDTO.getsBillId());
            relation.set("tbillid", relationDTO.gettBillId());
            relations.add(relation);
            DynamicObject bill = bills.get(relationDTO.getsBillId());
            if (bill != null) {
                // A status passed in matchBillStatus overrides the match bill's own status.
                bill.set("matchstatus", matchBillStatus.getOrDefault(matchBill.getLong("id"), matchBill.getString("matchstatus")));
                bill.set("operatebatch", matchBill.getString("matchbatch"));
                statusHelper.setBillsComprehensiveStatusByMatchBill(matchBill, new DynamicObject[]{bill});
            }
        }
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
    }

    /**
     * 设置发票或红字确认单的占用状态occupystatus（1占用，0释放）
     */
    public void updateInvoiceOccupyStatus(Set<Long> ids, String occupyStatus, String entity) {
        // Only occupystatus is loaded and changed. Ids that are not found are simply absent from
        // the result.
        DynamicObject[] objects = BusinessDataServiceHelper.load(entity, "occupystatus", new QFilter("id", "in", ids).toArray());
        for (DynamicObject object : objects) {
            object.set("occupystatus", occupyStatus);
        }
        ImcSaveServiceHelper.update(objects);
    }

    /**
     * 已上传的红字确认单把编号回写到匹配单（NegativeBillMatchHelper.writeInfoCode2MatchBill），再设置其申请单的状态
     */
    public void writebackMatchBillAndSetBillComprehensive(List<DynamicObject> redConfirms) {
        // Each match bill returned by the write-back then has its application bills' combined
        // status set.
        DynamicObject[] matchBills = new NegativeBillMatchHelper().writeInfoCode2MatchBill(redConfirms);
        BillComprehensiveStatusHelper statusHelper = new BillComprehensiveStatusHelper();
        for (DynamicObject matchBill : matchBills) {
            statusHelper.setBillComprehensiveStatusByMatchBill(matchBill);
        }
    }

    /** 普通（非特定业务）的特定业务类型 */
    public static final Set<String> normalSpecialTypeSet = new HashSet<>(Arrays.asList("", "00"));

    /**
     * 由合并单新建未匹配的匹配单：id与明细id沿用合并单的（合并关系指向它），匹配批次为给定的
     */
    public static DynamicObject createMatchBillByOriginalBill(DynamicObject mergeBill, String operateBatch) {
        DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
        DynamicObjectUtil.copyDynamicObject(mergeBill, matchBill, true, true, true);
        matchBill.set("billno", getMergeBillNoFirst(mergeBill.getString("billno")));
        matchBill.set("billstatus", BillStatusEnum.AUDIT_SUCCESS.getCode());
        // The creator is the current user id parsed as a long.
        matchBill.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        matchBill.set("org", mergeBill.get("orgid"));
        matchBill.set("applyamount", mergeBill.get("invoiceamount"));
        matchBill.set("applytax", mergeBill.get("totaltax"));
        matchBill.set("applytotalamount", mergeBill.get("totalamount"));
        matchBill.set("redreason", mergeBill.get("redreason"));
        matchBill.set("matchbatch", operateBatch);
        // Every item is reset to unprocessed as well, so a later match starts from a clean state.
        matchBill.set("matchstatus", MatchStatusEnum.UN_PROCESS.getCode());
        matchBill.set("pushdownstatus", "0");
        for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
            item.set("itemmatchstatus", MatchStatusEnum.UN_PROCESS.getCode());
        }
        return matchBill;
    }
}
