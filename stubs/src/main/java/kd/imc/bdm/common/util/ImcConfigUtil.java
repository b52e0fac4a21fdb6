/*
 * Replacement for the other module (kd.imc.bdm): reads a setting by type and key. A record of the
 * store's entity imc_config (fields type, key, value) wins; else the project's settings file
 * imc-config.properties gives it, as type.key=value; else it is null.
 */
package kd.imc.bdm.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.CacheKeyEnum;

public class ImcConfigUtil {

    private static Properties defaults;

    public static String getValue(CacheKeyEnum key) {
        return getValue(key.getConfigType(), key.getConfigKey());
    }

    public static String getValue(String type, String key) {
        DynamicObject record = QueryServiceHelper.queryOne("imc_config", "value",
                new QFilter("type", "=", type).and("key", "=", key).toArray());
        if (record != null) {
            return record.getString("value");
        }
        return defaults().getProperty(type + "." + key);
    }

    /** Every key of the type with its value; records override the settings file. */
    public static Map<String, String> getValue(String type) {
        Map<String, String> values = new LinkedHashMap<>();
        String prefix = type + ".";
        for (String name : defaults().stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                values.put(name.substring(prefix.length()), defaults().getProperty(name));
            }
        }
        for (DynamicObject record : QueryServiceHelper.query("imc_config", "key,value", new QFilter("type", "=", type).toArray())) {
            values.put(record.getString("key"), record.getString("value"));
        }
        return values;
    }

    private static synchronized Properties defaults() {
        if (defaults == null) {
            defaults = new Properties();
            try (InputStream in = ImcConfigUtil.class.getClassLoader().getResourceAsStream("imc-config.properties")) {
                if (in != null) {
                    defaults.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return defaults;
    }

    /** The first of the keys that the settings hold a value for; null when none. */
    public static String getValue(Map<String, String> settings, String... keys) {
        for (String key : keys) {
            String value = settings == null ? null : settings.get(key);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    /** The values of the setting, split on commas; empty when unset. */
    public static java.util.Set<String> getConfigStringArray(String type, String key) {
        String value = getValue(type, key);
        java.util.Set<String> values = new java.util.LinkedHashSet<>();
        if (value != null) {
            for (String one : value.split(",")) {
                if (!one.trim().isEmpty()) {
                    values.add(one.trim());
                }
            }
        }
        return values;
    }
}
