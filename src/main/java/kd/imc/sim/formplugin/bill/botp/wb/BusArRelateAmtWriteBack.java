/*
 * Write-back plugin that acts only on "ar_busbill" source bills. When source fields are read, it
 * appends the header fields that the later events need. afterExcessCheck takes bills created
 * before an upgrade date out of the check and collects them, and tests every other bill's unlinked
 * invoice amount against its organisation's tolerance. afterSaveSourceBill collects the
 * pre-upgrade bills again from the saved entities. finishWriteBack then registers one asynchronous
 * repair for all collected ids. Between events the plugin keeps the lazily loaded upgrade date,
 * per-organisation tolerance settings, the collected ids and the bill numbers already reported.
 */
package kd.imc.sim.formplugin.bill.botp.wb;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.FinishWriteBackEventArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 业务单据下推回写扩展-更新原业务单据的关联金额
 */
public class BusArRelateAmtWriteBack extends AbstractWriteBackPlugIn {

    private static final Log logger = LogFactory.getLog(BusArRelateAmtWriteBack.class);

    //下推或复用下推后需要修复关联金额的业务单据id集合（升级日期之前创建的业务单据）
    private Set<Long> arBusBillIds = new HashSet<>(2);

    //存储容差控制金额超限的业务单据单号
    private Set<String> errorBillNo = new HashSet<>(2);

    /**
     * Loaded on the first qualifying event. If no date is configured it stays null, is queried
     * again on each later event, and no bill counts as historical.
     */
    private Date dataUpgrade;

    /**
     * Filled together per organisation: the tolerance switch from ar_035 and the tolerance amount
     * from ar_036, so each organisation is queried only once per plugin instance.
     */
    private Map<Long, Boolean> arBusBillToleranceControl = new HashMap<>(8);
    private Map<Long, BigDecimal> arBusBillToleranceAmt = new HashMap<>(8);

