/*
 * Replacement for the other module (kd.imc.bdm): which of the issuing checks a bill check runs.
 */
package kd.imc.bdm.common.dto;

public class BillCheckProcessDto {

    /** The seller's tax number must belong to a maintained issuing enterprise. */
    private final boolean checkSaler;
    /** Each line's tax rate must be a valid VAT rate. */
    private final boolean checkTaxRate;

    public BillCheckProcessDto(boolean checkSaler, boolean checkTaxRate) {
        this.checkSaler = checkSaler;
        this.checkTaxRate = checkTaxRate;
    }

    public boolean isCheckSaler() {
        return checkSaler;
    }

    public boolean isCheckTaxRate() {
        return checkTaxRate;
    }
}
