/*
 * Stand-in for the host platform (kd.bos): the base of the platform's data objects.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
