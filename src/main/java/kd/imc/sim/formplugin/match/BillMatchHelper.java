/*
 * Fills rule and party fields on source bills. Merge and split rule strategies are chosen by
 * lowest priority, buyer contact details come from a title's contact rows, and the drawer,
 * reviewer and payee come from a drawer strategy. The static lookups pick, for each merge bill,
 * the first enabled red confirmation or original invoice rule that applies to its organization.
 */
package kd.imc.sim.formplugin.match;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 原始单据匹配规则
 */
public class BillMatchHelper {

    /**
     * 为未指定合并规则的单据匹配组织的合并规则（bdm_merge_rule_strategy，优先级数字小者优先）
     */
    public void matchAll(List<DynamicObject> bills, String source) {
        for (DynamicObject bill : bills) {
            // A bill that already has a merge rule keeps it.
            if (bill.get("mergerule") != null) {
                continue;
            }
            // Rules are loaded for each bill's own organization and sorted by priority ascending.
            DynamicObject[] rules = BusinessDataServiceHelper.load("bdm_merge_rule_strategy", "id,priority",
                    new QFilter("org", "=", bill.get("orgid")).toArray(), "priority");
            if (rules.length > 0) {
                // With no rule for the organization, the field stays empty.
                bill.set("mergerule", rules[0]);
            }
        }
    }

    /**
     * 从抬头的联系信息（addr、bank、phone、email、redemail，默认的 isdefault 为真）中取默认的一条，没有默认时取第一条，写入单据的购方地址电话、开户行及账号、电话、邮箱
     */
    public void matchBuyerAddrAndBank(DynamicObject bill, DynamicObjectCollection items) {
        // items must not be empty, since the first row is fetched even when a default exists.
        DynamicObject chosen = items.stream().filter(i -> i.getBoolean("isdefault")).findFirst().orElse(items.get(0));
        bill.set("buyeraddr", chosen.getString("addr"));
        bill.set("buyerbank", chosen.getString("bank"));
        bill.set("buyerphone", chosen.getString("phone"));
        bill.set("buyeremail", chosen.getString("email"));
        bill.set("buyerredemail", chosen.getString("redemail"));
    }

    /**
     * 开票人、复核人、收款人：取组织的第一个开票策略，没有时取默认策略。策略"开票人,复核人,收款人"中为"2"的取策略指定的人，
     * 其他保留单据上的
     */
    public void matchDrawer(DynamicObject bill, DynamicObject[] drawerStrategies, DynamicObject defaultDrawerStrategy) {
        // The first organization strategy in array order wins; the default is used only when the
        // array is empty.
        DynamicObject strategy = drawerStrategies.length > 0 ? drawerStrategies[0] : defaultDrawerStrategy;
        // Padding guarantees three entries; e.g. "2" becomes "2,1,1,1", so only the drawer comes
        // from the strategy.
        String[] ways = (strategy.getString("drawerstrategy") + ",1,1,1").split(",");
        String[][] roles = {{"drawer", "drawername"}, {"reviewer", "reviewername"}, {"payee", "payeename"}};
        for (int i = 0; i < roles.length; i++) {
            // Values are trimmed, so "1, 2" still sets the reviewer.
            if ("2".equals(ways[i].trim())) {
                bill.set(roles[i][0], strategy.getString(roles[i][1]));
            }
        }
    }

    /**
     * 为单据匹配组织的合并规则与拆分规则（bdm_split_rule_strategy，优先级数字小者优先）
     */
    public void matchSplitOrMergeRule(Long orgId, List<DynamicObject> bills, String source) {
        matchAll(bills, source);
        // Split rules are loaded once for orgId, not for each bill's organization, and only fill
        // bills that have no split rule.
        DynamicObject[] rules = BusinessDataServiceHelper.load("bdm_split_rule_strategy", "id,priority",
                new QFilter("org", "=", orgId).toArray(), "priority");
        for (DynamicObject bill : bills) {
            if (bill.get("splitrule") == null && rules.length > 0) {
                bill.set("splitrule", rules[0]);
            }
        }
    }

    /** 各合并单适用的匹配红字确认单规则（bdm_match_redconfirm），按合并单id */
    public static Map<Object, DynamicObject> getMatchRedConfirmConfig(List<DynamicObject> mergeBills) {
        return matchConfig("bdm_match_redconfirm", "id,number,useorg", mergeBills);
    }

    /** 各合并单适用的匹配原蓝票规则（bdm_match_ori_inv_setting），按合并单id */
    public static Map<Object, DynamicObject> getMatchOriInvSettingConfig(List<DynamicObject> mergeBills) {
        return matchConfig("bdm_match_ori_inv_setting", "id,number,useorg,matchstandard,headfield,itemfield", mergeBills);
    }

    /** 单据组织适用的第一条启用（enable 1）规则：适用组织（useorg）为单据组织或未指定，按优先级（priority）、id */
    private static Map<Object, DynamicObject> matchConfig(String entity, String selects, List<DynamicObject> mergeBills) {
        // All enabled rules are loaded once and kept in priority-then-id order, so findFirst
        // yields the highest-priority rule.
        DynamicObject[] configs = BusinessDataServiceHelper.load(entity, selects, new QFilter("enable", "=", "1").toArray(), "priority asc, id asc");
        Map<Object, DynamicObject> result = new HashMap<>(mergeBills.size());
        for (DynamicObject bill : mergeBills) {
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"));
            Arrays.stream(configs).filter(config -> {
                long useOrg = DynamicObjectUtil.getDynamicObjectLongValue(config.get("useorg"));
                // A useorg of 0 applies the rule to every organization.
                return useOrg == 0L || useOrg == orgId;
            }).findFirst().ifPresent(config -> result.put(bill.get("id"), config));
        }
        return result;
    }
}
