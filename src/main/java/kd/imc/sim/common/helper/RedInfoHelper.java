/*
 * Reads, checks, downloads and stores red information forms (sim_red_info). Downloads come either
 * from the tax control component through HostModeInvoiceHelper (downloadRedInfo returns Resp93007)
 * or from RPA through AllEleServiceHelper (downloadFromRPA returns MsgResponse).
 * convertRpaRedInfoToDynamicObject hands its data to convertResp93007ToDynamicObject, which splits
 * the resulting entities into save and update lists. RED_INFO_FIELDS and ITEM_FIELDS are the
 * header and line field lists shared by conversion in both directions, so editing them changes
 * download storage and response building together. The check methods throw KDBizException to stop
 * the calling operation.
 */
package kd.imc.sim.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.sim.common.dto.allele.redinfo.AllEleRedInfoDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redinfo.AllEleRedInfoDownLoadResponseDTO;
import kd.imc.sim.common.dto.redinfo.RedInfoDownloadRequestDTO;
import kd.imc.sim.common.model.redinfo.Resp93007;
import kd.imc.sim.common.dto.allele.AllEleRedConfirmBillUploadResponseDTO;

/**
 * 红字信息表
 */
public class RedInfoHelper {

    /** 下载的红字信息表的表头字段与明细（items）字段 */
    private static final String[] RED_INFO_FIELDS = {"infocode", "salertaxno", "salername", "buyertaxno", "buyername", "invoicetype",
        "applydate", "originalinvoicecode", "originalinvoiceno", "invoiceamount", "totaltax", "infostatus"};
    /**
     * Used for red confirmation items, red info items and JSON lines alike, so each value is read
     * and written under the same name on all of them.
     */
    private static final String[] ITEM_FIELDS = {"goodsname", "goodscode", "num", "unitprice", "amount", "taxrate", "tax"};

