/*
 * Builds the invoice-to-bill relations used when invoices are filled back onto invoice application
 * bills. For filling by invoice, generateInvoiceFillInRequest collects the unique invoices from
 * the form rows, and fillInvoice splits each invoice across the bills. For filling by detail,
 * getDetailFillInInvoiceResponse maps each form row straight to its bill's detail line. Both
 * results are maps keyed by invoiceKey in insertion order, and each relation is created through
 * newRelation, which copies the bill id and number.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.dto.ArBillRelationExtensionDTO;
import kd.imc.sim.common.dto.FillInInvoiceDTO;
import kd.imc.sim.common.dto.FillInInvoiceRequestDTO;
import kd.imc.sim.common.dto.FillInInvoiceResponseDTO;

/**
 * 发票回填：把回填的发票分摊到开票申请单（或其明细）上
 */
public class FillInInvoiceHelper {

    /** 发票的键：代码+号码，无代码时为号码 */
    public static String invoiceKey(String invoiceCode, String invoiceNo) {
        // Example: code 044 and number 123 give 044123; a blank code gives just 123.
        return StringUtils.isBlank(invoiceCode) ? invoiceNo : invoiceCode + invoiceNo;
    }

    /** 回填行（回填界面的行或回填记录 sim_bill_add_invoice）的发票 */
    public static FillInInvoiceDTO getFillInInvoiceDTO(DynamicObject row) {
        FillInInvoiceDTO dto = new FillInInvoiceDTO();
        // Rows from forms without an invoiceid property, and rows whose id is 0, both give a null
        // invoice id.
        long invoiceId = row.containsProperty("invoiceid") ? row.getLong("invoiceid") : 0L;
        dto.setInvoiceId(invoiceId == 0L ? null : invoiceId);
        dto.setInvoiceCode(row.getString("invoicecode"));
        dto.setInvoiceNo(row.getString("invoiceno"));
        dto.setInvoiceAmount(row.getBigDecimal("invoiceamount"));
        dto.setTotalTax(row.getBigDecimal("totaltax"));
        dto.setTotalAmount(row.getBigDecimal("totalamount"));
        return dto;
    }

    /** 按发票回填的请求：界面上填了号码的行（同一号码只取第一行）与所选单据 */
    public static FillInInvoiceRequestDTO generateInvoiceFillInRequest(DynamicObjectCollection entryEntity, DynamicObject[] bills) {
        List<FillInInvoiceDTO> invs = new ArrayList<>();
        Set<String> invoiceNos = new HashSet<>();
        for (DynamicObject row : entryEntity) {
            FillInInvoiceDTO dto = getFillInInvoiceDTO(row);
            // Duplicates are detected by number only, so of two invoices that share a number but
            // have different codes, only the first is kept.
            if (StringUtils.isNotBlank(dto.getInvoiceNo()) && invoiceNos.add(dto.getInvoiceNo())) {
                invs.add(dto);
            }
        }
        FillInInvoiceRequestDTO request = new FillInInvoiceRequestDTO();
        request.setInvs(invs);
        request.setBills(new ArrayList<>(Arrays.asList(bills)));
        return request;
    }

