/*
 * Supports the amount-split dialogs by turning a cached bill JSON into limit labels, a split
 * request and a result sent back to the parent page. getEquipmentLimit works out the device limit,
 * and the caller passes it to setLimitAmountToView together with the cached bill.
 * setLimitAmountToView adds the accounting-dimension limit, then writes both limits to labels and
 * to the page cache. buildSplitRequestDTO copies the cached bill into the given originBill and
 * fixes the rule to split by amount. The same originBill is expected in sendSplitDataToCustomView,
 * which keys the split invoices and relations by its id, returns them to the parent page and
 * closes the dialog.
 */
package kd.imc.sim.formplugin.bill.billsplit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.bill.HSAmountSplitHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillProcessTabCustomEvent;

/**
 * 核算维度金额拆分公共类
 *
 */
public class AbstractHSAmountSplitPlugin extends AbstractFormPlugin {
    /**
     * 取消按钮
     */
    protected static final String BTN_CANCEL = "cancel";
    /**
     * 确认按钮
     */
    protected static final String BTN_CONFIRM = "confirm";
    /**
     * 行新增
     */
    protected static final String BTN_ADD_ROW = "addrow";
    /**
     * 行删除
     */
    protected static final String BTN_DEL_ROW = "delrow";
    /**
     * 设备限额
     */
    protected static final String DEV_LIMIT_AMOUNT = "limitamount";
    /**
     * 核算维度限额
     */
    protected static final String LIMIT_HS_AMOUNT = "limithsamount";
    /**
     * 原票价税合计
     */
    protected static final String ORIGIN_JSHJ = "originamount";

    /**
     * 分单金额列表-字段名
     */
    protected static final String KEY_ENTRY_ENTITY = "entryentity";
    /**
     * 价税合计列表标题名称
     */
    protected static final String TITLE_JSHJ = "totaltaxamount";
    //分单金额列表,即根据输入的行数控制标题文字
    protected static final String TITLE_LENGTH = "rowsizetitle";
    //列表最后一行标题
    protected static final String TITLE_LAST_TITLE = "lasttitle";

    //客户名称行字段名
    protected static final String ROW_NAME = "rowname";
    //列表价税合计字段名
    protected static final String ROW_JSHJ = "jshj";
    //列表不含税金额字段名
    protected static final String ROW_BSHJE = "bshje";
    //列表税额字段名
    protected static final String ROW_TAX = "taxamount";

    //提示文本
    protected static final String TIPS = "tips";

    //新增行缓存键
    protected static final String PAGE_CACHE_ADD_ROW = "addrow";
    //缓存传递进来的单据信息
    protected static final String PAGE_CACHE_BILL_STR = "cacheBill";
    //前端页面拼接的请求结构数据
    protected static final String PAGE_CACHE_REQUEST_JSON = "requestJson";

    /**
     * 自定义金额分单页面编码
     */
    public static final String PAGE_CUSTOM_AMOUNT_SPLIT = "sim_bill_split_by_amount";
    /**
     * 自动金额分单页面编码
     */
    public static final String PAGE_AUTO_AMOUNT_SPLIT = "sim_split_amount_auto";

