/*
 * Stand-in for the host platform (kd.bos): a drop-down field's editor with many values (a
 * comma-joined text such as ",a,b,").
 */
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
