/*
 * Stand-in for the host platform (kd.bos): the parameters of a service registered in a distributed
 * transaction.
 */
package kd.bos.kdtx.common;

import java.util.LinkedHashMap;

public class Param extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
