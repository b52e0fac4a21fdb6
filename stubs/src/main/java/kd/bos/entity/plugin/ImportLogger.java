/*
 * Stand-in for the host platform (kd.bos): the log of a batch import: the messages by row and the
 * count of rows that failed.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {

    private final List<String> messages = new ArrayList<>();
    private int failed;

    /** A message for the row (its number in the sheet). */
    public ImportLogger log(int rowIndex, String message) {
        messages.add(String.format("第%d行：%s", rowIndex, message));
        return this;
    }

    /** One more row failed. */
    public ImportLogger fail() {
        failed++;
        return this;
    }

    public List<String> getMessages() {
        return messages;
    }

    public int getFailed() {
        return failed;
    }
}
