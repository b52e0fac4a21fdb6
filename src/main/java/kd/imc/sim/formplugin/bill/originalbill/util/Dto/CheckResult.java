package kd.imc.sim.formplugin.bill.originalbill.util.Dto;

import java.util.ArrayList;

/**
 * 单据校验结果：错误信息列表
 */
public class CheckResult {

    private final ArrayList<String> errMsgList = new ArrayList<>();

    public ArrayList<String> getErrMsgList() {
        return errMsgList;
    }
}
