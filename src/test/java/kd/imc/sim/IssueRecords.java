package kd.imc.sim;

import java.util.List;
import java.util.Map;

import kd.bos.host.Queue;
import kd.bos.host.Store;
import kd.imc.bdm.lqpt.service.TaxPlatform;

/**
 * What the issuing tests share: a fresh store, queue and tax platform, and a record of the printed store.
 */
public final class IssueRecords {

    private IssueRecords() {
    }

    /**
     * Store, queue and tax platform are all cleared so each test starts empty.
     */
    public static void reset() {
        Store.clear();
        Queue.clear();
        TaxPlatform.clear();
    }

    /** The printed store's first record of the entity whose field holds the value, or null. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> record(Map<String, Object> printed, String entity, String field, Object value) {
        List<Map<String, Object>> records = (List<Map<String, Object>>) ((Map<String, Object>) printed.get("store")).get(entity);
        // Values are compared as strings, so a stored 201 matches "201". Returns null when the
        // entity has no records or none match.
        return records == null ? null : records.stream().filter(r -> String.valueOf(value).equals(String.valueOf(r.get(field)))).findFirst().orElse(null);
    }
}