    /***
     * 设置金额标签值
     * @param formPlugin 表单
     * @param cacheBill  单据信息
     * @return 返回核算维度限额
     */
    protected static BigDecimal setLimitAmountToView(AbstractFormPlugin formPlugin, String cacheBill
            , BigDecimal equipmentLimitAmount) {
        // The cached bill is parsed once here; getHSAmountLimit reads its organisation and its
        // "invoicetype" from it.
        JSONObject billJson = JSON.parseObject(cacheBill);
        //核算维度限额，根据组织和发票类型取用户设置的限额
        BigDecimal hsLimitBigDecimal = getHSAmountLimit(billJson);
        // Any limit that MathUtils treats as zero is replaced by a plain BigDecimal.ZERO, so the
        // label and the cache both show an explicit 0.
        if(MathUtils.isZero(hsLimitBigDecimal)){
            hsLimitBigDecimal = BigDecimal.ZERO;
        }
        //设备限额为零时按最大金额显示
        if (MathUtils.isZero(equipmentLimitAmount)) {
            // getEquipmentLimit returns zero for all-electronic invoices and for electronic paper,
            // so those cases are shown with this ceiling and the device imposes no practical cap.
            equipmentLimitAmount = new BigDecimal("99999999999.99");
        }
        // 设备限额
        ViewUtil.setLabelViewData(formPlugin.getView(), DEV_LIMIT_AMOUNT
                , equipmentLimitAmount.setScale(2, RoundingMode.HALF_UP).toPlainString());
        // The label is rounded HALF_UP to two decimals, but the cache keeps the full value. For
        // example, 10000.005 is shown as "10000.01" and cached as "10000.005".
        formPlugin.getPageCache().put(DEV_LIMIT_AMOUNT, equipmentLimitAmount.toString());
        // 核算维度限额
        ViewUtil.setLabelViewData(formPlugin.getView(), LIMIT_HS_AMOUNT, hsLimitBigDecimal.setScale(2
                , RoundingMode.HALF_UP).toPlainString());
        formPlugin.getPageCache().put(LIMIT_HS_AMOUNT, hsLimitBigDecimal.toString());

        // Only the accounting-dimension limit is returned; the device limit reaches other code
        // only through the label and the page cache.
        return hsLimitBigDecimal;
    }

    /**
     * 获取设备限额
     *
     * @param cacheBillJsonObject 蓝票json
     * @return 设备限额
     */
    protected BigDecimal getEquipmentLimit(JSONObject cacheBillJsonObject) {
        BigDecimal equipmentLimitAmount;
        // All-electronic invoice types and electronic-paper bills have no local device, so their
        // limit is zero, which means unlimited. Every other type reads the limit of the device
        // named by "jqbh" for that invoice type.
        if (InvoiceUtils.isAllEInvoice(cacheBillJsonObject.getString("invoicetype"))
                || AllEleAuthHelper.isElePaper(cacheBillJsonObject.getString("iselepaper"))) {
            equipmentLimitAmount = BigDecimal.ZERO;
        } else {
            //本地设备限额跟随开票类型
            equipmentLimitAmount = EquipmentHelper.getDevLimitAmountByInvoiceType(cacheBillJsonObject
                            .getString("invoicetype"), (cacheBillJsonObject.getString("jqbh")))
                    .setScale(2, RoundingMode.HALF_UP);

            // A local device must have a synced limit; a zero here stops the split with a
            // user-facing MsgException instead of splitting without a cap.
            if (MathUtils.isZero(equipmentLimitAmount)) {
                throw new MsgException(ResManager.loadKDString("开票设备未同步限额，请先配置设备限额"
                        , "AbstractHSAmountSplitPlugin_0", "imc-sim-formplugin"));
            }
        }
        return equipmentLimitAmount;
    }

    /**
     * 根据billJson获取用户设置的核算维度金额限额
     * @param billJson -jsonObject
     * @return BigDecimal 金额
     */
    protected static BigDecimal getHSAmountLimit(JSONObject billJson) {
        // The split configuration is looked up by the organisation id resolved from the cached
        // bill, and the limit is then chosen by invoice type.
        DynamicObject hsAmountSplitConfigDynamicObject = HSAmountSplitHelper.getHSAmountSplitConfigDynamicObject(
                BillProcessTabCustomEvent.getCacheBillOrgId(billJson));
        return HSAmountSplitHelper.getUserSetHSAmountLimitByInvoiceType(hsAmountSplitConfigDynamicObject
                ,billJson.getString("invoicetype"));
    }

