/*
 * Matches pending bill-match records against invoices, writes the result onto each record, and
 * posts that result to the record's callback URL. execute takes a cluster lock, deletes records
 * older than 31 days, loads records with matchstatus "0", retries earlier failed callbacks, and
 * then passes the pending records to matchBillMethod. For each record, matchBillMethod parses the
 * stored request and runs MinusBillMatchHelper.match on it. It then turns the per-item outcome
 * into a BillMatchResultResponseVo, with formatBillDetail building each item's amounts and invoice
 * lines, and stores it as JSON in responsedata_tag. callBackMatchResult sets callbackstatus,
 * callbackresp and callbackretry on the record for the caller to save, and records left at
 * callbackstatus "2" are posted again by retryCallBackFailed on later runs until their retry count
 * reaches 3.
 */
package kd.imc.sim.formplugin.issuing.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.dto.BillMatch.BillMatchDetailVo;
import kd.imc.bdm.common.dto.BillMatch.BillMatchInvoiceDetailVo;
import kd.imc.bdm.common.dto.BillMatch.BillMatchResultResponseVo;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.callback.SendCallBackHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.minusbill.MatchInvoiceDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillItemDTO;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * Scheduled job that matches pending bill-match records (matchstatus "0"), stores the result on
 * each record, and posts it to the caller's callback URL, retrying failed callbacks on later runs.
 */
