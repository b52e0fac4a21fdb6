package kd.imc.sim.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
            filter = filter == null ? one : filter.or(one);
        }
        if (filter == null) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load("sim_vatinvoice", "id,invoicecode,invoiceno,billstatus", filter.toArray());
    }

    /**
     * 按id查询原始单据（含明细）
     */
    public static DynamicObject[] queryOriginalbillsByIds(Object[] ids) {
        return BusinessDataServiceHelper.load("sim_original_bill", "id", new QFilter("id", "in", ids).toArray());
    }
}
