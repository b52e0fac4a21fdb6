/*
 * Holds two checks for fully digital invoice business: the allowed vehicle kinds for goods
 * transport and a rule for real-estate addresses.
 */
package kd.imc.sim.common.service;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 数电票特定业务的校验
 */
public class InvoiceAllESpecialCheckService {

    /** 货物运输的运输工具种类 */
    public static final Set<String> transportTypeSet = new HashSet<>(Arrays.asList("铁路运输", "公路运输", "水路运输", "航空运输", "管道运输", "其它运输工具"));

    /** 不动产详细地址须含“街、路、村、乡、镇、道、巷、号”之一 */
    public static boolean checkDetailAddress(String address) {
        // A null address fails. The pattern passes when any one of the listed characters appears
        // anywhere in the string.
        return address != null && address.matches(".*[街路村乡镇道巷号].*");
    }
}
