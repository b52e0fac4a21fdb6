/*
 * Stand-in for the host platform (kd.bos): what each event of an operation is given: the batch of
 * data objects and the operation's key.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class OperationArgs {

    private DynamicObject[] dataEntities;
    private final String operationKey;

    public OperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
