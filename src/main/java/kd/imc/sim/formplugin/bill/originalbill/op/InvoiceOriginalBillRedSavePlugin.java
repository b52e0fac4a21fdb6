/*
 * Validates a batch of red (negative) original bills before they are saved, and throws
 * KDBizException to stop the whole batch at the first failure. The batch size is capped by a
 * configured limit. Each bill that is not an incomplete push then has its AR fields handled,
 * followed by amount, red-flush, red info table and red confirmation checks. Last, the bill is
 * converted to a BillVo for a final submit check.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;

public class InvoiceOriginalBillRedSavePlugin extends AbstractOriginalBillSavePlugin {
    private static final Log LOG = LogFactory.getLog(InvoiceOriginalBillRedSavePlugin.class);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] arr = e.getDataEntities();
        if (arr != null && arr.length > 0) {
            // 批量保存申请单数量限制
            String sizeLimit = ImcConfigUtil.getValue(CacheKeyEnum.SIM_ORIGINAL_BILL_SAVE_LIMIT);
            // The limit is read as text and parsed, so a non-numeric value throws
            // NumberFormatException. For example, a limit of "50" with 51 bills throws the count
            // message.
            if (arr.length > Integer.parseInt(sizeLimit)) {
                e.setCancel(true);
                throw new KDBizException(String.format(ResManager
                                .loadKDString("批量保存申请单数量不能超过%s个",
                                        "InvoiceOriginalBillSavePlugin_82", "imc-sim-formplugin",
                                        sizeLimit),
                        sizeLimit));
            }
            for (DynamicObject originBillDynamicObject : arr) {

                // Bills not completely pushed are skipped and get none of the checks below.
                if (BotpHelper.isBillNotComplete(originBillDynamicObject.getString("billcomplete"))) {
                    continue;
                }
                // AR push fields are handled before the checks, so they validate the values after
                // that handling.
                BotpHelper.dealPushArFields(new DynamicObject[]{originBillDynamicObject});

                // Both checks are inherited from AbstractOriginalBillSavePlugin.
                checkNormalRedBlueInvoiceSurplusAmount(originBillDynamicObject);

                billSavePluginCheckRed(originBillDynamicObject);
                boolean isEle = InvoiceUtils.isAllEInvoice(originBillDynamicObject.getString("invoicetype")) || AllEleAuthHelper.isElePaper(originBillDynamicObject.getString("iselepaper"));
                //纸票红冲需要校验信息表
                if (StringUtils.isNotBlank(originBillDynamicObject.get("applicant")) && !isEle) {
                    OriginalBillFormEditUtil.checkBillRedInfoDO(originBillDynamicObject);
                }
                //校验红字确认单
                OriginalBillFormEditUtil.checkBillRedConfirmBillDO(originBillDynamicObject);
                // 校验红字信息表
                RedInfoHelper.checkRedInfo(originBillDynamicObject.getString("infocode"), originBillDynamicObject);
                // If conversion yields null, the final check is skipped.
                BillVo bill = (BillVo) DynamicObjectUtil.dynamicObject2Bean(BillVo.class, originBillDynamicObject);
                if (null != bill) {
                    // 可提交检查
                    ApiResult normalInfoResult = BillValidaterHelper.checkRedNormalInfo(bill);
                    // A null result passes. Any error code other than OK throws the result's
                    // message and ends the loop for the rest of the batch.
                    if (normalInfoResult != null && !normalInfoResult.getErrorCode().equals(ApiErrCodeEnum.OK.getCode())) {
                        LOG.info("InvoiceOriginalBillRedSavePlugin setCancel");
                        throw new KDBizException(normalInfoResult.getMessage());
                    }
                }
            }
        }
    }
}
