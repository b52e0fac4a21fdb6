/*
 * Save-time check on red confirmation bills. Bills whose uploadstatus is "1" are skipped. For each
 * other bill, every item row's goods name is split into a leading asterisk-wrapped prefix and the
 * remainder. A blank remainder, a remainder over 100 characters, or a prefix over 17 characters
 * each add an error that quotes the bill number, the original blue invoice number and the 1-based
 * row.
 */
package kd.imc.sim.formplugin.redconfirm.op.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class RedConfirmBillItemSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject redConfirm = dataEntity.getDataEntity();

            // 已上传的单据不作校验
            boolean isUpload = "1".equals(redConfirm.getString("uploadstatus"));
            if (isUpload) {
                continue;
            }

            DynamicObjectCollection redConfirmItems = redConfirm.getDynamicObjectCollection("items");
            for (int i = 0; i < redConfirmItems.size(); i++) {
                DynamicObject redConfirmItem = redConfirmItems.get(i);

                String goodsName = redConfirmItem.getString("goodsname");
                // Strips a leading run wrapped in asterisks and made of letters, digits, 、 or CJK
                // characters. For example, "*食品*饼干" leaves "饼干", while a name with no such prefix
                // is returned whole.
                String xmmc = goodsName.replaceAll("^\\*[A-Za-z0-9、\\u4E00-\\u9FA5]+\\*", "");
                // Removing the remainder leaves only the prefix, such as "*食品*". When the
                // remainder is empty, replacing an empty string changes nothing, so the whole name
                // is kept here.
                String simpleGoodsName = goodsName.replace(xmmc, "");
                if (StringUtils.isBlank(xmmc)) {
                    // Rows are reported 1-based, so the first item row appears as row 1.
                    addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString(
                                    "单据编号[%1$s]，原蓝票号码[%2$s]第%3$s行明细商品名称不能为空",
                                    "RedConfirmBillSaveValidator_30", "imc-sim-formplugin"),
                            redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno"), i + 1));

                } else if (xmmc.length() > 100) {
                    addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString(
                                    "单据编号[%1$s]，原蓝票号码[%2$s]第%3$s行明细商品名称超长",
                                    "RedConfirmBillSaveValidator_31", "imc-sim-formplugin"),
                            redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno"), i + 1));
                }

                // This check runs separately from the name checks, so one row can raise two
                // errors. The length counts the asterisks too, so "*食品*" has length 4.
                if (StringUtils.isNotBlank(simpleGoodsName) && simpleGoodsName.length() > 17) {
                    addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString(
                                    "单据编号[%1$s]，原蓝票号码[%2$s]第%3$s行明细简称超长",
                                    "RedConfirmBillSaveValidator_32", "imc-sim-formplugin"),
                            redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno"), i + 1));
                }
            }

        }
    }
}
