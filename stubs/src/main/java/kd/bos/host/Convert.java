/*
 * Stand-in for the host platform (kd.bos): conversion (push) of bills by the rules of convert.rules
 * on the class path, a line each (# starts a comment):
 *   rule       RULE  SOURCE_ENTITY  TARGET_ENTITY        a rule: each source bill makes a target bill
 *   entry      RULE  SOURCE_ENTRY   TARGET_ENTRY         each source entry row makes a target entry row
 *   field      RULE  SOURCE_FIELD   TARGET_FIELD         a value copied (ENTRY.FIELD for an entry's)
 *   value      RULE  TARGET_FIELD   VALUE                a fixed value
 *   writeback  RULE  TARGET_FIELD   SOURCE_FIELD  + | -  the targets' totals added to (taken from) the source's field
 * The rule's convert plug-ins (registry "convert RULE class") get the platform's events in its order;
 * a target's and a target row's "ConvertSource" are its source rows (the source head's values with
 * those of the entry row). The targets are stored, with a link to their source (botp_billtracker),
 * then the write-back runs with the rule's write-back plug-ins ("writeback RULE class"); a row that a
 * plug-in finds in excess refuses the conversion, and nothing is stored.
 */
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.FinishWriteBackEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public final class Convert {

    private Convert() {
    }

    /** Converts the source bills of the ids by the rule; returns success, the new bills' ids or the message. */
    public static Map<String, Object> run(String ruleId, List<String> ids) {
        List<String[]> lines = lines(ruleId);
        String[] rule = line(lines, "rule");
        String[] entry = line(lines, "entry");
        DynamicObjectType srcType = new DynamicObjectType(rule[1]);
        DynamicObjectType tgtType = new DynamicObjectType(rule[2]);
        List<AbstractConvertPlugIn> plugins = Registry.create("convert", ruleId);
        plugins.forEach(p -> p.initialize(OperateOption.create(), srcType, tgtType));
        Map<String, Object> printed = new LinkedHashMap<>();
        try {
            List<ListSelectedRow> rows = new ArrayList<>();
            ids.forEach(id -> rows.add(new ListSelectedRow(Long.valueOf(id))));
            BeforeBuildRowConditionEventArgs rowCondition = new BeforeBuildRowConditionEventArgs(rows);
            plugins.forEach(p -> p.beforeBuildRowCondition(rowCondition));
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("id", "in", ids.stream().map(Long::valueOf).toArray()));
            AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs(filters);
            plugins.forEach(p -> p.afterBuildQueryParemeter(query));
            List<DynamicObject> sources = Store.find(rule[1], filters.toArray(new QFilter[0]));
            if (sources.isEmpty()) {
                throw new KDBizException("没有符合下推条件的单据");
            }
            Map<String, DynamicProperty> properties = new LinkedHashMap<>();
            query.getSrcFields().forEach(f -> properties.put(f, new DynamicProperty(f)));
            ExtendedDataEntitySet set = new ExtendedDataEntitySet();
            List<DynamicObject> targets = new ArrayList<>();
            for (DynamicObject source : sources) {
                targets.add(convert(lines, entry, source, set, properties, tgtType.getName()));
            }
            AfterConvertEventArgs converted = new AfterConvertEventArgs(set, properties);
            // The platform also raises other convert plug-in events, such as afterCreateTarget and
            // afterFieldMapping, while it builds the target bills. This stub raises only
            // initialize, beforeBuildRowCondition, afterBuildQueryParemeter and afterConvert, in
            // that order, to the convert plug-ins.
            plugins.forEach(p -> p.afterConvert(converted));
            // Here the write-back, the storing of the targets and their links all happen inside
            // the conversion. On the platform, a plain push only builds the target bills. The
            // write-back to the source runs later, when operations on the target bills (such as
            // save or audit) execute.
            List<String> excess = writeBack(ruleId, lines, entry, srcType, sources, targets);
            if (!excess.isEmpty()) {
                printed.put("success", false);
                printed.put("message", String.join("\n", excess));
                return printed;
            }
            printed.put("success", true);
            printed.put("targets", targets.stream().map(DynamicObject::getPkValue).toArray());
        } catch (KDException e) {
            printed.put("success", false);
            printed.put("message", e.getMessage());
        }
        return printed;
    }

    private static DynamicObject convert(List<String[]> lines, String[] entry, DynamicObject source, ExtendedDataEntitySet set,
                                         Map<String, DynamicProperty> properties, String target) {
        DynamicObject bill = Store.newObject(target);
        bill.set("id", Store.nextId());
        List<DynamicObject> flatRows = new ArrayList<>();
        List<DynamicObject> entryRows = entry == null ? new ArrayList<>() : source.getDynamicObjectCollection(entry[1]);
        for (DynamicObject row : entryRows.isEmpty() ? java.util.Collections.singletonList((DynamicObject) null) : entryRows) {
            DynamicObject flat = new DynamicObject(source.getDynamicObjectType());
            source.values().forEach((k, v) -> {
                if (!(v instanceof DynamicObjectCollection)) {
                    flat.set(k, v);
                }
            });
            if (row != null) {
                row.values().forEach(flat::set);
            }
            flatRows.add(flat);
        }
        for (String[] line : lines) {
            boolean entryField = entry != null && line[1].startsWith(entry[1] + ".");
            if ("field".equals(line[0])) {
                properties.put(entryField ? line[1].substring(entry[1].length() + 1) : line[1], new DynamicProperty(line[1]
                        .substring(entryField ? entry[1].length() + 1 : 0)));
                if (!entryField) {
                    bill.set(line[2], copy(source.get(line[1])));
                }
            } else if ("value".equals(line[0])) {
                bill.set(line[1], line[2]);
            }
        }
        ExtendedDataEntity head = new ExtendedDataEntity(bill, set.FindByEntityKey(target).length);
        head.setValue("ConvertSource", flatRows);
        set.add(target, head);
        for (int i = 0; entry != null && i < entryRows.size(); i++) {
            DynamicObject row = bill.getDynamicObjectCollection(entry[2]).addNew();
            row.set("id", Store.nextId());
            row.set("seq", i + 1);
            for (String[] line : lines) {
                if ("field".equals(line[0]) && line[1].startsWith(entry[1] + ".")) {
                    row.set(line[2].substring(line[2].indexOf('.') + 1), copy(entryRows.get(i).get(line[1].substring(entry[1].length() + 1))));
                }
            }
            ExtendedDataEntity extended = new ExtendedDataEntity(row, set.FindByEntityKey(entry[2]).length);
            extended.setValue("ConvertSource", java.util.Collections.singletonList(flatRows.get(i)));
            set.add(entry[2], extended);
        }
        return bill;
    }

    private static Object copy(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).copy() : value;
    }

    /** Writes the targets back to their sources; the messages of rows in excess (none: all is stored). */
    private static List<String> writeBack(String ruleId, List<String[]> lines, String[] entry, DynamicObjectType srcType,
                                          List<DynamicObject> sources, List<DynamicObject> targets) {
        List<AbstractWriteBackPlugIn> plugins = Registry.create("writeback", ruleId);
        plugins.forEach(p -> p.beforeReadSourceBill(new BeforeReadSourceBillEventArgs()));
        List<String> excess = new ArrayList<>();
        for (int i = 0; i < sources.size(); i++) {
            DynamicObject source = sources.get(i);
            for (String[] line : lines) {
                if ("writeback".equals(line[0])) {
                    BigDecimal amount = targets.get(i).getBigDecimal(line[1]);
                    source.set(line[2], source.getBigDecimal(line[2]).add("-".equals(line[3]) ? amount.negate() : amount));
                }
            }
            List<DynamicObject> rows = entry == null ? new ArrayList<>() : new ArrayList<>(source.getDynamicObjectCollection(entry[1]));
            if (rows.isEmpty()) {
                rows.add(source);
            }
            for (DynamicObject row : rows) {
                row.setParent(source);
                AfterExcessCheckEventArgs check = new AfterExcessCheckEventArgs(srcType, row);
                plugins.forEach(p -> p.afterExcessCheck(check));
                if (check.isExcess()) {
                    excess.add(check.getMessage());
                }
            }
        }
        if (!excess.isEmpty()) {
            return excess;
        }
        Store.save(targets.toArray(new DynamicObject[0]));
        List<DynamicObject> links = new ArrayList<>();
        for (int i = 0; i < sources.size(); i++) {
            DynamicObject link = Store.newObject("botp_billtracker");
            link.set("rule", ruleId);
            link.set("srcentity", srcType.getName());
            link.set("srcbillid", sources.get(i).getPkValue());
            link.set("tgtentity", targets.get(i).getDataEntityType().getName());
            link.set("tgtbillid", targets.get(i).getPkValue());
            links.add(link);
        }
        Store.save(links.toArray(new DynamicObject[0]));
        Store.save(sources.toArray(new DynamicObject[0]));
        AfterSaveSourceBillEventArgs saved = new AfterSaveSourceBillEventArgs(srcType, sources.toArray(new DynamicObject[0]));
        plugins.forEach(p -> p.afterSaveSourceBill(saved));
        plugins.forEach(p -> p.finishWriteBack(new FinishWriteBackEventArgs()));
        return excess;
    }

    private static String[] line(List<String[]> lines, String kind) {
        return lines.stream().filter(l -> kind.equals(l[0])).findFirst().orElse(null);
    }

    /** The rule's lines without their rule id: kind, then the values. */
    private static List<String[]> lines(String ruleId) {
        List<String[]> out = new ArrayList<>();
        try (InputStream in = Convert.class.getClassLoader().getResourceAsStream("convert.rules")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String text;
            while ((text = reader.readLine()) != null) {
                String[] words = text.replaceAll("#.*", "").trim().split("\\s+");
                if (words.length > 2 && words[1].equals(ruleId)) {
                    String[] line = new String[words.length - 1];
                    line[0] = words[0];
                    System.arraycopy(words, 2, line, 1, words.length - 2);
                    out.add(line);
                }
            }
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("convert.rules is not readable", e);
        }
        if (out.stream().noneMatch(l -> "rule".equals(l[0]))) {
            throw new IllegalArgumentException("no conversion rule " + ruleId);
        }
        return out;
    }
}
