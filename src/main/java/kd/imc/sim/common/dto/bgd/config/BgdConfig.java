/*
 * Holds the customs declaration invoicing rules as plain strings, plus an ordered map of tax
 * classification objects. getShowFiledsMap parses showFields afresh on each call, so a change to
 * showFields takes effect on the next call.
 */
package kd.imc.sim.common.dto.bgd.config;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 报关单开票规则（bdm_customs_config）：备注取哪些字段、字段标签、分隔符，规格与数量单位取法，税收分类编码
 */
public class BgdConfig {

    /** 备注字段，逗号分隔 */
    private String remarkKeys;
    /** 字段标签："字段:标签"，逗号分隔 */
    private String showFields;
    /**
     * Separator text used between remark values, stored as given with no default.
     */
    private String splitRemark;
    /** "1"：规格取报关单的规格型号 */
    private String specConfig;
    /** 单位取法："3"申报单位，"1"第一法定单位，其他第二法定单位 */
    private String numConfig;
    /**
     * The LinkedHashMap keeps insertion order. The setter replaces it with whatever map is passed
     * in, null included.
     */
    private Map<String, DynamicObject> taxClassCodeObjMap = new LinkedHashMap<>();

    public String getRemarkKeys() { return remarkKeys; }
    public void setRemarkKeys(String remarkKeys) { this.remarkKeys = remarkKeys; }
    public String getShowFields() { return showFields; }
    public void setShowFields(String showFields) { this.showFields = showFields; }
    public String getSplitRemark() { return splitRemark; }
    public void setSplitRemark(String splitRemark) { this.splitRemark = splitRemark; }
    public String getSpecConfig() { return specConfig; }
    public void setSpecConfig(String specConfig) { this.specConfig = specConfig; }
    public String getNumConfig() { return numConfig; }
    public void setNumConfig(String numConfig) { this.numConfig = numConfig; }
    public Map<String, DynamicObject> getTaxClassCodeObjMap() { return taxClassCodeObjMap; }
    public void setTaxClassCodeObjMap(Map<String, DynamicObject> taxClassCodeObjMap) { this.taxClassCodeObjMap = taxClassCodeObjMap; }

    /** 字段到标签 */
    public Map<String, String> getShowFiledsMap() {
        // Builds a new map on every call. The LinkedHashMap keeps labels in the order they appear
        // in showFields.
        Map<String, String> map = new LinkedHashMap<>();
        // A null showFields gives an empty map rather than null.
        if (showFields != null) {
            // For "no:Number,date:Date" this yields no→Number and date→Date. A repeated field
            // keeps its last label.
            for (String pair : showFields.split(",")) {
                int colon = pair.indexOf(':');
                // A piece with no colon, such as "abc", or with the colon at index 0, such as
                // ":x", is skipped. Only the first colon splits, so "a:b:c" maps a to "b:c".
                if (colon > 0) {
                    // The key is trimmed but the label is not, so "a: A" gives the label " A" with
                    // its leading space.
                    map.put(pair.substring(0, colon).trim(), pair.substring(colon + 1));
                }
            }
        }
        return map;
    }
}
