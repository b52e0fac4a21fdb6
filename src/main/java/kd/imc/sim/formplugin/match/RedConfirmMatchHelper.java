package kd.imc.sim.formplugin.match;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant.MatchStatusEnum;

/**
 * 匹配单与红字确认单的匹配
 */
public class RedConfirmMatchHelper {

    /**
     * 由各行的红字确认单子行（confirmsubentryentity）汇总匹配金额、税额，重算行与单据的匹配状态：
     * 金额税额都等于行（单据为申请金额税额）时成功，匹配金额小于 0 时部分成功，否则失败
     */
    public void countMatchBillAmountAndStatus(DynamicObject matchBill) {
        BigDecimal matchAmount = BigDecimal.ZERO;
        BigDecimal matchTax = BigDecimal.ZERO;
        for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
            BigDecimal itemAmount = BigDecimal.ZERO;
            BigDecimal itemTax = BigDecimal.ZERO;
            for (DynamicObject sub : item.getDynamicObjectCollection("confirmsubentryentity")) {
                itemAmount = itemAmount.add(sub.getBigDecimal("confirmoriitemamount"));
                itemTax = itemTax.add(sub.getBigDecimal("confirmoriitemtax"));
            }
            item.set("itemmatchstatus", status(item.getBigDecimal("amount"), item.getBigDecimal("tax"), itemAmount, itemTax));
            matchAmount = matchAmount.add(itemAmount);
            matchTax = matchTax.add(itemTax);
        }
        matchBill.set("matchstatus", status(matchBill.getBigDecimal("applyamount"), matchBill.getBigDecimal("applytax"), matchAmount, matchTax));
    }

    private static String status(BigDecimal amount, BigDecimal tax, BigDecimal matchAmount, BigDecimal matchTax) {
        if (amount.compareTo(matchAmount) == 0 && tax.compareTo(matchTax) == 0) {
            return MatchStatusEnum.MATCH_SUCCESS.getCode();
        }
        return (BigDecimalUtil.lessZero(matchAmount) ? MatchStatusEnum.MATCH_PART_SUCCESS : MatchStatusEnum.MATCH_FAIL).getCode();
    }
}
