package kd.imc.sim.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 行政区划地址拆分为省、市
 */
public class AllEleLqAddressSplitUtil {

    private static final Pattern ADDRESS = Pattern.compile("^(.+?(?:省|自治区|特别行政区|北京市|天津市|上海市|重庆市))?(.+?(?:市|自治州|地区|盟))?.*$");

    /** 例如 "广东省深圳市南山区" 拆为 province "广东省"、city "深圳市"；直辖市的市即省 */
    public static Map<String, String> split(String address) {
        Map<String, String> out = new HashMap<>(4);
        Matcher matcher = ADDRESS.matcher(address == null ? "" : address);
        if (matcher.matches()) {
            String province = matcher.group(1);
            String city = matcher.group(2);
            out.put("province", province);
            out.put("city", city == null && province != null && province.endsWith("市") ? province : city);
        }
        return out;
    }
}
