/*
 * Converts invoices from tax devices (JSON with short keys) and from the all-electronic pool
 * (DTOs) into new sim_vatinvoice or sim_vatinvoice_vehicles records, and refreshes code, number,
 * date and status on existing ones. Two code maps, filled once in the static block, translate
 * invoice types forward through transType and transAllEleType and backward through back. Every
 * converter calls setAmounts, which also picks blue or red issue type from the total. Callers pass
 * the new and updated records to afterCommonBatchSync for saving.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.sim.common.dto.allele.AllEleFullInvoiceItemDTO;
import kd.imc.sim.common.dto.allele.AllEleFullInvoiceResponseDTO;
import kd.imc.sim.common.dto.allele.AllVehicleBillResponseDTO;
import kd.imc.sim.common.dto.allele.UsedCarFullInvoiceResponseDTO;
import kd.imc.sim.common.dto.syncinvoice.SyncQueryInvoiceDTO;

import org.apache.commons.lang3.StringUtils;

/**
 * 同步发票：把税控设备（字段为设备的拼音简称）和数电全票池返回的发票转成销项发票（sim_vatinvoice），
 * 已有发票按返回更新状态，同步结束后保存新增和更新的发票
 */
public class InvoiceSyncControl {

    /** 发票种类：系统编码 -> 税控设备的开票种类 */
    private static final Map<String, String> DEVICE_TYPES = new HashMap<>();
    /** 发票种类：系统编码 -> 数电全票池的发票种类 */
    private static final Map<String, String> ALL_ELE_TYPES = new HashMap<>();
    /**
     * Group 1 takes an optional digit run after 发票代码 and group 2 the digits after 号码, each label
     * optionally followed by a half- or full-width colon. For 发票代码:044001 号码:12345678, group 1 is
     * 044001 and group 2 is 12345678; without a code, group 1 is empty.
     */
    private static final Pattern ORIGIN_REMARK = Pattern.compile("发票代码[:：]?(\\d*)\\s*号码[:：]?(\\d+)");

    static {
        // The array is laid out as flat key-value pairs, so its length must stay even or the read
        // of i + 1 throws ArrayIndexOutOfBoundsException.
        String[] device = {"004", "0", "007", "2", "025", "41", "026", "51", "028", "52", "005", "12", "006", "42"};
        for (int i = 0; i < device.length; i += 2) {
            DEVICE_TYPES.put(device[i], device[i + 1]);
        }
        // The layout is the same, and each pool code appears once, so back finds a single system
        // code for it.
        String[] allEle = {"08xdp", "81", "10xdp", "82", "004", "01", "007", "04", "026", "10", "028", "08", "06xdp", "12", "83xdp", "13"};
        for (int i = 0; i < allEle.length; i += 2) {
            ALL_ELE_TYPES.put(allEle[i], allEle[i + 1]);
        }
    }

    /** 税控设备的开票种类；未知种类原样返回 */
    public static String transType(String invoiceType) {
        // For example, "004" gives "0", while "999" or null comes back unchanged.
        return DEVICE_TYPES.getOrDefault(invoiceType, invoiceType);
    }

    /** 数电全票池的发票种类；未知种类原样返回 */
    public static String transAllEleType(String invoiceType) {
        return ALL_ELE_TYPES.getOrDefault(invoiceType, invoiceType);
    }

    /**
     * 税局发票状态转为本系统的发票状态：01正常→0，02作废→2，03全额红冲→6，04部分红冲→5；其余原样
     */
    public static String transInvoiceStatus(String taxStatus) {
        // Null stays null; "03" gives "6", while "05" or an already local "0" passes through as
        // is.
        if (taxStatus == null) {
            return null;
        }
        switch (taxStatus) {
            case "01":
                return "0";
            case "02":
                return "2";
            case "03":
                return "6";
            case "04":
                return "5";
            default:
                return taxStatus;
        }
    }

