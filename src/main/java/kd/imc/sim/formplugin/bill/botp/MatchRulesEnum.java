/*
 * Lists the material matching rules, each pairing a stored code with a localized label;
 * getValueByCode maps a stored code back to its rule.
 */
package kd.imc.sim.formplugin.bill.botp;

import com.google.common.collect.Lists;

import kd.imc.bdm.common.constant.MultiLangEnumBridge;

/**
 * @description 物料匹配规则枚举
 */
public enum MatchRulesEnum {

    DEFAULT("00", new MultiLangEnumBridge("按优先级匹配（先按照物料匹配，物料匹配不到按物料分类匹配）" ,"MatchRulesEnum_0","imc-sim-formplugin")),
    MATCH_NAME("01", new MultiLangEnumBridge("按物料匹配（明细只有费用项目时按费用项目匹配）" ,"MatchRulesEnum_1","imc-sim-formplugin")),

    MATCH_TYPE_NAME("03", new MultiLangEnumBridge("按物料分类匹配" ,"MatchRulesEnum_2","imc-sim-formplugin")),
    MATCH_TYPE_SOURCE("04", new MultiLangEnumBridge("匹配物料分类-取原物料分类" ,"MatchRulesEnum_3","imc-sim-formplugin")),
    MATCH_EXPENSE_ITEM("09", new MultiLangEnumBridge("按费用项目匹配" ,"MatchRulesEnum_4","imc-sim-formplugin"));


    private String code;
    private MultiLangEnumBridge bridge;


    MatchRulesEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return bridge.loadKDString();
    }

    /**
     * Codes that match no constant, including null and unused codes such as "02", fall back to
     * MATCH_NAME and not to DEFAULT.
     */
    public static MatchRulesEnum getValueByCode(String code) {
        return Lists.newArrayList(values()).stream()
                .filter(e -> e.getCode().equals(code))
                .findFirst()
                .orElse(MATCH_NAME);
    }
}
