package kd.imc.sim.formplugin.issuing.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 开票界面控制
 */
public class CreateInvoiceControl {

    /**
     * 开票项（bdm_goods_info）选择返回：项目名称 xmmc（*简称*名称）、商品编码 spbm、规格型号 ggxh、单位 dw、税率 sl
     */
    public static Map<String, Object> handleGoodsCodeCloseCallBack(ClosedCallBackEvent event, AbstractFormPlugin plugin) {
        Map<String, Object> goods = new HashMap<>(8);
        DynamicObject info = BusinessDataServiceHelper.loadSingle(((ListSelectedRowCollection) event.getReturnData()).get(0).getPrimaryKeyValue(),
                "bdm_goods_info");
        if (info == null) {
            return goods;
        }
        String shortName = info.getString("taxcodeshortname");
        goods.put("xmmc", StringUtils.isBlank(shortName) ? info.getString("name") : "*" + shortName + "*" + info.getString("name"));
        goods.put("spbm", info.getString("taxcode"));
        goods.put("ggxh", info.getString("specification"));
        goods.put("dw", info.getString("unit"));
        goods.put("sl", info.get("taxrate"));
        return goods;
    }
}
