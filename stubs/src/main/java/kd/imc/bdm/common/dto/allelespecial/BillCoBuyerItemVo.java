/*
 * Replacement for the other module (kd.imc.bdm): a co-buyer of an invoice, with the kinds of
 * identity card.
 */
package kd.imc.bdm.common.dto.allelespecial;

public class BillCoBuyerItemVo {

    public enum CoBuyerTypeEnum {
        ID_CARD("201", "居民身份证"),
        FOREIGN_PASSPORT("208", "外国护照"),
        HK_MACAO_PASS("210", "港澳居民来往内地通行证"),
        TAIWAN_PASS("213", "台湾居民来往大陆通行证"),
        CHINA_PASSPORT("227", "中国护照");

        private final String code;
        private final String name;

        CoBuyerTypeEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        /** The name of the card type with the code, or the code itself when unknown. */
        public static String formatNameByCode(String code) {
            for (CoBuyerTypeEnum type : values()) {
                if (type.code.equals(code)) {
                    return type.name;
                }
            }
            return code;
        }
    }
}
