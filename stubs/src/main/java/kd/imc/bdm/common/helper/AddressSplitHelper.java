/*
 * Replacement for the other module (kd.imc.bdm): splits "address phone" and "bank account" texts.
 * The phone (or account) is the last run of digits and dashes at the end, after a blank or not;
 * what is before it, trimmed, is the address (or bank).
 */
package kd.imc.bdm.common.helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

public class AddressSplitHelper {

    private static final Pattern TAIL = Pattern.compile("^(.*?)\\s*([0-9][0-9\\-]*)$", Pattern.DOTALL);

    public static Pair<String, String> splitAddressAndTel(String text) {
        return split(text);
    }

    public static Pair<String, String> splitBankAndName(String text) {
        return split(text);
    }

    private static Pair<String, String> split(String text) {
        String value = text == null ? "" : text.trim();
        Matcher matcher = TAIL.matcher(value);
        return matcher.matches() ? Pair.of(matcher.group(1).trim(), matcher.group(2)) : Pair.of(value, "");
    }
}