    /**
     * 构建发票拆分请求对象
     *
     * @param billStr           单据字符串
     * @param requestJson       拼装的分票请求对象
     * @param originBill        原始可开票金额的发票
     * @param splitAmountList 拆分金额list
     * @return Splitrequestdto
     */
    protected SplitRequestDTO buildSplitRequestDTO(String billStr, JSONObject requestJson,
                                                   DynamicObject originBill, List<BigDecimal> splitAmountList) {
        SplitRequestDTO splitRequestDTO = new SplitRequestDTO();
        splitRequestDTO.setAmounts(splitAmountList);

        // The serialized bill is written into the caller's originBill, and splitrule is set on it.
        // The caller should pass the same object to sendSplitDataToCustomView afterwards, since
        // its id keys the result.
        Map<String, Object> billMap = SerializationUtils.fromJsonString(billStr, Map.class);
        DynamicObjectUtil.map2DynamicObject(billMap, originBill);
        originBill.set("splitrule", "imc_split_by_amount");
        splitRequestDTO.setBill(originBill);

        // Only this bill's entry is copied from the page's billNoMap. If the page has no value for
        // the billno, the entry maps to null.
        JSONObject billNoMapJson = (JSONObject) requestJson.get("billNoMap");
        Map<String, String> billNoMap = new HashMap<>(2);
        String key = originBill.getString("billno");
        billNoMap.put(key, billNoMapJson.getString(key));
        splitRequestDTO.setBillNoMap(billNoMap);
        // The rule code matches the splitrule set on the bill, so the request and the bill agree
        // on splitting by amount.
        splitRequestDTO.setRuleCode("imc_split_by_amount");
        return splitRequestDTO;
    }

    /**
     * 分单结果返回给页面
     *
     * @param requestJson      页面结构JSON
     * @param originBill       原始可开票金额发票
     * @param splitResponseDTO 分单结果
     */
    protected void sendSplitDataToCustomView(JSONObject requestJson, DynamicObject originBill, SplitResponseDTO splitResponseDTO) {
        Map<String, Object> map = new HashMap<>(4);
        // Split invoices are converted to maps before the all-electronic adjustments and the
        // remark assembly change them.
        List<Map<String, Object>> invoiceList = DynamicObjectUtil.dynamicObjectslist2ListMap(splitResponseDTO.getInvoices());
        // 全电发票特殊数据处理
        AbstractBillWorkbenchCustomEvent.allEleSpecialData(originBill, invoiceList);
        // 将附加信息拼接为附加备注
        for (Map<String, Object> billMap : invoiceList) {
            // The builder starts with a space, and each extra item adds "name:value ". For
            // example, extras A=1 and B=2 give " A:1 B:2 ". A bill with no extras gets no
            // extraRemark key at all.
            StringBuilder extraRemarkBuilder = new StringBuilder(" ");
            List<Map<String, Object>> extra = (List<Map<String, Object>>) billMap.get("extra");
            if (null != extra && extra.size() > 0) {
                for (Map<String, Object> extraItem : extra) {
                    extraRemarkBuilder.append(extraItem.get("extrainfoname"))
                            .append(":")
                            .append(extraItem.get("extrainfovalue"))
                            .append(" ");
                }
                billMap.put("extraRemark", extraRemarkBuilder.toString());
            }
        }
        Map<String, Object> invoiceMap = new HashMap<>(2);
        // Invoices and relations are both keyed by the original bill id as a string, so the parent
        // page can pair them.
        invoiceMap.put(String.valueOf(originBill.getLong("id")), invoiceList);
        map.put("invoiceList", invoiceMap);
        map.put("billNoMap", requestJson.get("billNoMap"));
        Map<String, Object> invoiceRelationMap = new HashMap<>(2);
        invoiceRelationMap.put(String.valueOf(originBill.getLong("id")),
                AbstractBillWorkbenchCustomEvent.relations2ListMap(splitResponseDTO.getRelations()));
        map.put("invoiceRelationMap", invoiceRelationMap);
        map.put("ruleCode", requestJson.getString("ruleCode"));
        // 查询税差数据一并返回父页面
        map.put("taxDeviationBillMap", AbstractBillWorkbenchCustomEvent.queryMergeDeviation(originBill));
        // Data must be handed to the parent before the dialog closes, otherwise the parent
        // receives nothing.
        getView().returnDataToParent(map);
        getView().close();

    }

}
