/*
 * Prepares customs declaration bills for invoicing. getBaseConfig copies five text settings of an
 * issue rule into a BgdConfig. goodsMatch then uses that config's tax class code map to fill each
 * detail row's goods code and to prefix the row's name with the code's short name.
 */
package kd.imc.sim.declarationbill.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.imc.sim.common.dto.bgd.config.BgdConfig;

/**
 * 报关单（sim_declaration_bill）
 */
public class BgdHelper {

    /**
     * 开票规则的设置；没有规则时备注为空、规格不取、单位取第二法定单位
     */
    public static BgdConfig getBaseConfig(DynamicObject issueRule) {
        BgdConfig config = new BgdConfig();
        if (issueRule != null) {
            config.setRemarkKeys(issueRule.getString("remarkkeys"));
            config.setShowFields(issueRule.getString("showfields"));
            config.setSplitRemark(issueRule.getString("splitremark"));
            config.setSpecConfig(issueRule.getString("specconfig"));
            config.setNumConfig(issueRule.getString("numconfig"));
        }
        return config;
    }

    /**
     * 商品赋码：明细没有税收分类编码时，取简称出现在商品名称中的编码；商品名称前加"*简称*"。
     * 编码不在税收分类编码中时报错
     */
    public static void goodsMatch(List<DynamicObject> bills, long orgId, BgdConfig config) {
        for (DynamicObject bill : bills) {
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                String name = item.getString("goodsname");
                String code = item.getString("goodscode");
                if (StringUtils.isBlank(code)) {
                    // Picks the first entry, in the map's own iteration order, whose non-blank
                    // short name occurs in the goods name. If none does, the code is empty and the
                    // lookup below rejects it unless the map holds such a key.
                    code = config.getTaxClassCodeObjMap().values().stream()
                            .filter(c -> StringUtils.isNotBlank(c.getString("simplename")) && name.contains(c.getString("simplename")))
                            .map(c -> c.getString("number")).findFirst().orElse("");
                }
                DynamicObject taxCode = config.getTaxClassCodeObjMap().get(code);
                if (taxCode == null) {
                    // Throwing stops the whole run; rows handled before it keep their new code and
                    // name.
                    throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s的商品%2$s没有可用的税收分类编码%3$s", "BgdHelper_0",
                            "imc-sim-formplugin"), bill.getString("billno"), name, code));
                }
                item.set("goodscode", code);
                // A name that already starts with * is treated as prefixed; 钢材板 with short name 钢材
                // becomes *钢材*钢材板.
                if (!name.startsWith("*")) {
                    item.set("goodsname", "*" + taxCode.getString("simplename") + "*" + name);
                }
            }
        }
    }
}
