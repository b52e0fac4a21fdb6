/*
 * Splits an address into province and city text with one regular expression. Both groups are
 * optional, so the pattern always finds a match, at least an empty one at the start.
 */
package kd.imc.sim.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 地址拆分为省（自治区、直辖市）与市
 */
public class AllEleLqAddressSplitUtil {

    private static final Pattern ADDRESS = Pattern.compile("^(.+?(?:省|自治区|特别行政区|北京市|天津市|上海市|重庆市))?(.+?(?:市|自治州|地区|盟))?");

    /** province、city；认不出的部分为空串 */
    public static Map<String, String> split(String address) {
        Map<String, String> map = new HashMap<>();
        Matcher m = ADDRESS.matcher(address == null ? "" : address);
        String province = m.find() && m.group(1) != null ? m.group(1) : "";
        String city = m.group(2) != null ? m.group(2) : "";
        map.put("province", province);
        // When there is no city part but the province part ends in 市, the province text is used as
        // the city too.
        map.put("city", city.isEmpty() && province.endsWith("市") ? province : city);
        return map;
    }
}
