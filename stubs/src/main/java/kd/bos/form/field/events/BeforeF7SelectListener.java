/*
 * Stand-in for the host platform (kd.bos): told before a base data field's selection list opens.
 */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
