/*
 * Carries the outcome of a bill check. The error texts and the bills changed during the check are
 * kept in two final lists, created empty and handed out directly for callers to append to.
 */
package kd.imc.sim.formplugin.bill.originalbill.util.Dto;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据校验结果：错误信息列表
 */
public class CheckResult {

    private final ArrayList<String> errMsgList = new ArrayList<>();

    public ArrayList<String> getErrMsgList() {
        return errMsgList;
    }

    private final ArrayList<DynamicObject> updateList = new ArrayList<>();

    /** 校验中补全了数据、需要保存的单据 */
    public ArrayList<DynamicObject> getUpdateList() {
        return updateList;
    }
}
