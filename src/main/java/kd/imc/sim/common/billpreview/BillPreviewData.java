/*
 * Flat holder for one invoice's preview data, with public fields plus getters so it can be written
 * to and read from JSON. All amounts, quantities and rates are kept as text, so no arithmetic or
 * format check happens here. The four lists start empty and the two address fields start as empty
 * strings, while the other text fields start null. Each getter returns the live field, so adding
 * to a list obtained through a getter changes this object.
 */
package kd.imc.sim.common.billpreview;

import java.util.ArrayList;
import java.util.List;

import kd.imc.bdm.common.dto.BillFreightItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillTravlerInfoVo;

/**
 * 单据预览数据：按单据拆出的一张发票（缓存为JSON）
 */
public class BillPreviewData {

    public int billSeq;
    public String invoicetype;
    public String specialtype;
    public String buyername;
    public String buyertaxno;
    public String salername;
    public String salertaxno;
    /** 价税合计（大写） */
    public String totalamountbig;
    /**
     * Plain-text total, kept next to the upper-case written form above.
     */
    public String totalamount;
    public String drawer;
    public String remark;
    public String estateid;
    public String areaunit;
    public String buildingname;
    /**
     * These two default to empty strings, so a missing address renders as blank rather than null.
     */
    public String simpleaddress = "";
    public String detailaddress = "";
    /**
     * The nested line-item class below supplies the element type.
     */
    public List<items> items = new ArrayList<>();
    /**
     * Estate-sale, freight and traveler lists start empty, even for invoices that have no such
     * special content.
     */
    public List<BillEstateSaleItemVo> estatesales = new ArrayList<>();
    public List<BillFreightItemVo> freights = new ArrayList<>();
    public List<BillTravlerInfoVo> travelers = new ArrayList<>();

    public int getBillSeq() {
        return billSeq;
    }

    public String getInvoicetype() {
        return invoicetype;
    }

    public String getSpecialtype() {
        return specialtype;
    }

    public String getBuyername() {
        return buyername;
    }

    public String getBuyertaxno() {
        return buyertaxno;
    }

    public String getSalername() {
        return salername;
    }

    public String getSalertaxno() {
        return salertaxno;
    }

    public String getTotalamountbig() {
        return totalamountbig;
    }

    public String getTotalamount() {
        return totalamount;
    }

    public String getDrawer() {
        return drawer;
    }

    public String getRemark() {
        return remark;
    }

    public String getEstateid() {
        return estateid;
    }

    public String getAreaunit() {
        return areaunit;
    }

    public String getBuildingname() {
        return buildingname;
    }

    public String getSimpleaddress() {
        return simpleaddress;
    }

    public String getDetailaddress() {
        return detailaddress;
    }

    public List<items> getItems() {
        return items;
    }

    public List<BillEstateSaleItemVo> getEstatesales() {
        return estatesales;
    }

    public List<BillFreightItemVo> getFreights() {
        return freights;
    }

    public List<BillTravlerInfoVo> getTravelers() {
        return travelers;
    }

    /**
     * 发票明细行，seq 从0起
     */
    public static class items {

        /**
         * seq is text, so ordering by it is string-based: "10" sorts before "2".
         */
        public String seq;
        public String goodsname;
        public String specification;
        public String unit;
        /**
         * num, unitprice, amount, taxrate and tax are unparsed text taken as given.
         */
        public String num;
        public String unitprice;
        public String amount;
        public String taxrate;
        public String tax;

        public String getSeq() {
            return seq;
        }

        public String getGoodsname() {
            return goodsname;
        }

        public String getSpecification() {
            return specification;
        }

        public String getUnit() {
            return unit;
        }

        public String getNum() {
            return num;
        }

        public String getUnitprice() {
            return unitprice;
        }

        public String getAmount() {
            return amount;
        }

        public String getTaxrate() {
            return taxrate;
        }

        public String getTax() {
            return tax;
        }
    }
}
