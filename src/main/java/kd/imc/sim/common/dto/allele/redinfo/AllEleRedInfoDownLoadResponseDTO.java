/*
 * One red information form from an RPA download, with public lowercase fields that are set and
 * read directly. The totals are BigDecimal, while each line stays an untyped fastjson JSONObject,
 * so readers fetch item keys by name and must handle any that are missing.
 */
package kd.imc.sim.common.dto.allele.redinfo;

import java.math.BigDecimal;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * RPA 下载的一张红字信息表（字段同 sim_red_info，明细在 items）
 */
public class AllEleRedInfoDownLoadResponseDTO {

    public String infocode;
    public String salertaxno;
    public String salername;
    public String buyertaxno;
    public String buyername;
    public String invoicetype;
    public String applydate;
    public String originalinvoicecode;
    public String originalinvoiceno;
    public BigDecimal invoiceamount;
    public BigDecimal totaltax;
    public String infostatus;
    public List<JSONObject> items;
}
