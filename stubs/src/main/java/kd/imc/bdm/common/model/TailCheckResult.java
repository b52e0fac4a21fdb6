/*
 * Replacement for the other module (kd.imc.bdm): the result of a tail difference check.
 */
package kd.imc.bdm.common.model;

public class TailCheckResult {

    private final boolean checkSuccess;
    private final String failDescription;

    public TailCheckResult(boolean checkSuccess, String failDescription) {
        this.checkSuccess = checkSuccess;
        this.failDescription = failDescription;
    }

    public boolean isCheckSuccess() {
        return checkSuccess;
    }

    public String getFailDescription() {
        return failDescription;
    }
}
