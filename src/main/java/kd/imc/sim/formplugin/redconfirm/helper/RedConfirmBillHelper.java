/*
 * Gathers red confirmation bill operations: storing downloaded results, Lqpt channel queries and
 * the mapping of their responses, filling a new confirmation from a blue invoice, building an
 * apply request, checking whether a failed one may be deleted, assigning a handler, submitting,
 * and drafting the red invoice. Downloaded data flows from the channel queries through
 * parseDownloadResponse into download, which creates or updates sim_red_confirm_bill records. The
 * class has no fields, and only download and assignRedConfirm are instance methods.
 */
package kd.imc.sim.formplugin.redconfirm.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillApplyRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDetailRequest;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.formplugin.issuing.helper.ViewBuildInvoiceHelper;

/**
 * 红字确认单：下载结果入库，乐企直连渠道的下载
 */
public class RedConfirmBillHelper {

    /**
     * 保存下载的红字确认单。按确认单编号已有的更新确认状态，有红字发票号码时回写发票号码并置为已开具；
     * 没有的新增为已上传、已审核、未开具（2）的确认单，只更新表头（updateHead）时不新增
     */
    public void download(AllEleRedConfirmDownLoadRequestDTO request, List<AllEleRedConfirmDownLoadResponseDTO> responseList) {
        // Bills are collected and saved in one call at the end; with an empty response list an
        // empty array is passed to save.
        List<DynamicObject> bills = new ArrayList<>();
        for (AllEleRedConfirmDownLoadResponseDTO response : responseList) {
            // Looks up by confirmation number, selecting only the fields changed below; because
            // saving waits until the loop ends, two responses with the same unstored number each
            // create a bill.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "id,confirmstatus,invoiceno,issuestatus",
                    new QFilter("number", "=", response.getRedConfirmBillNo()).toArray());
            if (bill == null) {
                // When only header updates are requested, numbers not already stored are skipped
                // instead of created.
                if (request.getUpdateHead()) {
                    continue;
                }
                bill = newRedConfirmBill(request, response);
            }
            bill.set("confirmstatus", response.getConfirmStatus());
            // A red invoice number sets issuestatus 0, overriding the 2 given to new bills, e.g. a
            // new bill whose response carries a red invoice number is stored with issuestatus 0.
            if (StringUtils.isNotEmpty(response.getRedInvoiceNo())) {
                bill.set("invoiceno", response.getRedInvoiceNo());
                bill.set("issuestatus", "0");
            }
            bills.add(bill);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
    }

