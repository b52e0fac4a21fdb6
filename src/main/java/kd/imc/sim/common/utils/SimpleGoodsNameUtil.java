/*
 * Separates the *short name* prefix of a goods name: it either moves the prefix into
 * simplegoodsname on a detail row or just drops it from a name.
 */
package kd.imc.sim.common.utils;

/**
 * 商品简称：开票商品名称形如"*简称*名称"
 */
public class SimpleGoodsNameUtil {

    /**
     * 明细的商品名称带"*简称*"前缀时，简称放入simplegoodsname，商品名称只留名称
     */
    public static void handlerSimpleGoodsName(kd.bos.dataentity.entity.DynamicObject item) {
        String goodsName = item.getString("goodsname");
        // end is the closing star after the opening one. *食品*苹果 gives end 3, short name 食品 and
        // name 苹果, while a name with only one star stays unchanged.
        int end = goodsName.startsWith("*") ? goodsName.indexOf('*', 1) : -1;
        if (end > 0) {
            item.set("simplegoodsname", goodsName.substring(1, end));
            item.set("goodsname", goodsName.substring(end + 1));
        }
    }

    /**
     * 去掉"*简称*"前缀后的商品名称
     */
    public static String getGoodsName(String goodsName) {
        int end = goodsName != null && goodsName.startsWith("*") ? goodsName.indexOf('*', 1) : -1;
        return end > 0 ? goodsName.substring(end + 1) : goodsName;
    }
}
