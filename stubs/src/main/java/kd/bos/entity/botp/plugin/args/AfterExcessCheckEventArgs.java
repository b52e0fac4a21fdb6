/*
 * Stand-in for the host platform (kd.bos): a source row after the excess check of its write-back; excess refuses the conversion with the message.
 */
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class AfterExcessCheckEventArgs {

    private final DynamicObjectType srcSubMainType;
    private final DynamicObject srcActiveRow;
    private boolean excess;
    private String message;

    public AfterExcessCheckEventArgs(DynamicObjectType srcSubMainType, DynamicObject srcActiveRow) {
        this.srcSubMainType = srcSubMainType;
        this.srcActiveRow = srcActiveRow;
    }

    public DynamicObjectType getSrcSubMainType() {
        return srcSubMainType;
    }

    public DynamicObject getSrcActiveRow() {
        return srcActiveRow;
    }

    public boolean isExcess() {
        return excess;
    }

    public void setExcess(boolean excess) {
        this.excess = excess;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
