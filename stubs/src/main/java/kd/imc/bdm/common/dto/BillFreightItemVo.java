/*
 * Replacement for the other module (kd.imc.bdm): a freight line of a goods transport invoice.
 */
package kd.imc.bdm.common.dto;

public class BillFreightItemVo {

    public String transportType;
    public String licensePlate;
    public String startPlace;
    public String endPlace;
    public String transportGoods;

    public String getTransportType() {
        return transportType;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public String getStartPlace() {
        return startPlace;
    }

    public String getEndPlace() {
        return endPlace;
    }

    public String getTransportGoods() {
        return transportGoods;
    }
}
