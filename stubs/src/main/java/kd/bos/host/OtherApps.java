/*
 * Replacement for applications that can't be had, reached by a service registered in a distributed
 * transaction: the receivables application's repair of related amounts (fi/ar DataUpgradeRepairService,
 * method BusArRelateAmtQtyRepair) sets each receivables bill's (ar_busbill) related amount
 * (relateinvamt) to the total of the original bills converted from it (the host's links,
 * botp_billtracker) and its unrelated amount (unrelateinvamt) to its net receivable (recamount) less
 * that. Every call is kept; other services only are kept.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class OtherApps {

    private static final List<String> CALLS = new ArrayList<>();

    private OtherApps() {
    }

    public static synchronized void call(String cloudId, String appId, String serviceName, Map<String, Object> param) {
        CALLS.add(String.join("/", cloudId, appId, serviceName) + " " + param);
        if ("DataUpgradeRepairService".equals(serviceName) && "BusArRelateAmtQtyRepair".equals(param.get("methodName"))) {
            for (Object id : (Collection<?>) param.get("arBusBillIds")) {
                DynamicObject bill = Store.get("ar_busbill", id);
                if (bill == null) {
                    continue;
                }
                BigDecimal related = BigDecimal.ZERO;
                QFilter links = new QFilter("srcentity", "=", "ar_busbill").and("srcbillid", "=", id);
                for (DynamicObject link : Store.find("botp_billtracker", links.toArray())) {
                    DynamicObject target = Store.get(link.getString("tgtentity"), link.get("tgtbillid"));
                    related = target == null ? related : related.add(target.getBigDecimal("totalamount"));
                }
                bill.set("relateinvamt", related);
                bill.set("unrelateinvamt", bill.getBigDecimal("recamount").subtract(related));
                Store.save(new DynamicObject[]{bill});
            }
        }
    }

    /** The calls received, in order. */
    public static synchronized List<String> calls() {
        return new ArrayList<>(CALLS);
    }

    public static synchronized void reset() {
        CALLS.clear();
    }
}
