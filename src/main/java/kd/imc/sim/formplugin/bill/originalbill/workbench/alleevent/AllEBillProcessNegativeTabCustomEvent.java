package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 全电工作台负数页签
 */
public class AllEBillProcessNegativeTabCustomEvent {

    private static final AtomicInteger SEQ = new AtomicInteger();

    /** 操作批次号：时间到秒加四位序号 */
    public String getOperateBatch() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", SEQ.incrementAndGet() % 10000);
    }
}
