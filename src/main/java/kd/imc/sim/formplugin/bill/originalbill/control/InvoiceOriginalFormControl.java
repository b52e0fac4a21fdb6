package kd.imc.sim.formplugin.bill.originalbill.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 发票申请单表单控制：旅客运输服务（E09）的校验
 */
public class InvoiceOriginalFormControl {

    /**
     * 旅客运输服务须有商品明细和出行人，每位出行人的姓名、证件类型和证件号码必填
     */
    public static void dealCheckTravelerItemMethod(String billNo, DynamicObjectCollection items, DynamicObjectCollection travelers) {
        if (items == null || items.isEmpty() || travelers == null || travelers.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s特定业务为旅客运输服务时，商品明细和出行人不能为空", "InvoiceOriginalFormControl_0", "imc-sim-formplugin"), billNo));
        }
        for (int i = 0; i < travelers.size(); i++) {
            DynamicObject traveler = travelers.get(i);
            if (StringUtils.isBlank(traveler.get("traveler")) || StringUtils.isBlank(traveler.get("travelercardtype")) || StringUtils.isBlank(traveler.get("travelercardno"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s第%2$s行出行人的姓名、证件类型和证件号码不能为空", "InvoiceOriginalFormControl_1", "imc-sim-formplugin"), billNo, i + 1));
            }
        }
    }

    /**
     * 每位出行人须填写交通工具类型
     */
    public static void dealCheckTransportTypeMethod(DynamicObjectCollection travelers) {
        for (int i = 0; i < travelers.size(); i++) {
            if (StringUtils.isBlank(travelers.get(i).get("travelertransporttype"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行出行人的交通工具类型不能为空", "InvoiceOriginalFormControl_2", "imc-sim-formplugin"), i + 1));
            }
        }
    }

    /** 文本框的按钮点击由插件处理 */
    public static void addTextEditClickListener(AbstractFormPlugin plugin, String key) {
        ((Control) plugin.getControl(key)).addClickListener(plugin);
    }
}
