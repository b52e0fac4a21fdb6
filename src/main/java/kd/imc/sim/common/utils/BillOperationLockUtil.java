/*
 * Guards bills against concurrent operations with one cache entry per organization and bill
 * number. getBillsLock checks the entries and can also set them, and unOperationLook removes them
 * once the work ends.
 */
package kd.imc.sim.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.util.CacheHelper;

/**
 * 单据操作锁：同一组织下正在处理的单据编号，处理完解锁
 */
public class BillOperationLockUtil {

    /**
     * Lifetime handed to CacheHelper.put for each lock entry.
     */
    private static final int LOCK_SECONDS = 1800;

    /**
     * 单据已在操作中时报错；lock为true时锁住这些单据
     */
    public static synchronized void getBillsLock(List<String> billNos, boolean lock, long orgId) {
        List<String> locked = new ArrayList<>();
        for (String billNo : billNos) {
            if (CacheHelper.get(key(String.valueOf(orgId), billNo)) != null) {
                locked.add(billNo);
            }
        }
        // Throws before setting anything, so a call locks either all the given bills or none, and
        // the message names every bill that is already locked.
        if (!locked.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s正在操作中，请稍后再试", "BillOperationLockUtil_0", "imc-sim-common"),
                    String.join(",", locked)));
        }
        if (lock) {
            billNos.forEach(billNo -> CacheHelper.put(key(String.valueOf(orgId), billNo), billNo, LOCK_SECONDS));
        }
    }

    /**
     * 解锁
     */
    public static synchronized void unOperationLook(String orgId, List<String> billNos) {
        // orgId arrives here as text. It has to equal String.valueOf of the long used when
        // locking, or the keys will not match.
        billNos.forEach(billNo -> CacheHelper.remove(key(orgId, billNo)));
    }

    private static String key(String orgId, String billNo) {
        return "bill_operation_lock_" + orgId + "_" + billNo;
    }
}
