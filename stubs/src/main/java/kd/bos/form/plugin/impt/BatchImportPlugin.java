/*
 * Stand-in for the host platform (kd.bos): an import plug-in of the platform's batch import
 * (registry "batchimport ENTITY class"). The platform reads the workbook into bills, calls
 * beforeSave, then save, whose own work stores each bill left as a record of the entity (a cell's
 * text in a decimal, integer, date or boolean field of the entity's schema as that type). The
 * context holds the import's options (importtype: new, override, ...).
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Json;
import kd.bos.host.Schema;
import kd.bos.host.Store;

public abstract class BatchImportPlugin {

    protected ImportContext ctx = new ImportContext();

    /** Called by the platform: the entity and the options of the import. */
    public void initialize(String entity, Map<String, Object> options) {
        ctx.entity = entity;
        ctx.option.putAll(options);
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** Stores each bill as a record of the entity; the answer's data is the ids stored. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<Object> ids = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            DynamicObject bill = Json.toObject(ctx.entity, row.getData());
            bill.set("id", 0L);
            Schema schema = Schema.of(ctx.entity);
            schema.getFields().forEach((field, type) -> {
                if (bill.get(field) instanceof String && Arrays.asList("decimal", "integer", "date", "boolean").contains(type[0])) {
                    bill.set(field, schema.convert(field, bill.get(field)));
                }
            });
            Store.save(new DynamicObject[]{bill});
            ids.add(bill.getPkValue());
        }
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setData(ids);
        return result;
    }

    /** Runs the import of the bills: beforeSave, then save. */
    public ApiResult importData(List<ImportBillData> rowdatas, ImportLogger logger) {
        beforeSave(rowdatas, logger);
        return save(rowdatas, logger);
    }

    /** The import's context. */
    public static class ImportContext {

        private String entity;
        private final Map<String, Object> option = new LinkedHashMap<>();

        public Map<String, Object> getOption() {
            return option;
        }

        public String getEntity() {
            return entity;
        }
    }
}
