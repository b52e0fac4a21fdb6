package kd.imc.sim.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;

/**
 * 单据操作锁：组织下的单据编号同一时间只允许一处处理（保存处理数据、开票等）
 */
public class BillOperationLockUtil {

    private static final Map<String, DLock> LOCKS = new ConcurrentHashMap<>();

    /** 锁住组织下的这些单据；有单据已被锁时放开本次已锁的并拒绝 */
    public static void getBillsLock(List<String> billNos, boolean previewSave, long orgId) {
        List<String> taken = new ArrayList<>();
        for (String billNo : billNos) {
            String key = key(String.valueOf(orgId), billNo);
            DLock lock = DLock.create(key);
            if (!lock.tryLock()) {
                unOperationLook(String.valueOf(orgId), taken);
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s正在被处理，请稍后再试", "BillOperationLockUtil_0",
                        "imc-sim-common"), billNo));
            }
            LOCKS.put(key, lock);
            taken.add(billNo);
        }
    }

    /** 放开组织下这些单据的锁 */
    public static void unOperationLook(String orgId, List<String> billNos) {
        for (String billNo : billNos) {
            DLock lock = LOCKS.remove(key(orgId, billNo));
            if (lock != null) {
                lock.close();
            }
        }
    }

    private static String key(String orgId, String billNo) {
        return "sim_bill_operation:" + orgId + ":" + billNo;
    }
}
