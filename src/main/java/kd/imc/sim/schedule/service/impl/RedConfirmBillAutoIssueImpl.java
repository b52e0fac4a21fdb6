/*
 * Runs the scheduled task that issues red confirm bills automatically. It narrows the usable
 * organisations to those that pass the inherited all-electronic filter, then builds one set of
 * query filters from the task's source list and time period. For each organisation it loads
 * matching bills that have no invoice number yet. It keeps only bills where the organisation's
 * sale tax number is on the issuing side, and runs the "issue" operation on them in batches of 20.
 */
package kd.imc.sim.schedule.service.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.schedule.service.AbstractRedConfirmBillHandle;

/**
 * 红字确认单定时发起开具
 */
public class RedConfirmBillAutoIssueImpl extends AbstractRedConfirmBillHandle {

    private static Log LOGGER = LogFactory.getLog(RedConfirmBillAutoIssueImpl.class);

    /**
     * Handles only tasks whose type is "0"; RedConfirmBillUpdateImpl takes type "1".
     */
    @Override
    public boolean supportTask(DynamicObject autoTaskObj) {
        return "0".equals(autoTaskObj.getString("type"));
    }

    @Override
    public void handleTask(DynamicObject autoTaskObj) {

        //取可用的组织
        List<Long> orgPks = getUsedOrgs(autoTaskObj);

        //取可用电子发票的组织
        HashSet<Long> orgSet = getLongs(orgPks);
        // Passing the pks through a HashSet drops duplicate organisations before the
        // electronic-invoice filter is applied.
        orgPks = filterAllEleOrgs(orgSet, autoTaskObj);

        //查这些组织的查询条件
        Object source = autoTaskObj.get("source");
        //数据来源
        Set<String> sourceSet = Arrays.stream(((String) source).split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        // These filters do not depend on the organisation, so they are built once and shared by
        // every pass of the loop below.
        QFilter sourceFilter = new QFilter("source", QCP.in, sourceSet);
        QFilter uploadFitler = new QFilter("uploadstatus", QCP.equals, "1");
        String[] issueStatusArray = new String[]{"2", "3"};
        QFilter issueStatusFilter = new QFilter("issuestatus", QCP.in, issueStatusArray);
        QFilter confirmStatusFilter = new QFilter("confirmstatus", QCP.in, new String[]{"01", "04"});
        QFilter statusFilter = new QFilter("status", QCP.in, new String[]{"C", "D"});
        String timePeriod = autoTaskObj.getString("timeperiod");
        Date timeStart = getStartTime(timePeriod);
        // Only bills uploaded at or after the start date derived from the task's time period are
        // considered.
        QFilter uploadTimeFilter = new QFilter("uploaddate", QCP.large_equals, timeStart);


        for (Long orgPk : orgPks) {

            //取红字确认单前置条件
            QFilter orgFilter = ImcBaseDataHelper.getRedConfirmFilter(orgPk);

            QFilter[] filters = new QFilter[]{orgFilter, uploadTimeFilter, issueStatusFilter, sourceFilter, confirmStatusFilter,
                    uploadFitler,
                    statusFilter};

            String fields = "id,invoiceno,specialtype,buyertaxno,salertaxno,number";

            DynamicObject[] confirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", fields, filters);
            //过滤出未开票的红字确认单
            confirms = Arrays.stream(confirms).filter(o -> StringUtils.isBlank(o.getString("invoiceno"))).collect(Collectors.toList()).toArray(new DynamicObject[0]);

            ArrayList<Object> needIssueRedConfirmPks = filterOrgAsIssueOrg(orgPk, confirms);

            // The log lists every unissued bill for the organisation, including ones the
            // tax-number check rejected.
            if (confirms.length > 0) {
                StringBuilder builder = new StringBuilder("autoIssueRedConfirmBillNos:");
                for (DynamicObject confirm : confirms) {
                    builder.append(confirm.getString("number")).append(',');
                }
                if (builder.length() > 0) {
                    LOGGER.info(builder.toString());
                }
            }

            if (needIssueRedConfirmPks.size() > 0) {
                // Issues at most 20 bills per operation call, so 45 pks give batches of 20, 20 and
                // 5.
                List<List<Object>> partitions = Lists.partition(needIssueRedConfirmPks, 20);
                OperateOption option = OperateOption.create();

                // Every batch for this organisation receives its pk as the seller organisation,
                // passed as a string.
                option.setVariableValue("sellerOrgPk", String.valueOf(orgPk));
                for (List<Object> partition : partitions) {
                    // Each batch has its own try, so a failed batch is logged and later batches
                    // and organisations still run.
                    try {
                        Object[] array = partition.toArray();
                        OperationServiceHelper.executeOperate("issue", "sim_red_confirm_bill", array, option);
                    } catch (Exception e) {
                        LOGGER.error(String.format("issueErrorMsg:%s", e.getMessage()), e);
                    }

                }
            }

        }

    }

    /**
     * Decides which side must issue: for specialtype "02" the bill's buyer tax number must equal
     * the organisation's sale tax number, otherwise the seller tax number must. Matching bills
     * contribute their pk, in input order.
     */
    private ArrayList<Object> filterOrgAsIssueOrg(Long orgPk, DynamicObject[] confirms) {
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgPk);
        ArrayList<Object> needIssueRedConfirmPks = new ArrayList<>();
        for (DynamicObject confirm : confirms) {
            String specialType = confirm.getString("specialtype");
            if ("02".equals(specialType) && confirm.getString("buyertaxno").equals(saleInfo.getSaleTaxNo())) {
                //需要开具
                needIssueRedConfirmPks.add(confirm.getPkValue());
            } else if (!"02".equals(specialType) && confirm.getString("salertaxno").equals(saleInfo.getSaleTaxNo())) {
                //需要开具
                needIssueRedConfirmPks.add(confirm.getPkValue());
            }
        }
        return needIssueRedConfirmPks;
    }
}
