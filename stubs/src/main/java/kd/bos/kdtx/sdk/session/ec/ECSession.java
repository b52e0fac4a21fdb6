/*
 * Stand-in for the host platform (kd.bos): a session of eventual consistency (a distributed transaction).
 */
package kd.bos.kdtx.sdk.session.ec;

public class ECSession {

    private final String scenesCode;

    public ECSession(String scenesCode) {
        this.scenesCode = scenesCode;
    }

    public String getScenesCode() {
        return scenesCode;
    }
}
