package kd.imc.sim.formplugin.match;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 单据与购方抬头的匹配
 */
public class BillMatchHelper {

    /**
     * 从抬头的联系信息（addr、bank、phone、email、redemail，默认的 isdefault 为真）中取默认的一条，没有默认时取第一条，写入单据的购方地址电话、开户行及账号、电话、邮箱
     */
    public void matchBuyerAddrAndBank(DynamicObject bill, DynamicObjectCollection items) {
        DynamicObject chosen = items.stream().filter(i -> i.getBoolean("isdefault")).findFirst().orElse(items.get(0));
        bill.set("buyeraddr", chosen.getString("addr"));
        bill.set("buyerbank", chosen.getString("bank"));
        bill.set("buyerphone", chosen.getString("phone"));
        bill.set("buyeremail", chosen.getString("email"));
        bill.set("buyerredemail", chosen.getString("redemail"));
    }
}
