/*
 * Stand-in for the host platform (kd.bos): a choice was made in a basedata field's list.
 */
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {

    public AfterF7SelectEvent(Object source) {
        super(source);
    }
}
