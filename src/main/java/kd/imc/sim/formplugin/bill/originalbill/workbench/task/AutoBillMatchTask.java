package kd.imc.sim.formplugin.bill.originalbill.workbench.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;

/**
 * 负数单据自动匹配蓝票
 */
public class AutoBillMatchTask {

    /**
     * 匹配原蓝票设置（bdm_match_ori_inv_setting）转为匹配规则：matchstandard为"2"时按数量，否则按金额；
     * headfield、itemfield为逗号分隔的须一致的表头、明细字段
     */
    public static MinusBillMatchConfig buildMatchConfigByDynamicObject(DynamicObject setting) {
        MinusBillMatchConfig config = new MinusBillMatchConfig();
        config.setId(setting.getLong("id"));
        config.setAmountStandard(!"2".equals(setting.getString("matchstandard")));
        config.setHeadField(fields(setting.getString("headfield")));
        config.setItemField(fields(setting.getString("itemfield")));
        return config;
    }

    private static List<String> fields(String text) {
        List<String> fields = new ArrayList<>();
        Arrays.stream(text.split(",")).map(String::trim).filter(f -> !f.isEmpty()).forEach(fields::add);
        return fields;
    }
}