    /**
     * 红字专票（税控）校验红字信息表（sim_red_info）：存在，价税合计、税额和销方税号与单据一致
     *
     * @param infoCode 红字信息表编号，为空时不校验
     */
    public static void checkRedInfo(String infoCode, DynamicObject bill) {
        // Only red bills (billproperties "-1") of a special invoice type that carry a code are
        // checked; for example, a normal invoice type returns at once.
        if (StringUtils.isBlank(infoCode) || !"-1".equals(bill.getString("billproperties")) || !InvoiceUtils.isSpecialInvoice(bill.getString("invoicetype"))) {
            return;
        }
        String billNo = bill.getString("billno");
        DynamicObject redInfo = BusinessDataServiceHelper.loadSingle("sim_red_info", "infocode,totalamount,totaltax,salertaxno",
                new QFilter("infocode", "=", infoCode).toArray());
        if (redInfo == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s的红字信息表%2$s不存在", "RedInfoHelper_0", "imc-sim-common"), billNo, infoCode));
        }
        // compareTo makes amounts of different scale equal, so 100.00 matches 100.0.
        // Objects.equals lets two null tax numbers match.
        if (redInfo.getBigDecimal("totalamount").compareTo(bill.getBigDecimal("totalamount")) != 0
                || redInfo.getBigDecimal("totaltax").compareTo(bill.getBigDecimal("totaltax")) != 0
                || !Objects.equals(redInfo.getString("salertaxno"), bill.getString("salertaxno"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s的价税合计、税额或销方税号与红字信息表%2$s不一致", "RedInfoHelper_1", "imc-sim-common"), billNo, infoCode));
        }
    }

    /**
     * 税号所属的税务组织（企业为该税号的组织）的 id，没有时为 0
     */
    public static long getTaxOrgId(String taxNo) {
        // Takes two lookups: the enterprise whose number is the tax number, then the org whose
        // epinfo points to it. A miss at either step gives 0.
        DynamicObject enterprise = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "id", new QFilter("number", "=", taxNo).toArray());
        if (enterprise == null) {
            return 0L;
        }
        DynamicObject org = QueryServiceHelper.queryOne("bdm_org", "id", new QFilter("epinfo", "=", enterprise.get("id")).toArray());
        return org == null ? 0L : org.getLong("id");
    }

    /**
     * 单据的操作错误信息
     */
    public static ValidationErrorInfo buildValidationErrorInfo(DynamicObject bill, String message) {
        // Built with an empty first argument, row indexes 0 and 0, the FAIL code, the title "imc"
        // and Error level.
        return new ValidationErrorInfo("", bill.getPkValue(), 0, 0, ErrorType.FAIL.getCode(), "imc", message, ErrorLevel.Error);
    }

    /**
     * 税局返回该蓝票已有红字信息表（16 位编号）时，由红字确认单生成红字信息表（sim_red_info）
     */
    public static void convertRedConfirmBillToRedInfo(DynamicObject redConfirm, AllEleRedConfirmBillUploadResponseDTO response) {
        // A new form copies these header fields from the confirmation. Its infocode comes from the
        // response's confirmation bill number, and its lines are copied field by field with
        // ITEM_FIELDS.
        DynamicObject redInfo = BusinessDataServiceHelper.newDynamicObject("sim_red_info");
        for (String field : new String[]{"org", "applicant", "orderno", "salertaxno", "salername", "buyertaxno", "buyername",
                "originalinvoicecode", "originalinvoiceno", "invoicetype", "invoiceamount", "totaltax", "totalamount"}) {
            redInfo.set(field, redConfirm.get(field));
        }
        redInfo.set("infocode", response.getRedConfirmBillNo());
        for (DynamicObject item : redConfirm.getDynamicObjectCollection("items")) {
            DynamicObject infoItem = redInfo.getDynamicObjectCollection("items").addNew();
            for (String field : ITEM_FIELDS) {
                infoItem.set(field, item.get(field));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{redInfo});
    }

    /** 单据所填的红字信息表编号（逗号分隔）须都是本组织已有的红字信息表 */
    public static void checkRedInfoNotNull(String infoCodes, DynamicObject bill) {
        // Each comma-separated code must exist under the bill's orgid. Checking stops at the first
        // missing one; for example, "X,Y" with only X present throws for Y.
        for (String infoCode : infoCodes.split(",")) {
            QFilter filter = new QFilter("infocode", "=", infoCode).and("org", "=", DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")));
            if (!QueryServiceHelper.exists("sim_red_info", filter.toArray())) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字信息表%s不存在", "RedInfoHelper_2", "imc-sim-common"), infoCode));
            }
        }
    }

    /**
     * 税控组件下载红字信息表（销方、填开日期起止、购方、编号、发票种类），失败时报错
     */
    public static Resp93007 downloadRedInfo(RedInfoDownloadRequestDTO request, long orgId) {
        // Maps the DTO fields to the query keys read by HostModeInvoiceHelper.redInfoDownload:
        // device number, seller tax number, apply-time range, buyer tax number, code and invoice
        // type.
        JSONObject query = new JSONObject();
        query.put("jqbh", request.kjf_sbbh);
        query.put("salertaxno", request.xhf_nsrsbh);
        query.put("applytime_start", request.qstkrq);
        query.put("applytime_end", request.jstkrq);
        query.put("buyertaxno", request.ghf_nsrsbh);
        query.put("infocode", request.xxbbh);
        query.put("invoicetype", request.fpzl);
        MsgResponse response = HostModeInvoiceHelper.redInfoDownload(query);
        // Any non-success code throws with the response's message. Otherwise the response data is
        // parsed into Resp93007.
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            throw new KDBizException(String.format(ResManager.loadKDString("下载失败，%s", "RedInfoHelper_3", "imc-sim-common"), response.getErrorMsg()));
        }
        return JSONObject.parseObject(response.getRespData(), Resp93007.class);
    }

    /**
     * RPA（税务服务平台）下载销方的红字信息表；成功时数据为红字信息表数组
     */
    public static MsgResponse downloadFromRPA(AllEleRedInfoDownLoadRequestDTO request, SaleInfo saleInfo) {
        // Sets the path and seller tax number on the caller's request object. The seller tax
        // number also selects the target for doPostList.
        request.setRequest_path(AllEleInterfaceTypeEnum.RED_INFO_QUERY.getRequestPath());
        request.setSalerTaxNo(saleInfo.getSaleTaxNo());
        AllEleResponseListDTO<JSONObject> response = AllEleServiceHelper.doPostList(saleInfo.getSaleTaxNo(), request, JSONObject.class);
        // A null data list gives null response data, not "null".
        return new MsgResponse(response.getErrcode(), response.getDescription(), response.getData() == null ? null : JSON.toJSONString(response.getData()));
    }

    /**
     * 由红字信息表单据组成下载结果
     */
    public static Resp93007 dynamicObjectBuildResp93007(int total, List<DynamicObject> redInfos) {
        Resp93007 resp = new Resp93007();
        // zjls takes the given total, which can differ from the number of forms passed in.
        resp.setZjls(total);
        for (DynamicObject redInfo : redInfos) {
            JSONObject info = new JSONObject();
            for (String field : RED_INFO_FIELDS) {
                info.put(field, redInfo.get(field));
            }
            JSONArray items = new JSONArray();
            for (DynamicObject item : redInfo.getDynamicObjectCollection("items")) {
                JSONObject line = new JSONObject();
                for (String field : ITEM_FIELDS) {
                    line.put(field, item.get(field));
                }
                items.add(line);
            }
            info.put("items", items);
            // Each header JSON carries its lines under items before it is appended to hzxxb.
            resp.getHzxxb().add(info);
        }
        return resp;
    }

    /**
     * 下载的红字信息表转为单据：按编号已有的更新（update），没有的新增（save），记下组织与设备编号
     */
    public static List<Pair<String, List<DynamicObject>>> convertResp93007ToDynamicObject(List<JSONObject> infos, long orgId, String equipmentNo) {
        List<DynamicObject> saves = new ArrayList<>();
        List<DynamicObject> updates = new ArrayList<>();
        for (JSONObject info : infos) {
            // The first query only finds the id by infocode. The full load by primary key then
            // brings every field and the items entry for updating.
            DynamicObject redInfo = BusinessDataServiceHelper.loadSingle("sim_red_info", "id", new QFilter("infocode", "=", info.getString("infocode")).toArray());
            if (redInfo != null) {
                redInfo = BusinessDataServiceHelper.loadSingle(redInfo.getPkValue(), "sim_red_info");
            }
            (redInfo == null ? saves : updates).add(redInfo == null ? redInfo = BusinessDataServiceHelper.newDynamicObject("sim_red_info") : redInfo);
            for (String field : RED_INFO_FIELDS) {
                // applydate is parsed from text with DateUtils.stringToDate; all other fields are
                // copied as they are.
                redInfo.set(field, "applydate".equals(field) ? DateUtils.stringToDate(info.getString(field)) : info.get(field));
            }
            // org and jqbh are overwritten on updated forms too.
            redInfo.set("org", orgId);
            redInfo.set("jqbh", equipmentNo);
            DynamicObjectCollection items = redInfo.getDynamicObjectCollection("items");
            // Clearing first makes a re-download replace the lines rather than add to them. A
            // missing items array leaves the form with no lines.
            items.clear();
            JSONArray lines = info.getJSONArray("items");
            for (int i = 0; lines != null && i < lines.size(); i++) {
                DynamicObject item = items.addNew();
                for (String field : ITEM_FIELDS) {
                    item.set(field, lines.getJSONObject(i).get(field));
                }
            }
        }
        List<Pair<String, List<DynamicObject>>> pairs = new ArrayList<>();
        // The result order is fixed, with "save" at index 0 and "update" at index 1. Nothing is
        // persisted here.
        pairs.add(Pair.of("save", saves));
        pairs.add(Pair.of("update", updates));
        return pairs;
    }

    /**
     * RPA 下载的红字信息表转为单据，同 convertResp93007ToDynamicObject（无设备编号）
     */
    public static List<Pair<String, List<DynamicObject>>> convertRpaRedInfoToDynamicObject(List<AllEleRedInfoDownLoadResponseDTO> infos, long orgId, SaleInfo saleInfo) {
        List<JSONObject> jsons = new ArrayList<>();
        // Each DTO is turned into a JSONObject by fastjson, and its values are then read by the
        // field names in RED_INFO_FIELDS and items. The equipment number passed on is "".
        infos.forEach(info -> jsons.add((JSONObject) JSON.toJSON(info)));
        return convertResp93007ToDynamicObject(jsons, orgId, "");
    }
}
