/*
 * Read helpers for three entities: issued invoices looked up by code and number pairs, invoicing
 * application bills by id with every property, and match bills by id. The two
 * queryOriginalbillsByIds overloads share one load, and the shorter one passes no order.
 */
package kd.imc.sim.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 原始单据查询
 */
public class OriginalBillHelper {

    /**
     * 按发票代码和发票号码查询已开发票
     */
    public static DynamicObject[] queryInvoice(List<Pair<String, String>> codeAndNos) {
        QFilter filter = null;
        for (Pair<String, String> codeAndNo : codeAndNos) {
            QFilter one = new QFilter("invoicecode", "=", codeAndNo.getLeft()).and(new QFilter("invoiceno", "=", codeAndNo.getRight()));
            // Each pair becomes (code AND number), and the pairs are OR-ed together. For example,
            // two pairs give (c1 and n1) or (c2 and n2).
            filter = filter == null ? one : filter.or(one);
        }
        // An empty list builds no filter, so an empty array is returned instead of loading without
        // conditions.
        if (filter == null) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load("sim_vatinvoice", "id,invoicecode,invoiceno,billstatus", filter.toArray());
    }

    /** 按主键加载开票申请单（含明细） */
    public static DynamicObject[] queryOriginalbillsByIds(Object[] billIds) {
        return queryOriginalbillsByIds(billIds, null);
    }

    /** 按主键加载开票申请单（含明细），按排序字段排序 */
    public static DynamicObject[] queryOriginalbillsByIds(Object[] billIds, String orderBy) {
        // The selected fields are the comma-joined properties from PropertieUtil. A null orderBy
        // leaves the order unset.
        return BusinessDataServiceHelper.load("sim_original_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true),
                new QFilter("id", "in", billIds).toArray(), orderBy);
    }

    /**
     * 按id查询匹配单（sim_match_bill）
     */
    public static DynamicObject[] queryMatchBillByIds(Object[] matchBillIds) {
        return BusinessDataServiceHelper.load(matchBillIds, EntityMetadataCache.getDataEntityType("sim_match_bill"));
    }
}
