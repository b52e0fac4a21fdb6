/*
 * Replacement for the other module (kd.imc.bdm): the fields of the estate base data
 * (bdm_estatelease_info) that an invoice of construction, estate lease or estate sale carries.
 */
package kd.imc.bdm.common.constant.table;

public class EstateLeaseConstant {

    public static final String[] BUILD_INFO_STRING = {"detailaddress", "crosscitysign", "landtaxno", "buildingname"};
    public static final String[] ESTATE_LEASE_INFO_STRING = {"detailaddress", "crosscitysign", "areaunit", "estateid",
        "startleasedate", "endleasedate"};
    public static final String[] ESTATE_SALE_INFO_STRING = {"detailaddress", "crosscitysign", "areaunit", "estateid",
        "approvedprice", "actualturnover", "estatecode"};
    public static final String[] ESTATE_ALL_INFO_STRING = {"detailaddress", "crosscitysign", "areaunit", "estateid",
        "startleasedate", "endleasedate", "landtaxno", "buildingname", "approvedprice", "actualturnover", "estatecode"};
}
