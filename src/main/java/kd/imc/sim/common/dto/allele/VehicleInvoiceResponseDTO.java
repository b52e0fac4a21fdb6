/*
 * Adds a vehicle type string to the shared vehicle invoice fields and leaves the inherited fields
 * and accessors as they are.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 机动车销售统一发票查询返回的一张发票
 */
public class VehicleInvoiceResponseDTO extends AllVehicleBillResponseDTO {

    private String vehicleType;

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }
}
