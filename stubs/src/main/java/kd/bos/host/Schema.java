/*
 * Stand-in for the host platform (kd.bos): the plain metadata of a form or entity that a job needs,
 * read from schema/NAME.schema on the class path: a line is a field and its type (text, decimal,
 * integer, boolean, date, entry, basedata ENTITY, mulbasedata ENTITY (ids joined by commas), combo DEFAULT), an entry's field as
 * ENTRY.FIELD TYPE, a control as KEY control CLASS, and "entity NAME" where a form's entity differs
 * from its id. A name without a file has no fields.
 */
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

public final class Schema {

    private static final Map<String, Schema> CACHE = new ConcurrentHashMap<>();

    private final String name;
    private String entity;
    /** Field (ENTRY.FIELD for an entry's field) to its type and argument. */
    private final Map<String, String[]> fields = new LinkedHashMap<>();
    private final Map<String, String> controls = new LinkedHashMap<>();

    private Schema(String name) {
        this.name = name;
        this.entity = name;
        try (InputStream in = Schema.class.getClassLoader().getResourceAsStream("schema/" + name + ".schema")) {
            if (in == null) {
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] words = line.replaceAll("#.*", "").trim().split("\\s+", 3);
                if (words.length < 2) {
                    continue;
                }
                if ("entity".equals(words[0])) {
                    entity = words[1];
                } else if ("control".equals(words[1])) {
                    controls.put(words[0], words[2]);
                } else {
                    fields.put(words[0], new String[]{words[1], words.length > 2 ? words[2] : null});
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Schema of(String name) {
        return CACHE.computeIfAbsent(name, Schema::new);
    }

    public String getName() {
        return name;
    }

    /** The entity whose records the form shows. */
    public String getEntity() {
        return entity;
    }

    public Map<String, String[]> getFields() {
        return fields;
    }

    public String[] field(String key) {
        return fields.get(key);
    }

    /** The entry that holds the field, or null for a field of the head. */
    public String entryOf(String field) {
        for (String key : fields.keySet()) {
            int dot = key.indexOf('.');
            if (dot > 0 && key.substring(dot + 1).equals(field)) {
                return key.substring(0, dot);
            }
        }
        return null;
    }

    public String controlClass(String key) {
        return controls.get(key);
    }

    /** Sets each field of the head (prefix "") or of an entry row (prefix "ENTRY.") to its type's default. */
    public void fillDefaults(DynamicObject object, String prefix) {
        for (Map.Entry<String, String[]> e : fields.entrySet()) {
            String key = e.getKey();
            if (!key.startsWith(prefix) || key.substring(prefix.length()).contains(".")) {
                continue;
            }
            String field = key.substring(prefix.length());
            if ("entry".equals(e.getValue()[0])) {
                object.getDynamicObjectCollection(field);
            } else if (!object.containsProperty(field)) {
                object.set(field, defaultValue(e.getValue()));
            }
        }
    }

    static Object defaultValue(String[] type) {
        switch (type[0]) {
            case "decimal":
                return type[1] == null ? BigDecimal.ZERO : new BigDecimal(type[1]);
            case "integer":
                return type[1] == null ? 0 : Integer.parseInt(type[1]);
            case "boolean":
                return Boolean.parseBoolean(type[1]);
            case "text":
            case "combo":
                return type[1] == null ? "" : type[1];
            default:
                return null;
        }
    }

    /** The value as the field's type holds it: a number for decimal, a loaded object for basedata. */
    public Object convert(String field, Object value) {
        String[] type = fields.get(field);
        if (type == null || value == null) {
            return value;
        }
        switch (type[0]) {
            case "decimal":
                return value instanceof BigDecimal ? value : DynamicObject.toBigDecimal(value);
            case "integer":
                return DynamicObject.toBigDecimal(value).intValue();
            case "boolean":
                return value instanceof Boolean ? value : "true".equals(value.toString()) || "1".equals(value.toString());
            case "date":
                return DynamicObject.toDate(value);
            case "text":
            case "combo":
                return value.toString();
            case "basedata":
                return value instanceof DynamicObject ? value : Store.get(type[1], value);
            case "mulbasedata":
                return mulBasedata(type[1], value);
            default:
                return value;
        }
    }

    @Override
    public String toString() {
        return name;
    }

    /** The fields of an entry (ENTRY.FIELD) that the schemas read so far name, by field, with their types. */
    public static Map<String, String[]> entryFields(String entry) {
        Map<String, String[]> found = new LinkedHashMap<>();
        for (Schema schema : CACHE.values()) {
            schema.fields.forEach((key, type) -> {
                if (key.startsWith(entry + ".")) {
                    found.put(key.substring(entry.length() + 1), type);
                }
            });
        }
        return found;
    }

    /** A multiple base data value: a row (fbasedataid) for each chosen object, given by id or as itself. */
    private static Object mulBasedata(String entity, Object value) {
        if (value instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
            return value;
        }
        kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(
                new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(entity), null);
        // a text of ids joined by commas (as a step sets it) is a list of them
        for (Object chosen : kd.bos.orm.query.QFilter.asList(value instanceof String ? ((String) value).split(",") : value)) {
            DynamicObject object = chosen instanceof DynamicObject ? (DynamicObject) chosen : Store.get(entity, chosen);
            if (object == null) {
                object = Store.newObject(entity);
                object.set("id", chosen);
            }
            DynamicObject row = rows.addNew();
            row.set("fbasedataid", object);
            // the code reads the chosen object under either spelling
            row.set("fbasedataId", object);
        }
        return rows;
    }
}