    /**
     * 读取源单时追加需要的字段
     */
    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        super.beforeReadSourceBill(e);
        // These header fields are appended so that afterExcessCheck and afterSaveSourceBill can
        // read them from the source bill.
        List<String> lst = e.getFieldKeys();
        lst.add("id");
        lst.add("createtime");//标识业务单据的创建时间，需小于版本升级日期
        lst.add("unrelateinvamt");//未关联开票金额
        lst.add("uninvoicedamt");//未开票金额
        lst.add("recamount");//净应收
        lst.add("org");//下推之前校验业务单据的容差控制
        lst.add("billno");//业务单据编码，报错信息返回给前端；
    }

    /**
     * 超额检查后，校验未关联开票金额是否超出容差范围
     */
    @Override
    public void afterExcessCheck(AfterExcessCheckEventArgs e) {
        super.afterExcessCheck(e);
        String srcBillType = e.getSrcSubMainType().getName();
        if (!"ar_busbill".equals(srcBillType)) {
            return;
        }
        // Detailed logging is on only when the configured value is exactly "1".
        boolean isLogPushDetail = "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.LOG_BOTP_DETAIL));
        //判断业务单据创建时间是否为升级前数据
        if(dataUpgrade==null){
            dataUpgrade = getDataUpgrade("BIZ_V5.0.018_DataUpgrade",isLogPushDetail);
            if(isLogPushDetail){
                logger.info("BusArRelateAmtWriteBack.afterExcessCheck.dataUpgrade : " + dataUpgrade);
            }
        }
        DynamicObject srcActiveRow = e.getSrcActiveRow();
        // The active row is an entry row, and its parent carries the header fields such as
        // createtime, org and billno.
        DynamicObject parent = (DynamicObject) srcActiveRow.getParent();
        //业务单据创建时间小于版本升级时间，判定为升级前数据
        Date createTime = parent.getDate("createtime");
        // Pre-upgrade bills skip the tolerance check completely; their linked amounts are repaired
        // after write-back.
        if(!ObjectUtils.isEmpty(createTime) && isHistoryBill(dataUpgrade,createTime)){
            arBusBillIds.add(parent.getLong("id"));
            //升级前创建的业务单据，关联金额在回写完成后统一修复
            return;
        }
        //校验未关联开票金额是否超过容差控制范围
        Long orgId = parent.getLong("org.id");
        Boolean toleranceControl = arBusBillToleranceControl.get(orgId);
        BigDecimal toleranceAmt = arBusBillToleranceAmt.get(orgId);
        // Both values being null means this organisation is not cached yet. A missing parameter
        // defaults to a switched-off control and a zero amount.
        if(toleranceControl==null && toleranceAmt==null){
            //存起来，不用重复查询
            Map<String, Object> parameters = batchGetAppParameters(orgId, "ar_035", "ar_036");
            arBusBillToleranceControl .put(orgId,parameters.get("ar_035")==null?Boolean.FALSE:(Boolean)parameters.get("ar_035"));
            arBusBillToleranceAmt.put(orgId,parameters.get("ar_036")==null? BigDecimal.ZERO:new BigDecimal(String.valueOf(parameters.get("ar_036"))));
        }
        // With tolerance control off for the organisation, no limit applies.
        if(arBusBillToleranceControl.get(orgId) == null || !arBusBillToleranceControl.get(orgId))
            return;
        toleranceAmt = arBusBillToleranceAmt.get(orgId);
        BigDecimal unrelateinvamt = parent.getBigDecimal("unrelateinvamt");
        int signum = parent.getBigDecimal("recamount").signum();
        String billNo = parent.getString("billno");
        // A bill that has already failed is reported once, not again for each of its rows.
        if(errorBillNo.contains(billNo)){
            return;
        }
        // Net receivable sign picks the rule, shown here with tolerance 10. Positive fails when
        // the unlinked amount is below -10, for example -15. Negative fails when it is above 10,
        // for example 12. Zero fails when its absolute value exceeds 10.
        if(signum>0){
            //未关联开票金额不得小于负的容差金额
            if(toleranceAmt.compareTo(unrelateinvamt.negate()) < 0){
                errorBillNo.add(billNo);
                e.setExcess(true);
                e.setMessage(ResManager.loadKDString("暂估应收单：%s，下推开票申请单超过容差范围限制，请修改。", "BusArRelateAmtWriteBack_0","imc-sim-formplugin", billNo));
            }
        }else if(signum < 0){
            //未关联开票金额不得大于容差金额
            if(toleranceAmt.compareTo(unrelateinvamt) < 0){
                errorBillNo.add(billNo);
                e.setExcess(true);
                e.setMessage(ResManager.loadKDString("暂估应收单：%s，下推开票申请单超过容差范围限制，请修改。", "BusArRelateAmtWriteBack_0","imc-sim-formplugin", billNo));
            }
        }else{
            //未关联开票金额的绝对值不得大于容差金额
            if(toleranceAmt.compareTo(unrelateinvamt.abs()) < 0){
                errorBillNo.add(billNo);
                e.setExcess(true);
                e.setMessage(ResManager.loadKDString("暂估应收单：%s，下推开票申请单超过容差范围限制，请修改。", "BusArRelateAmtWriteBack_0","imc-sim-formplugin", billNo));
            }
        }
    }

    /**
     * 源单保存后，记录升级前创建的业务单据，回写完成后统一修复其关联金额
     */
    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e){
        super.afterSaveSourceBill(e);
        String srcBillType = e.getSrcSubMainType().getName();
        if (!"ar_busbill".equals(srcBillType)) {
            return;
        }
        DynamicObject[] srcDataEntities = e.getSrcDataEntities();
        boolean isLogPushDetail = "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.LOG_BOTP_DETAIL));
        //判断业务单据创建时间是否为升级前数据
        if(dataUpgrade==null){
            dataUpgrade = getDataUpgrade("BIZ_V5.0.018_DataUpgrade",isLogPushDetail);
            if(isLogPushDetail){
                logger.info("BusArRelateAmtWriteBack.afterSaveSourceBill.dataUpgrade : " + dataUpgrade);
            }
        }
        // Bills without a creation time are never treated as historical.
        for(DynamicObject srcDataEntity:srcDataEntities){
            Date createtime = srcDataEntity.getDate("createtime");
            if(ObjectUtils.isEmpty(createtime))
                continue;
            //业务单据创建时间小于版本升级时间，即版本升级前创建的业务单据
            if(isHistoryBill(dataUpgrade,createtime)){
                arBusBillIds.add(srcDataEntity.getLong("id"));
            }
        }
    }

    /**
     * 回写完成后执行的逻辑
     */
    @Override
    public void finishWriteBack(FinishWriteBackEventArgs e) {
        super.finishWriteBack(e);
        // A repair is registered only when at least one pre-upgrade bill was collected during this
        // write-back.
        if(arBusBillIds.size() > 0) {
            // The registration runs in a newly required transaction, separate from the surrounding
            // write-back transaction.
            try (TXHandle tx = TX.requiresNew()) {
                //异步修复业务单据关联金额数据
                CommonParam param = new CommonParam();
                // Each registration gets a freshly generated global id as its unique key.
                long uniqueKey = DB.genGlobalLongId();
                param.put("uniquekey", uniqueKey);
                param.put("methodName", "BusArRelateAmtQtyRepair");
                param.put("arBusBillIds", arBusBillIds);
                beginAndRegister("arap_dataupgrade_repair", "ar_busar_repairrelatefield",
                        "fi", "ar", "DataUpgradeRepairService", param, "");
            }
        }
    }

    private Date getDataUpgrade(String key,boolean isLogDetail){
        //获取数据升级启动日期
        if(isLogDetail){
            logger.info("BusArRelateAmtWriteBack.getDataUpgrade.key:"+key);
        }
        Date upgradeDate = null;
        String upgradeDateStr = null;
        // Reads the upgrade date string from ap_stdconfig by key. A missing row or an empty value
        // returns null.
        DynamicObject queryOne = QueryServiceHelper.queryOne("ap_stdconfig", "value", new QFilter[]{new QFilter("key", "=", key)});
        if(ObjectUtils.isEmpty(queryOne)){
            return upgradeDate;
        }
        String value = queryOne.getString("value");
        if(StringUtils.isNotEmpty(value)){
            upgradeDateStr = value;
        }
        if(StringUtils.isEmpty(upgradeDateStr)){
            return upgradeDate;
        }
        if(isLogDetail){
            logger.info("BusArRelateAmtWriteBack.getDataUpgrade.upgradeDateStr:"+upgradeDateStr);
        }
        // The value must use the "yyyy-MM-dd HH:mm:ss" format; a parse failure is logged and null
        // is returned.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            upgradeDate = sdf.parse(upgradeDateStr);
        } catch (ParseException parseException) {
            logger.error("BusArRelateAmtWriteBack.getDataUpgrade.context",parseException.getMessage());
        }
        return upgradeDate;
    }

    /**
     * Only a creation time strictly before the upgrade date counts as historical, so a bill
     * created at exactly that moment is treated as new.
     */
    private boolean isHistoryBill(Date upgradeDate,Date createtime){
        boolean flag = false;
        if(upgradeDate==null){
            return flag;
        }
        if(createtime!=null && createtime.before(upgradeDate)){
            flag = true;
        }
        return flag;
    }

    /**
     * An existing distributed session is reused. A new asynchronous global session on the "fi"
     * route starts only when none is open.
     */
    private void begin(String scenesCode){
        ECSession session = (ECSession) DtxContext.getDtxSession();
        if(session == null){
            ECGlobalSession.begin(scenesCode, DBRoute.of("fi"), true);
            ECGlobalSession.setAsync(true);
        }
    }

    private void beginAndRegister(String scenesCode, String branchScenesCode, String cloudId
            , String appId, String serviceName, Param param, String bizId) {
        begin(scenesCode);
        ECGlobalSession.register(cloudId, appId, serviceName, param, branchScenesCode, bizId);
    }

    /**
     * 获取多个参数的值
     *
     * @param orgId    组织
     * @param paramKey 参数键
     * @return 参数键与参数值
     */
    private Map<String, Object> batchGetAppParameters(Long orgId, String... paramKey) {
        // Parameters are loaded from cache for the organisation's accounting view. Each requested
        // key maps to its value or to null, and an empty load yields an empty map, which the
        // caller then fills with defaults.
        AppParam appParam = new AppParam();
        appParam.setOrgId(orgId);
        appParam.setAppId("/BBRH+122=39");
        appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
        Map<String, Object> systemParams = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        Map<String, Object> params = new HashMap<>(paramKey.length);
        if(!ObjectUtils.isEmpty(systemParams)){
            for (String keyItem : paramKey) {
                params.put(keyItem, systemParams.get(keyItem));
            }
        }
        return params;
    }
}
