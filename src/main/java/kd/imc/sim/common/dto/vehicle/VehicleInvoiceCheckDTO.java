/*
 * Holds the shared state of one motor-vehicle invoice import check: bill numbers seen with their
 * row numbers, the rows already checked, the tax-disk device numbers of the current org, an
 * overall pass flag and the source of the check. All collections start null and must be set before
 * any caller reads or adds to them.
 */
package kd.imc.sim.common.dto.vehicle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 机动车发票导入校验的状态：已出现的单据编号及其行号、已校验的行、当前组织的金税盘设备编号、是否全部通过、校验来源
 */
public class VehicleInvoiceCheckDTO {

    /** 校验来源 */
    public enum From {
        /** 导入开票 */
        ISSUE
    }

    /**
     * Declared with the concrete HashMap and HashSet types, so the setters accept only those
     * classes, not any Map or Set.
     */
    private HashMap<String, List<Integer>> billNoMap;
    private HashSet<Object> billNos;
    private List<Integer> checkedList;
    private Set<String> jspEquipmentNoSet;
    /**
     * Starts true, so the check reads as passed until a caller sets it to false.
     */
    private boolean checkSuccess = true;
    private From from;

    public HashMap<String, List<Integer>> getBillNoMap() {
        return billNoMap;
    }

    public void setBillNoMap(HashMap<String, List<Integer>> billNoMap) {
        this.billNoMap = billNoMap;
    }

    public HashSet<Object> getBillNos() {
        return billNos;
    }

    public void setBillNos(HashSet<Object> billNos) {
        this.billNos = billNos;
    }

    public void setCheckedList(List<Integer> checkedList) {
        this.checkedList = checkedList;
    }

    public Set<String> getJspEquipmentNoSet() {
        return jspEquipmentNoSet;
    }

    public void setJspEquipmentNoSet(Set<String> jspEquipmentNoSet) {
        this.jspEquipmentNoSet = jspEquipmentNoSet;
    }

    public void setCheckSuccess(boolean checkSuccess) {
        this.checkSuccess = checkSuccess;
    }

    public From getFrom() {
        return from;
    }

    public void setFrom(From from) {
        this.from = from;
    }
}
