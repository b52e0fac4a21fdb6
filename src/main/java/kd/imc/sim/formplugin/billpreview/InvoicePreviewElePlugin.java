/*
 * Fills an electronic invoice preview form from data that the parent view left in its page cache.
 * afterCreateNewData reads the current row number, the JSON list of preview bills cached under
 * "Bill" plus that row, and the selected invoiceIndex. It then passes each bill whose sequence
 * matches, together with a base title chosen by invoice type, to writeEleData. writeEleData shows
 * or hides panels and fields by the bill's specialtype and appends a title suffix. It then writes
 * the header values, adds item rows to one of two grids and, for E04 or E09, adds rows to a
 * freight or traveler grid.
 */
package kd.imc.sim.formplugin.billpreview;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.dto.BillFreightItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillCoBuyerItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillTravlerInfoVo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.sim.common.billpreview.BillPreviewData;
import kd.imc.sim.common.enums.TransportTypeEnum;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

public class InvoicePreviewElePlugin extends AbstractFormPlugin implements SimFormPluginConstellationUntrans {

    /**
     * Runs once the new form's data model exists, so the setValue and createNewEntryRow calls in
     * writeEleData have a model to write into. The parent page cache must hold "CurrentRow" and
     * "invoiceIndex" as integer strings, because Integer.parseInt throws NumberFormatException on
     * a missing or non-numeric value.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        // 展示
        int currentRow = Integer.parseInt(getView().getParentView().getPageCache().get("CurrentRow"));
        // The cache key is built from the row, so a CurrentRow of "3" reads the list stored under
        // "Bill3".
        List<BillPreviewData> datasList = JSON.parseArray(getView().getParentView().getPageCache().get("Bill" + currentRow), BillPreviewData.class);
        int invoiceIndex = Integer.parseInt(getView().getParentView().getPageCache().get("invoiceIndex"));

        // Every bill whose billSeq equals invoiceIndex is written. If several match, each call
        // overwrites the header values and adds more detail rows. If none match, the form keeps
        // its empty values.
        for (BillPreviewData billPreviewData : datasList) {
            if (billPreviewData.getBillSeq() == invoiceIndex) {
                // The base title follows the invoice type of the list's first bill. Any type other
                // than "08xdp" or "10xdp" reaches the empty default, and nothing is written.
                switch (datasList.get(0).getInvoicetype()) {
                    case "08xdp":
                        // 数电票（增值税专用发票）
                        writeEleData(billPreviewData, "\u6570\u7535\u7968\uff08\u589e\u503c\u7a0e\u4e13\u7528\u53d1\u7968\uff09", invoiceIndex, datasList.size());
                        break;
                    case "10xdp":
                        // 数电票（普通发票）
                        writeEleData(billPreviewData, "\u6570\u7535\u7968\uff08\u666e\u901a\u53d1\u7968\uff09", invoiceIndex, datasList.size());
                        break;
                    default:
                }
            }
        }
    }

    /**
     * Visibility is set before the switch because the switch re-shows subsets of the fields hidden
     * on the blanket line. Reversing that order would hide the estate and address fields again for
     * E03, E05 and E06.
     */
    private void writeEleData(BillPreviewData data, String title, int index, int num) {

        String specialtype = data.getSpecialtype();

        // E04 swaps the standard panel for the two transport panels, and every other type shows
        // only flexpanelap13. The traveler panel is shown only for E09.
        getView().setVisible(!"E04".equals(specialtype), new String[]{"flexpanelap13"});// 非货物运输服务的单据
        getView().setVisible("E04".equals(specialtype), new String[]{"flexpanelap131", "flexpanelap132"});// 货物运输服务单据
        getView().setVisible("E09".equals(specialtype), new String[]{"travelersflex"});// 旅客运输服务
        // 不动产共用字段，默认都隐藏
        getView().setVisible(false, new String[]{"estateid", "areaunit", "address", "buildingname"});

        // The equals checks above tolerate a null specialtype, but a switch on a null String
        // throws NullPointerException, so specialtype must be set.
        switch (specialtype) {
            case "E01":// --成品油
                title += " --\u6210\u54c1\u6cb9";
                break;
            case "E03":// --建筑服务
                title += " --\u5efa\u7b51\u670d\u52a1";
                // Construction bills show the address and building columns and hide the
                // specification, unit, quantity and unit price columns.
                getView().setVisible(true, new String[]{"address", "buildingname"});
                getView().setVisible(false, new String[]{"specification", "unit", "num", "unitprice"});
                break;
            case "E04":// --货物运输服务
                title += "--\u8d27\u7269\u8fd0\u8f93\u670d\u52a1";
                break;
            case "E06":// --不动产租赁服务
                title += " --\u4e0d\u52a8\u4ea7\u79df\u8d41\u670d\u52a1";
                // E06 and E05 show the estate id and area unit columns and hide quantity and unit
                // price.
                getView().setVisible(true, new String[]{"estateid", "areaunit"});// 不动产
                // 数量、单价是不动产服务的隐藏字段
                getView().setVisible(false, new String[]{"num", "unitprice"});
                break;
            case "E05":// --不动产销售服务
                title += " --\u4e0d\u52a8\u4ea7\u9500\u552e\u670d\u52a1";
                getView().setVisible(true, new String[]{"estateid", "areaunit"});// 不动产
                // 数量、单价是不动产服务的隐藏字段
                getView().setVisible(false, new String[]{"num", "unitprice"});
                break;
            // Code "02" is the only case without an E prefix, and its suffix is appended with no
            // leading space.
            case "02":
                title += "\uff08\u6536\u8d2d\uff09";
                break;
            case "E09":// --旅客运输服务
                title += " --\u65c5\u5ba2\u8fd0\u8f93\u670d\u52a1";
                break;
            default:
                break;
        }

        this.getView().getModel().setValue("title", title);
        // The displayed position is one-based, while the index parameter is zero-based.
        this.getView().getModel().setValue("index", index + 1);
        this.getView().getModel().setValue("indextotal", num);

        this.getView().getModel().setValue("buyername", data.getBuyername());
        this.getView().getModel().setValue("buyertaxno", data.getBuyertaxno());
        // The form field totalamountpro receives the bill's totalamountbig value.
        this.getView().getModel().setValue("totalamountpro", data.getTotalamountbig());

        this.getView().getModel().setValue("totalamount", data.getTotalamount());
        this.getView().getModel().setValue("salername", data.getSalername());
        this.getView().getModel().setValue("salertaxno", data.getSalertaxno());
        this.getView().getModel().setValue("drawer", data.getDrawer());
        this.getView().getModel().setValue("remark", data.getRemark());

        // The outer loop runs i from 0 to the item count minus one, and the inner loop adds every
        // item whose seq equals i as a string. Rows therefore come out in seq order. Items whose
        // seq is outside that range are never added, and a duplicated seq yields one row per
        // duplicate.
        for (int i = 0; i < data.getItems().size(); i++) {
            for (BillPreviewData.items item : data.getItems()) {

                if (!String.valueOf(i).equals(item.getSeq())) {
                    continue;
                }

                // E04 items go to entryentity1 with field names ending in "1", and all other types
                // go to entryentity.
                if ("E04".equals(specialtype)) {
                    // Values are written through the grid control's model, while the row itself is
                    // created through the form model. The row index it returns selects which row
                    // each setValue targets.
                    IDataModel modelDetail = this.getView().getControl("entryentity1").getModel();
                    int itemIndex = this.getView().getModel().createNewEntryRow("entryentity1");

                    modelDetail.setValue("goodsname1", item.getGoodsname(), itemIndex);
                    modelDetail.setValue("specification1", item.getSpecification(), itemIndex);
                    modelDetail.setValue("unit1", item.getUnit(), itemIndex);
                    modelDetail.setValue("num1", item.getNum(), itemIndex);

                    modelDetail.setValue("unitprice1", item.getUnitprice(), itemIndex);
                    modelDetail.setValue("amount1", item.getAmount(), itemIndex);
                    modelDetail.setValue("taxrate1", item.getTaxrate(), itemIndex);
                    modelDetail.setValue("tax1", item.getTax(), itemIndex);
                } else {
                    IDataModel modelDetail = this.getView().getControl("entryentity").getModel();
                    int itemIndex = this.getView().getModel().createNewEntryRow("entryentity");

                    modelDetail.setValue("goodsname", item.getGoodsname(), itemIndex);
                    // The estate id, area unit, building name and address come from the bill
                    // header and are copied into every row. For E05 and E06, the estate id and
                    // area unit are replaced further down.
                    modelDetail.setValue("estateid", data.getEstateid(), itemIndex);
                    modelDetail.setValue("specification", item.getSpecification(), itemIndex);
                    modelDetail.setValue("areaunit", data.getAreaunit(), itemIndex);
                    modelDetail.setValue("unit", item.getUnit(), itemIndex);
                    modelDetail.setValue("num", item.getNum(), itemIndex);
                    modelDetail.setValue("unitprice", item.getUnitprice(), itemIndex);

                    modelDetail.setValue("buildingname", data.getBuildingname(), itemIndex);// 取单据头上的值
                    // The address is the simple address followed directly by the detail address,
                    // with no separator.
                    modelDetail.setValue("address", data.getSimpleaddress() + data.getDetailaddress(), itemIndex);// 取单据头上的值
                    modelDetail.setValue("amount", item.getAmount(), itemIndex);
                    modelDetail.setValue("taxrate", item.getTaxrate(), itemIndex);
                    modelDetail.setValue("tax", item.getTax(), itemIndex);
                    if ("E05".equals(specialtype) || "E06".equals(specialtype)) {
                        // 按序号在estateSales中取面积单位和estateId
                        for (int j = 0; j < data.getEstatesales().size(); j++) {
                            if (i == j) {
                                modelDetail.setValue("areaunit", data.getEstatesales().get(j).getAreaunit(), itemIndex);//面积单位从estateSale中取出的
                                modelDetail.setValue("estateid", data.getEstatesales().get(j).getEstateId(), itemIndex);
                                break;
                            }
                        }
                    }
                }
            }
        }

        //货物运输服务单独处理
        if ("E04".equals(specialtype)) {
            // Adds one freight row per BillFreightItemVo, in list order, after all item rows.
            IDataModel modelDetail = this.getView().getControl("entryentity2").getModel();
            List<BillFreightItemVo> freights = data.getFreights();
            for (BillFreightItemVo freight : freights) {
                int itemIndex = this.getView().getModel().createNewEntryRow("entryentity2");
                modelDetail.setValue("transporttype", freight.getTransportType(), itemIndex);
                modelDetail.setValue("licenseplate", freight.getLicensePlate(), itemIndex);
                modelDetail.setValue("startplace", freight.getStartPlace(), itemIndex);
                modelDetail.setValue("endplace", freight.getEndPlace(), itemIndex);
                modelDetail.setValue("transportgoods", freight.getTransportGoods(), itemIndex);
            }

        } else if ("E09".equals(specialtype)) {
            IDataModel modelDetail = this.getView().getControl("travelers").getModel();
            List<BillTravlerInfoVo> list = data.getTravelers();
            for (BillTravlerInfoVo travelerInfoVo : list) {
                int itemIndex = this.getView().getModel().createNewEntryRow("travelers");
                modelDetail.setValue("traveler", travelerInfoVo.getTraveler(), itemIndex);
                // The card type code is converted to a display name through the co-buyer type
                // enum, and on a later line the transport type code is converted through
                // TransportTypeEnum.
                modelDetail.setValue("travelercardtype", BillCoBuyerItemVo.CoBuyerTypeEnum.formatNameByCode(travelerInfoVo.getCardType()), itemIndex);
                modelDetail.setValue("travelercardno", travelerInfoVo.getCardNo(), itemIndex);
                // Reformats the travel date from date-time to date only, dropping the time part of
                // a "yyyy-MM-dd HH:mm:ss" value.
                modelDetail.setValue("traveldate", DateUtils.dateFormatStringToString(travelerInfoVo.getTravelDate(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"), itemIndex);
                modelDetail.setValue("travelerstartplace", travelerInfoVo.getStartPlace(), itemIndex);
                modelDetail.setValue("travelerendplace", travelerInfoVo.getEndPlace(), itemIndex);
                modelDetail.setValue("travelertransporttype", TransportTypeEnum.getDescByCode(travelerInfoVo.getTransportType()), itemIndex);
                modelDetail.setValue("travelerseatclass", travelerInfoVo.getSeatClass(), itemIndex);
            }
        }
    }

}
