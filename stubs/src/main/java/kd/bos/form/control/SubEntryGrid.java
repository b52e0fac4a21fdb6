/*
 * Stand-in for the host platform (kd.bos): the grid of a sub-entry, showing the rows under the
 * current row of its parent entry.
 */
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
}
