/*
 * Stand-in for the host platform (kd.bos): parameters of a registered service, as names and values.
 */
package kd.bos.kdtx.common;

public class CommonParam extends Param {

    private static final long serialVersionUID = 1L;
}
