/*
 * Stand-in for the host platform (kd.bos): whether a bill form is new, edited or only viewed.
 */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
