/*
 * Replacement for the other module (kd.imc.bdm): a traveller of a passenger transport invoice.
 */
package kd.imc.bdm.common.dto.allelespecial;

public class BillTravlerInfoVo {

    public String traveler;
    public String cardType;
    public String cardNo;
    /** yyyy-MM-dd HH:mm:ss */
    public String travelDate;
    public String startPlace;
    public String endPlace;
    public String transportType;
    public String seatClass;

    public String getTraveler() {
        return traveler;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getTravelDate() {
        return travelDate;
    }

    public String getStartPlace() {
        return startPlace;
    }

    public String getEndPlace() {
        return endPlace;
    }

    public String getTransportType() {
        return transportType;
    }

    public String getSeatClass() {
        return seatClass;
    }
}
