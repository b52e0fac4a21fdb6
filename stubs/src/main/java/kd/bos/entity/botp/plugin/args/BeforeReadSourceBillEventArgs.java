/*
 * Stand-in for the host platform (kd.bos): the fields read of the source bills before they are written back.
 */
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

public class BeforeReadSourceBillEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
