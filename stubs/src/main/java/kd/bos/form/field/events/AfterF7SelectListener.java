/*
 * Stand-in for the host platform (kd.bos): told after a choice in a basedata field's list.
 */
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent event);
}
