/*
 * Stand-in for the host platform (kd.bos): transactions. The store has none, so a transaction
 * just runs; its handle records whether it was marked for rollback.
 */
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle required() {
        return new TXHandle();
    }
}