    /**
     * 按发票回填的分摊：发票依次分摊到单据上，每张单据至多分到其价税合计（与发票同号时），余下的都归最后一张单据；
     * 不含税金额按价税合计的比例分摊（最后一份取余数），税额为其差。单据与发票顺序相同时结果相同，取消回填据此还原。
     */
    public static FillInInvoiceResponseDTO fillInvoice(FillInInvoiceRequestDTO request) {
        List<DynamicObject> bills = request.getBills();
        // rest holds what each bill can still take. It starts from the bill's total and shrinks
        // across all invoices, so earlier invoices fill the bills first.
        BigDecimal[] rest = new BigDecimal[bills.size()];
        for (int i = 0; i < rest.length; i++) {
            rest[i] = bills.get(i).getBigDecimal("totalamount");
        }
        Map<String, List<ArBillRelationExtensionDTO>> relationMap = new LinkedHashMap<>();
        for (FillInInvoiceDTO inv : request.getInvs()) {
            List<ArBillRelationExtensionDTO> relations = new ArrayList<>();
            BigDecimal left = inv.getTotalAmount();
            BigDecimal amountLeft = inv.getInvoiceAmount();
            // The loop ends as soon as the invoice is fully allocated, so an invoice total of zero
            // creates no relation.
            for (int i = 0; i < rest.length && left.signum() != 0; i++) {
                BigDecimal share;
                // The last bill takes whatever is left, whatever its remaining capacity or sign.
                if (i == rest.length - 1) {
                    share = left;
                } else if (rest[i].signum() != left.signum()) {
                    continue;
                } else {
                    // The share is the smaller of the two in absolute value. Example: bill totals
                    // 300 and 500 with an invoice of 600 give bill 1 a share of 300 and the last
                    // bill the remaining 300.
                    share = rest[i].abs().compareTo(left.abs()) < 0 ? rest[i] : left;
                }
                rest[i] = rest[i].subtract(share);
                left = left.subtract(share);
                // The untaxed share is invoice amount × share / invoice total, rounded half-up to
                // two decimals. The share that completes the invoice takes the amount still left,
                // so the parts add up exactly. Example: total 113.00, amount 100.00, shares 56.50
                // and 56.50 give amounts 50.00 and 100.00 − 50.00 = 50.00, each with tax 6.50.
                BigDecimal amount = left.signum() == 0 ? amountLeft
                        : inv.getInvoiceAmount().multiply(share).divide(inv.getTotalAmount(), 2, RoundingMode.HALF_UP);
                amountLeft = amountLeft.subtract(amount);
                ArBillRelationExtensionDTO dto = newRelation(bills.get(i), inv.getInvoiceId(), inv.getInvoiceCode(), inv.getInvoiceNo());
                dto.setTotalAmount(share);
                dto.setAmount(amount);
                dto.setTax(share.subtract(amount));
                relations.add(dto);
            }
            // A repeated key, meaning the same code and number, appends to the existing list.
            relationMap.computeIfAbsent(invoiceKey(inv.getInvoiceCode(), inv.getInvoiceNo()), k -> new ArrayList<>()).addAll(relations);
        }
        FillInInvoiceResponseDTO response = new FillInInvoiceResponseDTO();
        response.setRelationMap(relationMap);
        return response;
    }

    /** 按明细回填的一条回填记录：发票整张对应其单据明细 */
    public static ArBillRelationExtensionDTO getArBillRelationExtensionDTO(DynamicObject relateInv, DynamicObject bill) {
        long invoiceId = relateInv.getLong("invoiceid");
        ArBillRelationExtensionDTO dto = newRelation(bill, invoiceId == 0L ? null : invoiceId,
                relateInv.getString("invoicecode"), relateInv.getString("invoiceno"));
        // The bill id is taken from the record's originalbillid, replacing any id copied from
        // bill, which may also be null here.
        dto.setBillId(relateInv.getLong("originalbillid"));
        dto.setBillDetailId(relateInv.getLong("billdetailid"));
        dto.setAmount(relateInv.getBigDecimal("invoiceamount"));
        dto.setTax(relateInv.getBigDecimal("totaltax"));
        dto.setTotalAmount(relateInv.getBigDecimal("totalamount"));
        return dto;
    }

    /** 按明细回填的结果：界面上每个填了发票号码的行，对应其单据（按单据编号）的明细 */
    public static FillInInvoiceResponseDTO getDetailFillInInvoiceResponse(DynamicObjectCollection entryEntity, DynamicObject[] bills) {
        Map<String, List<ArBillRelationExtensionDTO>> relationMap = new LinkedHashMap<>();
        for (DynamicObject row : entryEntity) {
            if (StringUtils.isBlank(row.getString("invoiceno"))) {
                continue;
            }
            // Rows are matched to bills by billno, and rows whose bill is not among those given
            // are skipped; relations built here carry no invoice id.
            DynamicObject bill = Arrays.stream(bills).filter(b -> b.getString("billno").equals(row.getString("billno"))).findFirst().orElse(null);
            if (bill == null) {
                continue;
            }
            ArBillRelationExtensionDTO dto = newRelation(bill, null, row.getString("invoicecode"), row.getString("invoiceno"));
            dto.setBillDetailId(row.getLong("billdetailid"));
            dto.setAmount(row.getBigDecimal("invoiceamount"));
            dto.setTax(row.getBigDecimal("totaltax"));
            dto.setTotalAmount(row.getBigDecimal("totalamount"));
            relationMap.computeIfAbsent(invoiceKey(dto.getInvoiceCode(), dto.getInvoiceNo()), k -> new ArrayList<>()).add(dto);
        }
        FillInInvoiceResponseDTO response = new FillInInvoiceResponseDTO();
        response.setRelationMap(relationMap);
        return response;
    }

    private static ArBillRelationExtensionDTO newRelation(DynamicObject bill, Long invoiceId, String invoiceCode, String invoiceNo) {
        ArBillRelationExtensionDTO dto = new ArBillRelationExtensionDTO();
        // A null bill leaves the bill id and number unset.
        if (bill != null) {
            dto.setBillId(bill.getLong("id"));
            dto.setBillNo(bill.getString("billno"));
        }
        dto.setInvoiceId(invoiceId);
        dto.setInvoiceCode(invoiceCode);
        dto.setInvoiceNo(invoiceNo);
        return dto;
    }
}
