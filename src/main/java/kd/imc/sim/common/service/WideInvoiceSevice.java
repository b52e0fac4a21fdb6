/*
 * Migrates a seller tax number's invoices into the wide table one invoice at a time, and tracks
 * progress in a sim_wide_config record. A shared static flag can stop the migration midway.
 * invoiceMigrate loads the invoice ids, then for each invoice deletes its old wide rows and saves
 * fresh rows from toWideRows. toWideRows copies header and item values through copyValues, and
 * setStatus records status, count and time. dealWideInvoiceOccupyStatus keeps occupystatus on wide
 * rows in step with the source invoices.
 */
package kd.imc.sim.common.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 发票宽表服务：把一个销方税号的发票（sim_vatinvoice）迁到宽表（sim_vatinvoice_wide），
 * 每行明细一条记录，表头字段与明细字段（前缀item）并排；没有明细的发票一条记录
 */
public class WideInvoiceSevice {

    /**
     * 宽表迁移配置：每个销方税号一条，salertaxno、migratestatus（0未迁移 1迁移中 2已完成 3已停止）、migratecount、migratetime
     */
    public static final String WIDE_CONFIG = "sim_wide_config";
    public static final String WIDE_INVOICE = "sim_vatinvoice_wide";

    /**
     * Static and volatile, so a stop set from another thread is seen by a running migration at its
     * next per-invoice check.
     */
    private static volatile boolean stop;

    /**
     * 停止迁移：正在迁移的配置记为已停止，迁移在下一张发票前结束
     */
    public static void stopMigrate() {
        // The flag is set before the configs are updated, so a running loop halts even if that
        // update throws. The flag stops whatever migration is running, whatever its tax number.
        stop = true;
        DynamicObject[] configs = BusinessDataServiceHelper.load(WIDE_CONFIG, "migratestatus", new QFilter("migratestatus", "=", "1").toArray());
        for (DynamicObject config : configs) {
            config.set("migratestatus", "3");
        }
        SaveServiceHelper.update(configs);
    }

    /**
     * 迁移销方税号的发票；再次迁移时先删除该发票已有的宽表记录
     */
    public static void invoiceMigrate(String salerTaxNo) {
        // Starting a migration clears the flag, which also discards any stop that arrived before
        // this call.
        stop = false;
        // A missing config is tolerated: setStatus skips null, and the migration still runs
        // without recording progress.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(WIDE_CONFIG, "salertaxno,migratestatus,migratecount,migratetime",
                new QFilter("salertaxno", "=", salerTaxNo).toArray());
        setStatus(config, "1", 0);
        // Only ids are loaded here; each full invoice with its items is loaded inside the loop.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", "id", new QFilter("salertaxno", "=", salerTaxNo).toArray());
        int count = 0;
        for (DynamicObject invoice : invoices) {
            if (stop) {
                // Stopping records status 3 with the number of invoices migrated so far, and wide
                // rows already written stay in place.
                setStatus(config, "3", count);
                return;
            }
            // Deleting by invoiceid first makes a rerun replace an invoice's rows instead of
            // duplicating them.
            DeleteServiceHelper.delete(WIDE_INVOICE, new QFilter("invoiceid", "=", invoice.getPkValue()).toArray());
            SaveServiceHelper.save(toWideRows(BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice")).toArray(new DynamicObject[0]));
            count++;
        }
        setStatus(config, "2", count);
    }

    private static List<DynamicObject> toWideRows(DynamicObject invoice) {
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        List<DynamicObject> rows = new ArrayList<>();
        // Math.max gives one row for an invoice without items. An invoice with three items gives
        // three rows, each repeating the header.
        for (int i = 0; i < Math.max(1, items.size()); i++) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(WIDE_INVOICE);
            copyValues(invoice, row, "");
            if (!items.isEmpty()) {
                copyValues(items.get(i), row, "item");
            }
            // The copied id is cleared so each wide row is saved as a new record, and invoiceid
            // links it back to its source invoice.
            row.set("id", null);
            row.set("invoiceid", invoice.getPkValue());
            rows.add(row);
        }
        return rows;
    }

    private static void copyValues(DynamicObject from, DynamicObject to, String prefix) {
        for (Map.Entry<String, Object> value : from.values().entrySet()) {
            // Header keys keep their names and item keys get the prefix; for example, an item's
            // amount is written to itemamount. Collections are skipped.
            if (!(value.getValue() instanceof DynamicObjectCollection)) {
                to.set(prefix + value.getKey(), value.getValue());
            }
        }
    }

    private static void setStatus(DynamicObject config, String status, int count) {
        if (config != null) {
            config.set("migratestatus", status);
            config.set("migratecount", count);
            config.set("migratetime", new Date());
            SaveServiceHelper.update(config);
        }
    }

    /** 发票的占用状态同步到它在宽表的记录 */
    public static void dealWideInvoiceOccupyStatus(List<DynamicObject> invoices) {
        // Keys are string ids so they match the wide rows' invoiceid read as a string below.
        Map<String, String> status = new java.util.HashMap<>(invoices.size());
        invoices.forEach(invoice -> status.put(String.valueOf(invoice.getPkValue()), invoice.getString("occupystatus")));
        // An empty list returns before any query.
        if (status.isEmpty()) {
            return;
        }
        // All wide rows of each invoice are loaded, so every item row of one invoice gets the same
        // status.
        DynamicObject[] wides = BusinessDataServiceHelper.load(WIDE_INVOICE, "invoiceid,occupystatus",
                new QFilter("invoiceid", "in", status.keySet().stream().map(Long::valueOf).toArray()).toArray());
        for (DynamicObject wide : wides) {
            wide.set("occupystatus", status.get(wide.getString("invoiceid")));
        }
        SaveServiceHelper.save(wides);
    }
}
