/*
 * Stand-in for the host platform (kd.bos): transactions; here work just runs (one JVM, in-memory store).
 */
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }
}
