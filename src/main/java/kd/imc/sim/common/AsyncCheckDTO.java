/*
 * Holds a single pass/fail flag, set in the constructor and changeable through its setter.
 */
package kd.imc.sim.common;

/**
 * 校验结果：是否通过
 */
public class AsyncCheckDTO {

    private boolean success;

    public AsyncCheckDTO(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
