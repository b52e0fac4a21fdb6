/*
 * Stand-in for the host platform (kd.bos): a click on a task in the task list.
 */
package kd.bos.schedule.form.event;

public class ClickEventArgs {
}
