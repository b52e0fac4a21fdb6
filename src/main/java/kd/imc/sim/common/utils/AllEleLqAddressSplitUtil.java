package kd.imc.sim.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 地址拆分：按省（自治区、直辖市）、市（州、盟、地区）拆出地址的前两级
 */
public class AllEleLqAddressSplitUtil {

    private static final Pattern ADDRESS = Pattern.compile(
            "^(.+?(?:省|自治区|特别行政区|北京市|天津市|上海市|重庆市))?(.+?(?:市|自治州|州|盟|地区))?(.*)$");

    /**
     * 拆分地址，返回 province、city、other；直辖市的市级与省级相同
     */
    public static Map<String, String> split(String address) {
        Map<String, String> result = new HashMap<>(4);
        Matcher matcher = ADDRESS.matcher(address == null ? "" : address.trim());
        if (matcher.matches()) {
            String province = matcher.group(1);
            String city = matcher.group(2);
            if (province != null && province.endsWith("市") && city == null) {
                city = province;
            }
            result.put("province", province);
            result.put("city", city);
            result.put("other", matcher.group(3));
        }
        return result;
    }
}