    /**
     * Builds an unsaved confirmation: organization and applicant come from the request, while
     * parties, original invoice, amounts and lines come from the response.
     */
    private static DynamicObject newRedConfirmBill(AllEleRedConfirmDownLoadRequestDTO request, AllEleRedConfirmDownLoadResponseDTO response) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        bill.set("org", request.getOrgId());
        bill.set("number", response.getRedConfirmBillNo());
        bill.set("govuuid", response.getGovRedConfirmBillUuid());
        bill.set("applicant", request.getIdentity());
        bill.set("enteridentity", response.getEnterIdentity());
        bill.set("salertaxno", response.getSalerTaxNo());
        bill.set("salername", response.getSalerName());
        bill.set("buyertaxno", response.getBuyerTaxNo());
        bill.set("buyername", response.getBuyerName());
        bill.set("originalinvoicecode", response.getOriginalInvoiceCode());
        bill.set("originalinvoiceno", response.getOriginalInvoiceNo());
        bill.set("invoiceamount", response.getTotalAmount());
        bill.set("totaltax", response.getTotalTax());
        // Total is amount plus tax, e.g. 1000 and 130 give 1130.
        bill.set("totalamount", response.getTotalAmount().add(response.getTotalTax()));
        // 票种同其他确认单：原蓝票为普票时数电普票，否则数电专票；流水号新生成
        DynamicObject blue = StringUtils.isEmpty(response.getOriginalInvoiceNo()) ? null : BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "invoicetype",
                kd.imc.bdm.common.util.InvoiceQueryUtil.getInvoiceByCodeAndNo(response.getOriginalInvoiceCode(), response.getOriginalInvoiceNo()).toArray());
        // When no original number is given or no matching invoice is found, null is passed to
        // isCommonInvoice.
        bill.set("invoicetype", kd.imc.bdm.common.util.InvoiceUtils.isCommonInvoice(blue == null ? null : blue.getString("invoicetype"))
                ? kd.imc.bdm.common.constant.InvoiceType.ALL_E_NORMAL.getTypeCode() : kd.imc.bdm.common.constant.InvoiceType.ALL_E_SPECIAL.getTypeCode());
        // A freshly generated serial number, not one taken from the response.
        bill.set("orderno", kd.imc.bdm.common.util.UUID.next());
        bill.set("uploaddate", DateUtils.stringToDate(response.getApplyDate()));
        // 3 下载
        bill.set("source", "3");
        bill.set("uploadstatus", "1");
        bill.set("status", "C");
        bill.set("issuestatus", "2");
        DynamicObjectCollection items = bill.getDynamicObjectCollection("items");
        // A response without items gives a bill with no lines; each line's tax-included amount is
        // amount plus tax.
        if (response.getItems() != null) {
            for (AllEleRedConfirmDownLoadResponseDTO.Item line : response.getItems()) {
                DynamicObject item = items.addNew();
                item.set("goodsname", line.getGoodsName());
                item.set("num", line.getNum());
                item.set("unitprice", line.getUnitPrice());
                item.set("amount", line.getAmount());
                item.set("taxrate", line.getTaxRate());
                item.set("tax", line.getTax());
                item.set("taxamount", line.getAmount().add(line.getTax()));
            }
        }
        return bill;
    }

    /**
     * 乐企渠道按条件分页查询红字确认单表头
     */
    public static AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> downloadRedConfirmHeadFromLqWithErrorCode(
            AllEleRedConfirmDownLoadRequestDTO request, SaleInfo saleInfo) {
        // The DTO is turned into a JSON object by fastjson and the seller tax number is added as
        // nsrsbh; errcode, description and total count are copied whatever the result.
        JSONObject lqRequest = (JSONObject) JSON.toJSON(request);
        lqRequest.put("nsrsbh", saleInfo.getSaleTaxNo());
        LqptResponse answer = new LqptService().send(lqRequest);
        AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> response = new AllEleResponseListDTO<>();
        response.setErrcode(answer.getCode());
        response.setDescription(answer.getDescription());
        response.setTotalElement(answer.getTotalElement());
        JSONArray data = (JSONArray) answer.getData();
        // Data is read as an array of confirmation objects, each converted through
        // parseDownloadResponse; with no data the list stays unset.
        if (data != null) {
            List<AllEleRedConfirmDownLoadResponseDTO> heads = new ArrayList<>();
            data.forEach(o -> heads.add(parseDownloadResponse(((JSONObject) o).toJavaObject(RedConfirmDetailResponse.class))));
            response.setData(heads);
        }
        return response;
    }

    /**
     * 乐企渠道查询一张红字确认单的明细，失败时不带数据
     */
    public static AllEleResponseListDTO<RedConfirmDetailResponse> queryRedConfirmDetailByLqWithErrorCode(RedConfirmDetailRequest request) {
        JSONObject lqRequest = (JSONObject) JSON.toJSON(request);
        // The request path of the detail query is added to the serialized request.
        lqRequest.put("request_path", AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_DETAIL_QUERY.getRequestPath());
        LqptResponse answer = new LqptService().send(lqRequest);
        AllEleResponseListDTO<RedConfirmDetailResponse> response = new AllEleResponseListDTO<>();
        response.setErrcode(answer.getCode());
        response.setDescription(answer.getDescription());
        // getSuccess is checked after errcode is set, so data is attached only for a successful
        // code, as a one-element list that cannot be modified.
        if (response.getSuccess()) {
            response.setData(Collections.singletonList(((JSONObject) answer.getData()).toJavaObject(RedConfirmDetailResponse.class)));
        }
        return response;
    }

    /**
     * 乐企的红字确认单转为下载结果
     */
    public static AllEleRedConfirmDownLoadResponseDTO parseDownloadResponse(RedConfirmDetailResponse detail) {
        AllEleRedConfirmDownLoadResponseDTO dto = new AllEleRedConfirmDownLoadResponseDTO();
        // Copies each channel field into the download DTO field of the same meaning, using the
        // channel's names as they stand.
        dto.setRedConfirmBillNo(detail.hzqrdbh);
        dto.setGovRedConfirmBillUuid(detail.uuid);
        dto.setEnterIdentity(detail.lrfsf);
        dto.setSalerTaxNo(detail.xsfnsrsbh);
        dto.setSalerName(detail.xsfmc);
        dto.setBuyerTaxNo(detail.gmfnsrsbh);
        dto.setBuyerName(detail.gmfmc);
        dto.setOriginalInvoiceCode(detail.lzfpdm);
        dto.setOriginalInvoiceNo(detail.lzfphm);
        dto.setTotalAmount(detail.hzcxje);
        dto.setTotalTax(detail.hzcxse);
        dto.setConfirmStatus(detail.hzqrxxztDm);
        dto.setApplyDate(detail.lrrq);
        dto.setRedInvoiceNo(detail.hzfphm);
        // Without mxList the items stay unset; tax-included line amounts are not mapped here and
        // are computed in newRedConfirmBill.
        if (detail.mxList != null) {
            List<AllEleRedConfirmDownLoadResponseDTO.Item> items = new ArrayList<>();
            for (RedConfirmDetailResponse.Mx mx : detail.mxList) {
                AllEleRedConfirmDownLoadResponseDTO.Item item = new AllEleRedConfirmDownLoadResponseDTO.Item();
                item.setGoodsName(mx.xmmc);
                item.setNum(mx.sl);
                item.setUnitPrice(mx.dj);
                item.setAmount(mx.je);
                item.setTaxRate(mx.slv);
                item.setTax(mx.se);
                items.add(item);
            }
            dto.setItems(items);
        }
        return dto;
    }

    /**
     * 记录失败原因（按 GBK 截到 500 字节）
     */
    public static void setFailReason(DynamicObject redConfirm, String reason) {
        // GBK stores a Chinese character in two bytes, so the cut keeps at most 500 bytes in that
        // encoding, e.g. at most 250 Chinese characters.
        redConfirm.set("failreason", GBKUtils.cutGBKString(reason, 500));
    }

    /**
     * 由原蓝票填写新的红字确认单（不触发字段联动）：原蓝票的代码、号码、票种、开票时间，购销方与交付信息，录入方（申请方 2 销方为 0，
     * 其余为购方 1），来源（手工：销方 1、购方 2）；明细为原票各行（非折扣行）的剩余可红冲部分，取负数，即剩余部分全额红冲；表头合计为明细之和
     */
    public static void initRedConfirmBillFromInvoice(kd.bos.form.plugin.AbstractFormPlugin plugin, DynamicObject invoice, String billKey) {
        kd.bos.entity.datamodel.IDataModel model = plugin.getModel();
        // The model stays in init mode for the whole fill and is released in finally, so it leaves
        // init mode even if a setValue throws.
        model.beginInit();
        try {
            // Pairs of target and source: each even slot is a model field and the following slot
            // the invoice field it takes, so originalinvoicetype and invoicetype are both set from
            // the invoice type.
            String[] heads = {"originalinvoicecode", "invoicecode", "originalinvoiceno", "invoiceno", "originalinvoicetype", "invoicetype",
                "invoicetype", "invoicetype", "originalissuetime", "issuetime", "salertaxno", "salertaxno", "salername", "salername",
                "buyertaxno", "buyertaxno", "buyername", "buyername", "buyeremail", "buyeremail", "buyerphone", "buyerphone",
                "specialtype", "specialtype", "hsbz", "hsbz"};
            // Steps by two over the 26 entries, giving 13 assignments.
            for (int i = 0; i < heads.length; i += 2) {
                model.setValue(heads[i], invoice.get(heads[i + 1]));
            }
            // The organization is set only when the invoice has one; otherwise the model value is
            // left as it was.
            if (invoice.get("orgid") != null) {
                model.setValue("org", invoice.get("orgid"));
            }
            model.setValue("iselepaper", kd.imc.bdm.common.util.InvoiceUtils.isPaperInvoice(invoice.getString("invoicetype")) ? "1" : "0");
            // applicant must already be on the model; only 1 counts as buyer, giving enteridentity
            // 1 and source 2, and any other value gives enteridentity 0 and source 1.
            boolean buyer = "1".equals(model.getValue("applicant"));
            model.setValue("enteridentity", buyer ? "1" : "0");
            model.setValue("source", buyer ? "2" : "1");
            model.setValue("uploadstatus", "0");
            List<DynamicObject> oriItems = new ArrayList<>();
            // startZero is taken from every line, discount lines and fully reversed lines
            // included, before any filtering.
            boolean startZero = false;
            for (DynamicObject oriItem : invoice.getDynamicObjectCollection("items")) {
                startZero |= oriItem.getInt("rowno") == 0;
                // Kept lines are those whose rowtype is not 1 and whose remaining reversible
                // amount is above zero.
                if (!"1".equals(oriItem.getString("rowtype")) && oriItem.getBigDecimal("itemremainredamount").signum() > 0) {
                    oriItems.add(oriItem);
                }
            }
            java.math.BigDecimal amount = java.math.BigDecimal.ZERO;
            java.math.BigDecimal tax = java.math.BigDecimal.ZERO;
            // Creates one entry row per kept line; rows[i] is the row index that receives
            // oriItems.get(i).
            int[] rows = model.batchCreateNewEntryRow("items", oriItems.size());
            for (int i = 0; i < rows.length; i++) {
                DynamicObject oriItem = oriItems.get(i);
                int row = rows[i];
                // Original line numbers become 1-based when the invoice numbers from 0, e.g. rows
                // 0, 1, 2 are stored as 1, 2, 3; otherwise rowno is kept.
                model.setValue("originseq", startZero ? oriItem.getInt("rowno") + 1 : oriItem.getInt("rowno"), row);
                for (String field : new String[]{"goodsname", "specification", "unit", "taxrate", "goodscode", "billsourceid", "taxpremark", "zzstsgl"}) {
                    model.setValue(field, oriItem.get(field), row);
                }
                model.setValue("rowtype", "0", row);
                model.setValue("originalinvoiceitemid", oriItem.getPkValue(), row);
                // Remaining amount and tax are negated so the whole remainder is reversed.
                java.math.BigDecimal itemAmount = oriItem.getBigDecimal("itemremainredamount").negate();
                java.math.BigDecimal itemTax = oriItem.getBigDecimal("itemremainredtax").negate();
                model.setValue("amount", itemAmount, row);
                model.setValue("tax", itemTax, row);
                model.setValue("taxamount", itemAmount.add(itemTax), row);
                java.math.BigDecimal num = oriItem.getBigDecimal("itemremainrednum");
                // Quantity and unit prices are set only for a non-zero remaining quantity, which
                // avoids a division by zero; e.g. amount 300, tax 39, quantity 3 give quantity -3,
                // unit price 100 and tax-included unit price 113, rounded half up at 13 decimals
                // with trailing zeros removed.
                if (num.signum() != 0) {
                    model.setValue("num", num.negate(), row);
                    model.setValue("unitprice", itemAmount.divide(num.negate(), 13, java.math.RoundingMode.HALF_UP).stripTrailingZeros(), row);
                    model.setValue("taxunitprice", itemAmount.add(itemTax).divide(num.negate(), 13, java.math.RoundingMode.HALF_UP).stripTrailingZeros(), row);
                }
                amount = amount.add(itemAmount);
                tax = tax.add(itemTax);
            }
            // Header totals are sums of the negated lines, so the amount total is negative, or
            // zero when no line was kept.
            model.setValue("invoiceamount", amount);
            model.setValue("totaltax", tax);
            model.setValue("totalamount", amount.add(tax));
        } finally {
            model.endInit();
        }
    }

    /**
     * 原蓝票的明细行号是否从 0 开始（按发票的明细，或发票明细表 sim_vatinvoice_item）
     */
    public static boolean checkOriginalInvoiceStartZero(String invoiceCode, String invoiceNo) {
        // Loads only the item line numbers of the invoice found by code and number; no invoice
        // means false.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id,items.rowno",
                kd.imc.bdm.common.util.InvoiceQueryUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).toArray());
        if (invoice == null) {
            return false;
        }
        // The item table query runs only when no loaded line has rowno 0.
        return invoice.getDynamicObjectCollection("items").stream().anyMatch(item -> item.getInt("rowno") == 0)
                || kd.bos.servicehelper.QueryServiceHelper.exists("sim_vatinvoice_item",
                new QFilter("invoiceid", "=", invoice.getPkValue()).and("rowno", "=", 0).toArray());
    }

    /**
     * 乐企录入请求：录入方（申请方 2 为销方 0，其余购方 1）、购销方、原蓝票、冲红金额、冲红原因与明细
     */
    public static void buildRedConfirmApply(RedConfirmBillApplyRequest request, DynamicObject redConfirm) {
        // Here applicant 2 gives 0 and any other value gives 1.
        request.lrfsf = "2".equals(redConfirm.getString("applicant")) ? "0" : "1";
        request.xsfnsrsbh = redConfirm.getString("salertaxno");
        request.xsfmc = redConfirm.getString("salername");
        request.gmfnsrsbh = redConfirm.getString("buyertaxno");
        request.gmfmc = redConfirm.getString("buyername");
        request.lzfpdm = redConfirm.getString("originalinvoicecode");
        request.lzfphm = redConfirm.getString("originalinvoiceno");
        // Amounts and line values are sent as stored on the confirmation, sign included.
        request.hzcxje = redConfirm.getBigDecimal("invoiceamount");
        request.hzcxse = redConfirm.getBigDecimal("totaltax");
        request.chyydm = redConfirm.getString("redreason");
        // Lines are appended to request.mxList, which must already exist; lines already in it
        // stay.
        for (DynamicObject item : redConfirm.getDynamicObjectCollection("items")) {
            RedConfirmDetailResponse.Mx mx = new RedConfirmDetailResponse.Mx();
            mx.xmmc = item.getString("goodsname");
            mx.sl = item.getBigDecimal("num");
            mx.dj = item.getBigDecimal("unitprice");
            mx.je = item.getBigDecimal("amount");
            mx.slv = item.getBigDecimal("taxrate");
            mx.se = item.getBigDecimal("tax");
            request.mxList.add(mx);
        }
    }

    /**
     * 上传失败的确认单能否删除：税局查不到同一原蓝票、同一金额的有效（01 至 04）确认单时可以（逐页查询，每页 1000 条）
     */
    public static boolean isAllowDelFailRedComfrimBill(Object pk) {
        // Only the fields used below are loaded; the pk must identify a stored confirmation.
        DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle(pk, "sim_red_confirm_bill",
                "applicant,salertaxno,buyertaxno,originalinvoiceno,invoiceamount");
        // A seller applicant (2) queries as identity 0 with the seller tax number; any other
        // applicant queries as 1 with the buyer tax number.
        boolean seller = "2".equals(redConfirm.getString("applicant"));
        JSONObject query = new JSONObject();
        query.put("request_path", AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_QUERY.getRequestPath());
        query.put("identity", seller ? "0" : "1");
        query.put("pageSize", 1000);
        String taxNo = redConfirm.getString(seller ? "salertaxno" : "buyertaxno");
        List<JSONObject> found = new ArrayList<>();
        List<JSONObject> page;
        int pageNo = 1;
        // Fetches pages until one is null or shorter than 1000, e.g. 2350 results take pages of
        // 1000, 1000 and 350, while exactly 2000 results take a third call that ends the loop.
        do {
            query.put("page", pageNo++);
            page = AllEleServiceHelper.doPostList(taxNo, query, JSONObject.class).getData();
            if (page != null) {
                found.addAll(page);
            }
        } while (page != null && page.size() == 1000);
        // Deletion is refused when any result has the same original invoice number, a total equal
        // by value (100 equals 100.00) and a status found by substring search in the text
        // 01,02,03,04.
        return found.stream().noneMatch(o ->
                redConfirm.getString("originalinvoiceno").equals(o.getString("originalInvoiceNo"))
                        && o.getBigDecimal("totalAmount") != null
                        && o.getBigDecimal("totalAmount").compareTo(redConfirm.getBigDecimal("invoiceamount")) == 0
                        && "01,02,03,04".contains(o.getString("confirmStatus")));
    }

    /**
     * 分配处理人：按组织与申请方的分配设置（sim_red_confirm_assign：org、applicant、user）写入确认单的处理人（handler）
     */
    public void assignRedConfirm(long orgId, String applicant, List<DynamicObject> redConfirms) {
        // Reads the user set for this organization and applicant; with no setting or no bills
        // nothing is loaded or saved.
        DynamicObject assign = BusinessDataServiceHelper.loadSingle("sim_red_confirm_assign", "user",
                new QFilter("org", "=", orgId).and("applicant", "=", applicant).toArray());
        if (assign == null || redConfirms.isEmpty()) {
            return;
        }
        // Bills are reloaded by id with only handler, so the caller's objects keep their old
        // handler and the save touches no other field.
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_red_confirm_bill", "handler",
                new QFilter("id", "in", redConfirms.stream().map(DynamicObject::getPkValue).toArray()).toArray());
        for (DynamicObject bill : bills) {
            bill.set("handler", assign.get("user"));
        }
        SaveServiceHelper.save(bills);
    }

    /**
     * 提交（上传）红字确认单：执行确认单的上传操作（btn_submit），成功后上传结果（上传状态、编号、确认状态等）带回给定的对象；
     * 成功返回null，失败返回失败信息
     */
    public static ApiResult submit(DynamicObject redConfirm) {
        // Runs the submit operation on the bill by primary key, then reloads it and copies each
        // stored value onto the caller's object.
        OperationResult result = OperationServiceHelper.executeOperate("btn_submit", "sim_red_confirm_bill",
                new Object[]{redConfirm.getPkValue()}, OperateOption.create());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(redConfirm.getPkValue(), "sim_red_confirm_bill");
        if (stored != null) {
            stored.values().forEach(redConfirm::set);
        }
        // Success needs the operation to succeed, the bill to still load and its uploadstatus to
        // be 1; a successful operation with another upload status is still reported as a failure.
        if (result.isSuccess() && stored != null && "1".equals(stored.getString("uploadstatus"))) {
            return null;
        }
        ApiResult fail = new ApiResult();
        fail.setSuccess(false);
        // The stored failreason is preferred; when the bill is missing or the reason is empty, the
        // message comes from the operation result.
        fail.setMessage(stored == null || stored.getString("failreason").isEmpty() ? OperationConstant.getErrorMsg(result) : stored.getString("failreason"));
        return fail;
    }

    /**
     * 由红字确认单生成待开的红字发票（sim_vatinvoice）：流水号、购销方、原蓝票与负数明细取确认单的，红字信息编号为确认单编号
     */
    public static DynamicObject createWaitInvoice(DynamicObject redConfirm) {
        // Builds a new red invoice object; this method makes no save call.
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        for (String field : new String[]{"orderno", "invoicetype", "salertaxno", "salername", "buyertaxno", "buyername", "buyeremail",
            "originalinvoicecode", "originalinvoiceno", "redreason", "account", "drawer"}) {
            invoice.set(field, redConfirm.get(field));
        }
        // Organization field names differ: org on the confirmation, orgid on the invoice.
        invoice.set("orgid", redConfirm.get("org"));
        invoice.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
        // The confirmation number becomes the invoice's infocode, and the invoice starts with
        // issue status none and today's bill date.
        invoice.set("infocode", redConfirm.getString("number"));
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        invoice.set("billdate", new Date());
        // Lines are copied as JSON objects holding the ViewBuildInvoiceHelper.ITEM_FIELDS values,
        // then handed to fillItems as one JSON string.
        JSONArray items = new JSONArray();
        for (DynamicObject item : redConfirm.getDynamicObjectCollection("items")) {
            JSONObject line = new JSONObject();
            for (String field : ViewBuildInvoiceHelper.ITEM_FIELDS) {
                line.put(field, item.get(field));
            }
            items.add(line);
        }
        ViewBuildInvoiceHelper.fillItems(invoice, items.toJSONString());
        return invoice;
    }
}
