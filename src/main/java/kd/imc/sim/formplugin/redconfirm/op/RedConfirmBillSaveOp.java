/*
 * Save-operation plugin for red confirmation bills. It asks the platform to load the fields it
 * reads and registers two validators. Before the save transaction it normalizes each bill: a
 * remark over 450 characters is cut when the bill's org allows it, and otherwise the save is
 * rejected. When the clear_blank setting is "1", company names, goods names, specifications and
 * units are trimmed, subject to an invoice-number check and the force_clear_blank override. The
 * per-org cutting decision is cached for one call.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.formplugin.redconfirm.op.validator.RedConfirmBillItemSaveValidator;
import kd.imc.sim.formplugin.redconfirm.op.validator.RedConfirmBillSaveValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc: RedConfirmBillSave插件
 */
public class RedConfirmBillSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Listing these keys has the platform load them on the data entities that
        // beforeExecuteOperationTransaction and the helpers read and set.
        e.getFieldKeys().add("remark");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("buyeremail");
        e.getFieldKeys().add("buyerphone");
        e.getFieldKeys().add("uploadstatus");
        e.getFieldKeys().add("originalinvoiceno");
        e.getFieldKeys().add("buyername");
        e.getFieldKeys().add("salername");
        e.getFieldKeys().add("items.goodsname");
        e.getFieldKeys().add("items.specification");
        e.getFieldKeys().add("items.unit");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RedConfirmBillSaveValidator());
        e.addValidator(new RedConfirmBillItemSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 参数设置： 0-保持原样；1：去掉前后空格
        boolean clearBlank = "1".equals(ImcConfigUtil.getValue("sim_red_confirm_bill", "clear_blank"));
        // Caches InvoiceUtils.isCutRemark per org id, so a batch with many bills from one org
        // queries it once.
        Map<Long, Boolean> orgConfig = new HashMap<>();
        kd.bos.dataentity.entity.DynamicObject[] redConfirms = e.getDataEntities();
        for (kd.bos.dataentity.entity.DynamicObject redConfirm : redConfirms) {
            String remark = redConfirm.getString("remark");
            // String.valueOf turns a null remark into "null" (4 characters), so a null remark
            // never passes the limit.
            if (String.valueOf(remark).length() > 450) {
                long orgId = DynamicObjectUtil.getDynamicObjectLongValue(redConfirm.get("org"));
                Boolean isCutStr = orgConfig.get(orgId);
                if (null == isCutStr) {
                    isCutStr = InvoiceUtils.isCutRemark(orgId);
                    orgConfig.put(orgId, isCutStr);
                }
                // The org does not allow cutting, so the exception stops processing of this bill
                // and of any bills after it in the loop.
                if (!isCutStr) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]，原蓝票号码[%2$s]的红字确认单备注超长",
                            "RedConfirmBillSaveValidator_26", "imc-sim-formplugin", new Object[]{}),
                            redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno")));
                }
                // Cutting is allowed, so the remark is replaced by InvoiceUtils.cutRemarkChar's
                // result for a 450-character limit.
                redConfirm.set("remark", InvoiceUtils.cutRemarkChar(remark, 450));
            }

            if (clearBlank) {
                // 除了e发票，其它的对公司名称/商品名称/规格型号/商品单位 都进行去掉首尾空格处理
                boolean isAllERpa = true;
                String originalInvoiceNo = redConfirm.getString("originalinvoiceno");
                // Trimming is skipped only for a 20-character number whose fifth character is '7',
                // unless force_clear_blank is "1".
                if (StringUtils.isNotBlank(originalInvoiceNo)
                        && originalInvoiceNo.length() == 20
                        && '7' == originalInvoiceNo.charAt(4)) {
                    // e 发票
                    isAllERpa = false;
                }
                if (isAllERpa || "1".equals(ImcConfigUtil.getValue("sim_red_confirm_bill", "force_clear_blank"))) {
                    // 公司名称去空格
                    replaceBlank(redConfirm, "buyername");
                    replaceBlank(redConfirm, "salername");

                    // Bills loaded without the items entry skip item trimming instead of failing.
                    if (DynamicObjectUtil.checkDynamicObjectHasField(redConfirm, "items")) {
                        DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
                        for (DynamicObject item : items) {
                            replaceGoodsName(item);
                            replaceBlank(item, "specification");
                            replaceBlank(item, "unit");
                        }
                    }
                }
            }
        }
    }

    /**
     * Trims only the text after a leading category prefix and keeps the prefix itself. For
     * example, "*Food* apple " gives xmmc " apple " and prefix "*Food*", so the result is
     * "*Food*apple". " *Food* x" has a leading space, so nothing matches and the whole value is
     * trimmed.
     */
    private void replaceGoodsName(kd.bos.dataentity.entity.DynamicObject item) {
        if (!DynamicObjectUtil.checkDynamicObjectHasField(item, "goodsname")) {
            return;
        }
        String goodsName = item.getString("goodsname");
        if (StringUtils.isBlank(goodsName)) {
            return;
        }
        // The prefix must start at index 0 and contain only letters, digits, '、' or CJK characters
        // between two asterisks.
        String xmmc = goodsName.replaceAll("^\\*[A-Za-z0-9、\\u4E00-\\u9FA5]+\\*", "");
        // xmmc is always a suffix of goodsName, so the category prefix is what precedes it
        String simpleGoodsName = goodsName.substring(0, goodsName.length() - xmmc.length());
        item.set("goodsname", simpleGoodsName + xmmc.trim());
    }

    /**
     * Missing fields and null values are left untouched, and a whitespace-only value becomes an
     * empty string.
     */
    private void replaceBlank(kd.bos.dataentity.entity.DynamicObject item, String key) {
        if (DynamicObjectUtil.checkDynamicObjectHasField(item, key)) {
            String val = item.getString(key);
            if (val != null) {
                item.set(key, val.trim());
            }
        }
    }
}
