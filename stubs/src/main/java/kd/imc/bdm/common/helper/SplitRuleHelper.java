/*
 * Replacement for the other module (kd.imc.bdm): the split rules of an organization
 * (bdm_bill_split_rule: org, isdefault "1" for the one a new bill takes; limitamount the amount
 * without tax of one invoice, linecount the lines of one invoice, splitbyquantity "1" to cut a line
 * in whole units), and the split of a bill's items into invoices by such a rule.
 */
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SplitRuleHelper {

    /** Puts the organization's default split rule in the field when it is empty (or always, unless onlyEmpty). */
    public static void bindSplitRuleByOrg(AbstractFormPlugin plugin, String field, long orgId, boolean onlyEmpty) {
        if (onlyEmpty && StringUtils.isNotBlank(plugin.getModel().getValue(field))) {
            return;
        }
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bdm_bill_split_rule", "id,name",
                new QFilter("org", "=", orgId).and("isdefault", "=", "1").toArray());
        if (rule != null) {
            plugin.getModel().setValue(field, rule);
        }
    }

    private static final String[] HEAD = {"orgid", "invoicetype", "iselepaper", "specialtype", "hsbz", "billproperties", "buyername",
            "buyertaxno", "buyeraddr", "buyerbank", "buyerphone", "buyeremail", "salername", "salertaxno", "saleraddr", "salerbank",
            "jqbh", "drawer", "payee", "reviewer", "invoiceremark", "infocode", "blueinvoicecode", "blueinvoiceno"};
    private static final String[] LINE = {"rowtype", "goodsname", "goodscode", "specification", "unit", "num", "unitprice",
            "taxunitprice", "amount", "taxrate", "tax", "taxamount", "zerotaxmark"};

    /** The rule of the id, or null. */
    public static DynamicObject getSplitRule(Object ruleId) {
        Object id = ruleId instanceof DynamicObject ? ((DynamicObject) ruleId).getPkValue() : ruleId;
        return id == null || "".equals(id) ? null : BusinessDataServiceHelper.loadSingle("bdm_bill_split_rule",
                "id,name,limitamount,linecount,splitbyquantity", new QFilter("id", "=", DynamicObject.toBigDecimal(id).longValue()).toArray());
    }

    /**
     * The amount without tax that one invoice of the bill may hold: the smallest set one of the rule's
     * limit, the given accounting-dimension limit and the device's limit for the invoice type (a
     * tax-control bill with a device that has no limit is refused); zero for no limit.
     */
    public static BigDecimal getLimitAmount(DynamicObject bill, DynamicObject rule, BigDecimal hsLimit) {
        BigDecimal limit = min(rule == null ? null : rule.getBigDecimal("limitamount"), hsLimit);
        String type = bill.getString("invoicetype");
        if (!InvoiceUtils.isAllEInvoice(type) && !AllEleAuthHelper.isElePaper(bill.getString("iselepaper"))
                && StringUtils.isNotBlank(bill.getString("jqbh"))) {
            BigDecimal device = EquipmentHelper.getDevLimitAmountByInvoiceType(type, bill.getString("jqbh"));
            if (device.signum() == 0) {
                throw new KDBizException(ResManager.loadKDString("开票设备未同步限额，请先配置设备限额", "SplitRuleHelper_0", "imc-bdm-common"));
            }
            limit = min(limit, device);
        }
        return limit == null ? BigDecimal.ZERO : limit;
    }

    private static BigDecimal min(BigDecimal a, BigDecimal b) {
        if (a == null || a.signum() <= 0) {
            return b == null || b.signum() <= 0 ? null : b;
        }
        return b == null || b.signum() <= 0 || a.compareTo(b) <= 0 ? a : b;
    }

    /**
     * Splits the bill's items (sim_original_bill_item; a discounted line, rowtype 2, stays with its
     * discount line, rowtype 1) into invoices in order: a line that does not fit the invoice's
     * remaining amount or line count opens the next invoice; a line larger than a whole invoice is cut,
     * in whole units when the rule splits by quantity (refused when one unit is over the limit), else
     * by amount. With the code imc_split_by_amount the invoices take the given amounts with tax, the
     * last one the rest; with imc_split_by_quantity each invoice holds the first amount's units.
     */
    public static SplitResponseDTO split(SplitRequestDTO request) {
        return new Cutter(request).run();
    }

    private static final class Cutter {
        private final SplitRequestDTO request;
        private final DynamicObject bill;
        private final boolean custom;
        private final boolean quantity;
        private final String measure;
        private final int maxLines;
        private final boolean byQuantity;
        private final SplitResponseDTO response = new SplitResponseDTO();
        private final Map<String, Integer> pieces = new HashMap<>();
        private DynamicObject invoice;

        Cutter(SplitRequestDTO request) {
            this.request = request;
            this.bill = request.getBill();
            DynamicObject rule = request.getRule();
            boolean amounts = request.getAmounts() != null && !request.getAmounts().isEmpty();
            this.custom = "imc_split_by_amount".equals(request.getRuleCode()) && amounts;
            this.quantity = "imc_split_by_quantity".equals(request.getRuleCode()) && amounts;
            this.measure = quantity ? "num" : custom ? "taxamount" : "amount";
            this.maxLines = custom || quantity || rule == null ? 0 : rule.getInt("linecount");
            this.byQuantity = quantity || !custom && rule != null && "1".equals(rule.getString("splitbyquantity"));
        }

        SplitResponseDTO run() {
            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
            newInvoice();
            for (int i = 0; i < items.size(); i++) {
                List<DynamicObject> rest = new ArrayList<>();
                rest.add(line(items.get(i), i));
                if ("2".equals(items.get(i).getString("rowtype")) && i + 1 < items.size()) {
                    rest.add(line(items.get(++i), i));
                }
                place(rest);
            }
            close();
            return response;
        }

        private void place(List<DynamicObject> rest) {
            while (true) {
                int lines = invoice.getDynamicObjectCollection("items").size();
                BigDecimal limit = limit();
                BigDecimal room = limit == null ? null : limit.subtract(sum(invoice.getDynamicObjectCollection("items")));
                BigDecimal size = sum(rest);
                if (maxLines > 0 && lines > 0 && lines + rest.size() > maxLines) {
                    close();
                } else if (room == null || size.compareTo(room) <= 0) {
                    rest.forEach(this::add);
                    return;
                } else if (lines > 0 && (!custom && size.compareTo(limit) <= 0 || room.signum() <= 0)) {
                    close();
                } else if (rest.size() > 1) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s第%2$s行带折扣的明细超过单张发票限额%3$s，不能拆分",
                            "SplitRuleHelper_1", "imc-bdm-common"), bill.getString("billno"), rest.get(0).get("seq"), limit.toPlainString()));
                } else {
                    add(cut(rest.get(0), room));
                    close();
                }
            }
        }

        /** The limit of the current invoice, null for none. */
        private BigDecimal limit() {
            if (custom) {
                int k = response.getInvoices().size();
                return k < request.getAmounts().size() - 1 ? request.getAmounts().get(k) : null;
            }
            if (quantity) {
                return request.getAmounts().get(0);
            }
            return request.getLimitAmount() == null || request.getLimitAmount().signum() <= 0 ? null : request.getLimitAmount();
        }

        private DynamicObject line(DynamicObject item, int index) {
            DynamicObject line = new DynamicObject(item.getDynamicObjectType());
            for (String field : LINE) {
                line.set(field, item.get(field));
            }
            line.set("srcid", item.get("id") == null || "0".equals(item.getString("id")) ? bill.getString("id") + "_" + (index + 1) : item.getString("id"));
            line.set("billid", item.get("billid") == null ? bill.get("id") : item.get("billid"));
            line.set("billno", StringUtils.isBlank(item.getString("billno")) ? bill.getString("billno") : item.getString("billno"));
            line.set("seq", item.get("seq") == null ? index + 1 : item.get("seq"));
            return line;
        }

        /** Takes from the line the part that fills the room, leaving the rest in it. */
        private DynamicObject cut(DynamicObject line, BigDecimal room) {
            BigDecimal rate = line.getBigDecimal("taxrate");
            BigDecimal num = line.getBigDecimal("num");
            BigDecimal amount;
            BigDecimal pieceNum = null;
            if (byQuantity) {
                BigDecimal price = quantity ? BigDecimal.ONE : line.getBigDecimal("taxamount".equals(measure) ? "taxunitprice" : "unitprice");
                BigDecimal units = price.signum() > 0 ? room.divide(price, 0, RoundingMode.DOWN) : BigDecimal.ZERO;
                if (units.signum() == 0 || num.signum() <= 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s第%2$s行单价%3$s大于单张发票限额%4$s，无法按数量拆分",
                            "SplitRuleHelper_2", "imc-bdm-common"), line.getString("billno"), line.get("seq"), price.toPlainString(), room.toPlainString()));
                }
                pieceNum = units;
                amount = units.multiply(line.getBigDecimal("unitprice")).setScale(2, RoundingMode.HALF_UP);
            } else {
                amount = "amount".equals(measure) ? room : room.divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP);
                if (line.getBigDecimal("unitprice").signum() > 0) {
                    pieceNum = amount.divide(line.getBigDecimal("unitprice"), 6, RoundingMode.HALF_UP);
                }
            }
            BigDecimal tax = "amount".equals(measure) ? amount.multiply(rate).setScale(2, RoundingMode.HALF_UP) : room.subtract(amount);
            DynamicObject piece = new DynamicObject(line.getDynamicObjectType());
            line.values().forEach(piece::set);
            piece.set("amount", amount);
            piece.set("tax", tax);
            piece.set("taxamount", amount.add(tax));
            piece.set("num", pieceNum);
            line.set("amount", line.getBigDecimal("amount").subtract(amount));
            line.set("tax", line.getBigDecimal("tax").subtract(tax));
            line.set("taxamount", line.getBigDecimal("amount").add(line.getBigDecimal("tax")));
            line.set("num", pieceNum == null || line.get("num") == null ? line.get("num") : num.subtract(pieceNum));
            pieces.putIfAbsent(line.getString("srcid"), 0);
            return piece;
        }

        private void add(DynamicObject line) {
            String srcId = line.getString("srcid");
            String id = pieces.containsKey(srcId) ? srcId + "-" + pieces.merge(srcId, 1, Integer::sum) : srcId;
            DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
            DynamicObject item = items.addNew();
            for (String field : LINE) {
                item.set(field, line.get(field));
            }
            item.set("id", id);
            item.set("seq", items.size());
            item.set("discountamount", BigDecimal.ZERO);
            item.set("billNo", line.getString("billno"));
            BillRelationDTO relation = new BillRelationDTO(DynamicObject.toBigDecimal(line.get("billid")).longValue(), invoice.getLong("id"));
            relation.setSbillno(line.getString("billno"));
            relation.setSdetailid(srcId);
            relation.setTdetailid(id);
            relation.setAmount(line.getBigDecimal("amount"));
            relation.setTax(line.getBigDecimal("tax"));
            relation.setNum(line.get("num") == null ? null : line.getBigDecimal("num"));
            relation.setPrice(line.get("unitprice") == null ? null : line.getBigDecimal("unitprice"));
            response.getRelations().add(relation);
        }

        private void newInvoice() {
            invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            invoice.set("id", DBServiceHelper.genGlobalLongId());
            for (String field : HEAD) {
                invoice.set(field, bill.get(field));
            }
            invoice.getDynamicObjectCollection("items");
        }

        private void close() {
            DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
            if (items.isEmpty()) {
                return;
            }
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal tax = BigDecimal.ZERO;
            for (DynamicObject item : items) {
                amount = amount.add(item.getBigDecimal("amount"));
                tax = tax.add(item.getBigDecimal("tax"));
            }
            invoice.set("invoiceamount", amount);
            invoice.set("totaltax", tax);
            invoice.set("totalamount", amount.add(tax));
            String billNo = bill.getString("billno");
            Map<String, String> billNoMap = request.getBillNoMap();
            String base = billNoMap != null && billNoMap.get(billNo) != null ? billNoMap.get(billNo) : billNo;
            invoice.set("billno", base + "-" + (response.getInvoices().size() + 1));
            response.getInvoices().add(invoice);
            newInvoice();
        }

        private BigDecimal sum(List<DynamicObject> lines) {
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject line : lines) {
                total = total.add(line.getBigDecimal(measure));
            }
            return total;
        }
    }
}