public class MatchBillAsyncTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(MatchBillAsyncTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // If the lock stays held for the whole one-second wait, this run does nothing and the
        // pending records wait for the next run.
        try (DLock lock = DLock.create(MatchBillAsyncTask.class.getName())) {
            if (!lock.tryLock(1000)) {
                return;
            }
            //清理31天以前的匹配记录
            DeleteServiceHelper.delete("sim_billmatch_data", new QFilter("createdatefield", "<=", DateUtils.addDay(new Date(), -31)).toArray());

            //待匹配数据
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sim_billmatch_data", PropertieUtil.getAllPropertiesSplitByComma("sim_billmatch_data"),
                    new QFilter("matchstatus", QCP.equals, "0").toArray());

            //匹配回调重试3次
            retryCallBackFailed();

            // Pending records were loaded before the retry pass, so the retry covers only
            // callbacks that failed in earlier runs; a callback that fails inside matchBillMethod
            // is first retried on the next run.
            matchBillMethod(dynamicObjects);
        }
    }

    /**
     * 匹配回调失败重试
     */
    private void retryCallBackFailed() {
        // Every record whose last callback failed is loaded, and its stored response JSON is
        // posted again as it is, so the callback gets the same result as on the first attempt.
        DynamicObject[] retryList = BusinessDataServiceHelper.load("sim_billmatch_data", PropertieUtil.getAllPropertiesSplitByComma("sim_billmatch_data"),
                new QFilter("callbackstatus", QCP.equals, "2").toArray());
        for (DynamicObject dynamicObject : retryList) {
            logger.info("匹配回调失败重推："+dynamicObject.getString("billno"));
            BillMatchResultResponseVo billMatchResultResponseVo = JSON.parseObject(dynamicObject.getString("responsedata_tag"), BillMatchResultResponseVo.class);
            callBackMatchResult(dynamicObject, billMatchResultResponseVo);
        }
        // callBackMatchResult changes fields only in memory, so the batch is written here; records
        // already at the retry limit keep callbackstatus "2" and come back in this list each run,
        // but they are not posted again.
        if (retryList.length > 0) {
            ImcSaveServiceHelper.update(retryList);
        }
    }

    /**
     * Each record is handled on its own: a failure in matching or in building the response marks
     * only that record as failed and moves on to the next. One MinusBillMatchHelper is reused for
     * all records.
     */
    public static void matchBillMethod(DynamicObject[] dynamicObjects) {
        //匹配
        MinusBillMatchHelper minusBillMatchHelper = new MinusBillMatchHelper();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // The request JSON saved on the record becomes the DTO passed to match, and the item
            // statuses and invoice lists read further down come from this same object after match
            // returns.
            MinusBillDTO minusBillDTO = JSON.parseObject(dynamicObject.getString("requestdata_tag"), MinusBillDTO.class);
            BillMatchResultResponseVo billMatchResponseVo = new BillMatchResultResponseVo();
            billMatchResponseVo.setBillNo(dynamicObject.getString("billno"));
            billMatchResponseVo.setMatchRule(dynamicObject.getString("matchrule"));
            billMatchResponseVo.setMatchName(dynamicObject.getString("matchname"));

            try {
                // The match time is taken before matching and is later parsed back from this
                // string to set matchtime, so the pattern must be the same in both places.
                billMatchResponseVo.setMatchTime(DateUtils.format(MinusBillMatchHelper.getMatchTime(), "yyyy-MM-dd HH:mm:ss"));
                minusBillMatchHelper.match(minusBillDTO);
            } catch (Exception e) {
                logger.error(String.format("匹配单据任务号:[%s],失败原因:[%s]", dynamicObject.getString("batchno"), e), e);
                saveMatchFailure(dynamicObject, billMatchResponseVo);
                continue;
            }

            try {

                //发票金额是否标准
                boolean amountStandard = minusBillDTO.getConfig().getAmountStandard();
                boolean isMatch = false;
                boolean isAllMatch = true;
                //组装BillDetail
                List<BillMatchDetailVo> billMatchDetailVoList = Lists.newArrayListWithCapacity(0);
                // Each item is classified: a success status gives "1"; otherwise a non-empty
                // invoice list gives the partial result "2"; otherwise "0". isMatch turns true on
                // any "1" or "2", and isAllMatch turns false on any "2" or "0".
                for (MinusBillItemDTO minusBillDTOItem : minusBillDTO.getItems()) {
                    BillMatchDetailVo billMatchDetailVo = new BillMatchDetailVo();
                    billMatchDetailVo.setDetailId(minusBillDTOItem.getMatchOrMergeItemId().toString());

                    if (MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(minusBillDTOItem.getMatchStatus())) {
                        isMatch = true;
                        //匹配成功
                        billMatchDetailVo.setMatchResult("1");
                        formatBillDetail(minusBillDTOItem, billMatchDetailVo, amountStandard);
                        //该分录部分匹配成功
                    } else if (CollectionUtils.isNotEmpty(minusBillDTOItem.getInvoiceList())) {
                        isMatch = true;
                        isAllMatch = false;
                        billMatchDetailVo.setMatchResult("2");
                        formatBillDetail(minusBillDTOItem, billMatchDetailVo, amountStandard);
                        //匹配失败
                    } else {
                        isAllMatch = false;
                        billMatchDetailVo.setMatchResult("0");
                    }
                    billMatchDetailVoList.add(billMatchDetailVo);
                }

                // matchstatus is "2" for every outcome here, and matchresult sums up the items:
                // items "1","1" give "1", "1","0" give "2", and "0","0" give "0". An empty item
                // list leaves isMatch false and gives "0".
                if (isMatch) {
                    if (isAllMatch) {
                        //全部分录匹配成功
                        billMatchResponseVo.setMatchStatus("2");
                        billMatchResponseVo.setMatchResult("1");
                    } else {
                        //部分分录匹配成功
                        billMatchResponseVo.setMatchStatus("2");
                        billMatchResponseVo.setMatchResult("2");
                    }
                } else {
                    //全部分录匹配失败
                    billMatchResponseVo.setMatchStatus("2");
                    billMatchResponseVo.setMatchResult("0");
                }
                billMatchResponseVo.setBillDetail(billMatchDetailVoList);

                // These columns mirror the response; matchstatus "2" also keeps the record out of
                // the next run's pending load, which only takes "0".
                dynamicObject.set("responsedata_tag", SerializationUtils.toJsonString(billMatchResponseVo));
                dynamicObject.set("matchstatus", billMatchResponseVo.getMatchStatus());
                dynamicObject.set("matchresult", billMatchResponseVo.getMatchResult());
                dynamicObject.set("matchtime", DateUtils.stringToDate(billMatchResponseVo.getMatchTime(), "yyyy-MM-dd HH:mm:ss"));

                //ERP端回调
                callBackMatchResult(dynamicObject, billMatchResponseVo);

                ImcSaveServiceHelper.save(dynamicObject);
            } catch (Exception e) {
                logger.error(String.format("匹配单据任务号:[%s],数据组装失败原因:[%s]", dynamicObject.getString("batchno"), e.getMessage()), e);
                saveMatchFailure(dynamicObject, billMatchResponseVo);
            }
        }
    }

    /**
     * Puts status "3" and result "0" into the stored response and matchstatus "3" on the record,
     * then saves at once with no callback; status "3" keeps the record out of later pending loads.
     */
    private static void saveMatchFailure(DynamicObject dynamicObject, BillMatchResultResponseVo billMatchResponseVo) {
        billMatchResponseVo.setMatchStatus("3");
        billMatchResponseVo.setMatchResult("0");
        dynamicObject.set("matchstatus", "3");
        dynamicObject.set("responsedata_tag", SerializationUtils.toJsonString(billMatchResponseVo));
        dynamicObject.set("matchtime", DateUtils.stringToDate(billMatchResponseVo.getMatchTime(), "yyyy-MM-dd HH:mm:ss"));
        ImcSaveServiceHelper.save(dynamicObject);
    }

    /**
     * 回调ERP匹配结果
     */
    private static void callBackMatchResult(DynamicObject dynamicObject, BillMatchResultResponseVo billMatchResponseVo) {
        // Records without a callback URL are left untouched, retry count included.
        if (!StringUtils.isNotEmpty(dynamicObject.getString("callbackurl"))) {
            return;
        }

        // callbackretry counts attempts: the first post happens at 0, so the values 0, 1 and 2
        // allow three posts in total. At 3 or more the method returns before posting and before
        // the increment below.
        int callbackCount = dynamicObject.getInt("callbackretry");
        try {
            if (callbackCount > 2) {
                logger.info("匹配回推超过3次");
                return;
            }
            int callBackTimeOut = SendCallBackHelper.getCallBackTimeOut();
            String result = HttpUtil.doPostJson(dynamicObject.getString("callbackurl"), null, SerializationUtils.toJsonString(billMatchResponseVo), callBackTimeOut, callBackTimeOut);
            logger.info("匹配回推result: "+result);
            JSONObject json = JSON.parseObject(result);
            // Only an errorCode of "0" in the reply counts as success; any other code, or a reply
            // that cannot be parsed, ends with callbackstatus "2", so retryCallBackFailed posts
            // again.
            if ("0".equals(json.getString("errorCode"))) {
                dynamicObject.set("callbackstatus", "1");
            } else {
                dynamicObject.set("callbackstatus", "2");
                // Replies longer than 100 characters keep their first 99 characters, and shorter
                // ones are stored whole.
                if (result.length()>100){
                    dynamicObject.set("callbackresp", result.substring(0, 99));
                } else {
                    dynamicObject.set("callbackresp", result);
                }
            }
        } catch (Exception e) {
            logger.error("匹配回推异常:", e);
            dynamicObject.set("callbackstatus", "2");
            //只保留前50个字符
            if (e.getMessage()==null ||e.getMessage().length()<=50){
                dynamicObject.set("callbackresp", e.getMessage());
            } else {
                dynamicObject.set("callbackresp", e.getMessage().substring(0, 49));
            }

        }
        // Reached after both success and failure, so every real post uses up one attempt.
        dynamicObject.set("callbackretry", callbackCount + 1);
    }

    private static void formatBillDetail(MinusBillItemDTO minusBillDTOItem, BillMatchDetailVo billMatchDetailVo, boolean amountStandard) {
        BigDecimal matchAmountOrNum = minusBillDTOItem.getMatchAmountOrNum();
        BigDecimal matchTaxAmount = BigDecimal.ZERO;
        //含税
        BigDecimal matchTotalAmount = BigDecimal.ZERO;
        if (amountStandard) {
            matchTaxAmount = matchAmountOrNum.multiply(BigDecimal.valueOf(Double.parseDouble(minusBillDTOItem.getTaxRate()))).setScale(2, RoundingMode.HALF_UP);
            matchTotalAmount = matchAmountOrNum.add(matchTaxAmount).setScale(2, RoundingMode.HALF_UP);

            billMatchDetailVo.setMatchAmount(matchAmountOrNum.toPlainString());
            billMatchDetailVo.setMatchTaxAmount(matchTaxAmount.toPlainString());
            billMatchDetailVo.setMatchTotalAmount(matchTotalAmount.toPlainString());
        } else {
            // Reset to zero so it can act as the running sum of the invoice line amounts.
            matchAmountOrNum = BigDecimal.ZERO;
        }

        List<BillMatchInvoiceDetailVo> billMatchList = Lists.newArrayListWithCapacity(0);
        for (MatchInvoiceDTO matchInvoiceDTO : minusBillDTOItem.getInvoiceList()) {
            BillMatchInvoiceDetailVo billMatch = new BillMatchInvoiceDetailVo();
            billMatch.setInvoiceCode(matchInvoiceDTO.getInvoicecode());
            billMatch.setInvoiceNo(matchInvoiceDTO.getInvoiceno());
            // A missing item sequence gives an empty originalSeq and therefore an empty seq.
            billMatch.setOriginalSeq(matchInvoiceDTO.getItemseq()==null?"":matchInvoiceDTO.getItemseq().toString());
            billMatch.setSeq(culculateSeq(billMatch.getOriginalSeq()));
            billMatch.setRedQuantity(matchInvoiceDTO.getItemNum()==null?"":matchInvoiceDTO.getItemNum().stripTrailingZeros().toPlainString());
            billMatch.setMatchAmount(matchInvoiceDTO.getItemAmount()==null?"":matchInvoiceDTO.getItemAmount().toPlainString());
            billMatch.setMatchTaxAmount(matchInvoiceDTO.getItemTax()==null?"":matchInvoiceDTO.getItemTax().stripTrailingZeros().toPlainString());
            billMatch.setMatchTotalAmount(matchInvoiceDTO.getItemAmount().add(matchInvoiceDTO.getItemTax()).setScale(2, RoundingMode.HALF_UP).toPlainString());

            if (!amountStandard) {
                matchAmountOrNum = matchAmountOrNum.add(matchInvoiceDTO.getItemAmount());
                matchTaxAmount = matchTaxAmount.add(matchInvoiceDTO.getItemTax());
            }

            // Each invoice is loaded separately to add its issue time, its type and the remaining
            // red amounts of the matched line; if the invoice is not found, those fields stay
            // unset.
            long invoiceId = matchInvoiceDTO.getInvoiceid();
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), new QFilter("id", QCP.equals, invoiceId).toArray());
            if (invoice != null) {
                billMatch.setInvoiceDate(DateUtils.format(invoice.getDate("issuetime"), "yyyy-MM-dd HH:mm:ss"));
                billMatch.setInvoiceType(invoice.getString("invoicetype"));

                DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
                if (items.size() != 0) {
                    for (DynamicObject item : items) {
                        // The matched line is found by comparing the item's primary key with
                        // itemid as strings.
                        if(item.getPkValue().toString().equals(matchInvoiceDTO.getItemid().toString())){
                            billMatch.setRemainAmount(item.getBigDecimal("itemremainredamount").setScale(2, RoundingMode.HALF_UP).toPlainString());
                            billMatch.setRemainQuantity(BigDecimalUtil.formatNumOrUnitPrice(item.getBigDecimal("itemremainrednum"), 16).stripTrailingZeros().toPlainString());
                            billMatch.setRemainTaxAmount(item.getBigDecimal("itemremainredtax").setScale(2, RoundingMode.HALF_UP).toPlainString());
                            billMatch.setPrice(item.getBigDecimal("unitprice").stripTrailingZeros().toPlainString());
                            billMatch.setRedPrice(matchInvoiceDTO.getItemUnitprice()==null?"":matchInvoiceDTO.getItemUnitprice().stripTrailingZeros().toPlainString());
                        }
                    }
                }
            }
            billMatchList.add(billMatch);
        }
        if (!amountStandard) {
            matchTotalAmount = matchAmountOrNum.add(matchTaxAmount);
            billMatchDetailVo.setMatchAmount(matchAmountOrNum.toPlainString());
            billMatchDetailVo.setMatchTaxAmount(matchTaxAmount.toPlainString());
            billMatchDetailVo.setMatchTotalAmount(matchTotalAmount.toPlainString());
        }
        billMatchDetailVo.setInvoiceDetail(billMatchList);

    }

    /**
     * 原发票行号-1
     */
    private static String culculateSeq(String originalSeq) {
        // Blank input, or input that is not a plain integer such as "2.0", gives an empty string
        // instead of throwing.
        if (StringUtils.isNotBlank(originalSeq)) {
            try {
                int intOriginalSeq = Integer.parseInt(originalSeq);
                return String.valueOf(intOriginalSeq - 1);
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }
}