    /**
     * Scans the values linearly and returns the first key matching the code. back(DEVICE_TYPES,
     * "41") returns "025"; a null or unmatched code comes back as given.
     */
    private static String back(Map<String, String> map, String code) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue().equals(code)) {
                return entry.getKey();
            }
        }
        return code;
    }

    /** 税控设备返回的发票转成新的销项发票 */
    public static DynamicObject transObj(JSONObject fpObj) {
        // Reuses invoiceExist so that new records get code, number, issue time and void status
        // exactly as existing ones do.
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        invoice.set("invoicecode", fpObj.getString("fpdm"));
        invoice.set("invoiceno", fpObj.getString("fphm"));
        invoice.set("invoicetype", back(DEVICE_TYPES, fpObj.getString("kpzl")));
        invoice.set("buyername", fpObj.getString("gfmc"));
        invoice.set("buyertaxno", fpObj.getString("gfsh"));
        invoice.set("salername", fpObj.getString("xfmc"));
        invoice.set("salertaxno", fpObj.getString("xfsh"));
        invoice.set("remark", fpObj.getString("bz"));
        setAmounts(invoice, fpObj.getBigDecimal("hjje"), fpObj.getBigDecimal("hjse"), fpObj.getBigDecimal("jshj"));
        invoiceExist(fpObj, invoice);
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        JSONArray mx = fpObj.getJSONArray("mx");
        // An absent mx means no lines; seq numbers the lines from 1 in response order.
        for (int i = 0; mx != null && i < mx.size(); i++) {
            JSONObject line = mx.getJSONObject(i);
            DynamicObject item = items.addNew();
            item.set("seq", i + 1);
            item.set("goodsname", line.getString("spmc"));
            item.set("specification", line.getString("ggxh"));
            item.set("unit", line.getString("dw"));
            item.set("num", line.getBigDecimal("sl"));
            item.set("unitprice", line.getBigDecimal("dj"));
            item.set("amount", line.getBigDecimal("je"));
            item.set("taxrate", line.getBigDecimal("slv"));
            item.set("tax", line.getBigDecimal("se"));
            // The line total adds the absolute amount and tax, then takes the sign of je. je -100
            // with se -13 gives -113, and je 100 with se 13 gives 113.
            item.set("taxamount", BigDecimalUtil.abs(line.getBigDecimal("je")).add(BigDecimalUtil.abs(line.getBigDecimal("se")))
                    .multiply(BigDecimal.valueOf(line.getBigDecimal("je") != null && line.getBigDecimal("je").signum() < 0 ? -1 : 1)));
        }
        return invoice;
    }

    /** 已有发票按税控设备返回更新发票代码、号码、开票日期和作废状态 */
    public static void invoiceExist(JSONObject fpObj, DynamicObject invoice) {
        invoice.set("invoicecode", fpObj.getString("fpdm"));
        invoice.set("invoiceno", fpObj.getString("fphm"));
        invoice.set("issuetime", DateUtils.handleDate(fpObj.getString("kprq")));
        // zfbz "1" marks the invoice voided with status "2"; any other value, absent included,
        // sets normal "0".
        invoice.set("invoicestatus", "1".equals(fpObj.getString("zfbz")) ? "2" : "0");
    }

    public static DynamicObject transBwObj(String invoiceType, JSONObject resultObj) {
        // Runs the device conversion, then replaces the reverse-mapped kpzl type with the caller's
        // type.
        DynamicObject invoice = transObj(resultObj);
        invoice.set("invoicetype", invoiceType);
        return invoice;
    }

    public static void invoiceExistBw(JSONObject resultObj, DynamicObject invoice) {
        invoiceExist(resultObj, invoice);
    }

    /** 数电全票池返回的发票转成新的销项发票 */
    public static DynamicObject transRpaObj(Long orgId, AllEleFullInvoiceResponseDTO dto) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        invoice.set("orgid", orgId);
        // Code and number are trimmed, and a null becomes "", while the electronic number is
        // stored as given.
        invoice.set("invoicecode", StringUtils.trimToEmpty(dto.getInvoiceCode()));
        invoice.set("invoiceno", StringUtils.trimToEmpty(dto.getInvoiceNo()));
        invoice.set("alletaxinvoiceno", dto.getEtaxInvoiceNo());
        invoice.set("invoicetype", back(ALL_ELE_TYPES, dto.getInvoiceType()));
        invoice.set("invoicestatus", transInvoiceStatus(dto.getInvoiceStatus()));
        invoice.set("issuetime", DateUtils.handleDate(dto.getInvoiceDate()));
        invoice.set("buyername", dto.getBuyerName());
        invoice.set("buyertaxno", dto.getBuyerTaxNo());
        invoice.set("salername", dto.getSalerName());
        invoice.set("salertaxno", dto.getSalerTaxNo());
        invoice.set("remark", dto.getRemark());
        setAmounts(invoice, decimal(dto.getInvoiceAmount()), decimal(dto.getTotalTaxAmount()), decimal(dto.getTotalAmount()));
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        List<AllEleFullInvoiceItemDTO> lines = dto.getItems();
        for (int i = 0; lines != null && i < lines.size(); i++) {
            AllEleFullInvoiceItemDTO line = lines.get(i);
            DynamicObject item = items.addNew();
            item.set("seq", i + 1);
            item.set("goodsname", line.getGoodsName());
            item.set("goodscode", line.getGoodsCode());
            item.set("specification", line.getSpecModel());
            item.set("unit", line.getUnit());
            item.set("num", decimal(line.getNum()));
            item.set("unitprice", decimal(line.getUnitPrice()));
            item.set("amount", decimal(line.getDetailAmount()));
            item.set("taxrate", decimal(line.getTaxRate()));
            item.set("tax", decimal(line.getTaxAmount()));
            // The line total is just amount plus tax, each keeping its own sign: -100 and -13 give
            // -113.
            item.set("taxamount", decimal(line.getDetailAmount()).add(decimal(line.getTaxAmount())));
        }
        return invoice;
    }

    /** 历史导入时补特定业务类型；返回传入的发票 */
    public static DynamicObject fillSpecialFields(DynamicObject invoice, AllEleFullInvoiceResponseDTO dto, boolean exist) {
        // A non-blank special type from the response always wins; without one, only new records
        // get "00", and existing ones keep their value.
        if (StringUtils.isNotBlank(dto.getSpecialType())) {
            invoice.set("specialtype", dto.getSpecialType());
        } else if (!exist) {
            invoice.set("specialtype", "00");
        }
        return invoice;
    }

    /** 机动车、二手车发票转成新的机动车发票（sim_vatinvoice_vehicles） */
    public static DynamicObject transRpaVehicleObj(Long orgId, AllVehicleBillResponseDTO dto, SyncQueryInvoiceDTO body) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_vehicles");
        invoice.set("invoicecode", StringUtils.trimToEmpty(dto.getInvoiceCode()));
        invoice.set("invoiceno", StringUtils.trimToEmpty(dto.getInvoiceNo()));
        invoice.set("alletaxinvoiceno", dto.getEtaxInvoiceNo());
        invoice.set("issuetime", DateUtils.handleDate(dto.getInvoiceDate()));
        invoice.set("buyername", dto.getBuyerName());
        invoice.set("buyertaxno", dto.getBuyerTaxNo());
        invoice.set("salername", dto.getSalerName());
        invoice.set("salertaxno", dto.getSalerTaxNo());
        invoice.set("taxrate", dto.getTaxRate());
        // Used-car responses, a subtype of the vehicle DTO, also carry the issuer tax number.
        if (dto instanceof UsedCarFullInvoiceResponseDTO) {
            invoice.set("issuetaxno", ((UsedCarFullInvoiceResponseDTO) dto).getIssueTaxNo());
        }
        setAmounts(invoice, decimal(dto.getInvoiceAmount()), decimal(dto.getTotalTaxAmount()), decimal(dto.getTotalAmount()));
        return invoice;
    }

    /** 红字发票从备注（对应正数发票代码:xx号码:yy）取蓝票代码和号码 */
    public static void updateOriginInvoiceCodeByRemark(DynamicObject invoice) {
        // Only red invoices that still lack an original number are parsed, so a number already set
        // is never overwritten.
        if (!IssueType.RED_INVOICE.getTypeCode().equals(invoice.getString("issuetype"))
                || StringUtils.isNotBlank(invoice.getString("originalinvoiceno"))) {
            return;
        }
        // find looks anywhere in the remark and the first match wins; with no match both original
        // fields stay as they were.
        Matcher matcher = ORIGIN_REMARK.matcher(invoice.getString("remark"));
        if (matcher.find()) {
            invoice.set("originalinvoicecode", matcher.group(1));
            invoice.set("originalinvoiceno", matcher.group(2));
        }
    }

    /** 保存同步新增和更新的发票 */
    public static void afterCommonBatchSync(List<DynamicObject> newInvoiceList, List<DynamicObject> updateList) {
        // Each list is saved in its own call and skipped when empty; new records are saved before
        // updates.
        if (!newInvoiceList.isEmpty()) {
            ImcSaveServiceHelper.save(newInvoiceList);
        }
        if (!updateList.isEmpty()) {
            ImcSaveServiceHelper.save(updateList);
        }
    }

    /**
     * Stores the three totals and derives the issue type from total. A total that is null or
     * accepted by BigDecimalUtil.greaterZero gives blue; any other total, such as -113, gives red.
     */
    private static void setAmounts(DynamicObject invoice, BigDecimal amount, BigDecimal tax, BigDecimal total) {
        invoice.set("invoiceamount", amount);
        invoice.set("totaltax", tax);
        invoice.set("totalamount", total);
        invoice.set("issuetype", BigDecimalUtil.greaterZero(total) || total == null
                ? IssueType.BLUE_INVOICE.getTypeCode() : IssueType.RED_INVOICE.getTypeCode());
    }

    private static BigDecimal decimal(String text) {
        // Blank text counts as zero; non-numeric text throws NumberFormatException from the
        // BigDecimal constructor.
        return StringUtils.isBlank(text) ? BigDecimal.ZERO : new BigDecimal(text.trim());
    }
}
