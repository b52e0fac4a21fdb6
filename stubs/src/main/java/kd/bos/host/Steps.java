/*
 * Stand-in for the host platform (kd.bos): plays a user's steps on an open form, a step a line:
 *   set FIELD VALUE              set a field of the head
 *   setrow ROW FIELD VALUE       set a field of an entry row (rows count from 0)
 *   addrow ENTRY                 add an entry row
 *   deleterow ENTRY ROW          delete an entry row
 *   select ENTRY ROW ...         select rows of an entry's grid
 *   f7 FIELD ID                  choose a base data record through the field's F7: before-select
 *                                listeners (filters, cancel), the value, after-select listeners
 *   f7row ROW FIELD ID           the same for the field of an entry row (the row selected in its grid)
 *   click KEY                    click a button (a hidden or disabled one takes no click)
 *   item TOOLBAR ITEM [OPKEY]    click a toolbar item (and run its operation)
 *   op OPKEY                     run an operation from the form
 *   answer CALLBACKID RESULT     answer a confirm box (Yes, No, OK, Cancel)
 *   close FORMID [JSON]          the form shown last with that id returns the JSON (a list without
 *                                JSON: its chosen rows) and closes
 * and on a list:
 *   filter FIELD OPERATOR VALUE  a filter of the list's filter panel (operators as QFilter's)
 *   pick ID ...                  choose the rows of these records
 *   hyperlink FIELD ID           click the field's link on the row of the record
 * and on a form that a form opened:
 *   in FORMID STEP               play the step on the form shown last with that id
 * and on a bill list control of a form:
 *   rowclick KEY ID ...          click the rows of these records in the list control of the key
 *   remove KEY [VALUE]           remove the item of the value (all items without one) from a list of chosen items
 * and on a form with a custom control (a page of its own on the client):
 *   custom EVENT [JSON]          the control sends the event with its arguments (JSON text, {} without)
 * The client's call backs that a step asked for run after it.
 *   entrylink FIELD ID ENTRYID   click the field's link on the row of the record's entry row
 * and on a report:
 *   query                        query again with the filter fields as they are now
 *   rowlink FIELD ROW            click the field's link on a row of the report (from 0)
 * A VALUE is JSON (a number, "text", true, null) or else plain text, as is a number that JSON would
 * write otherwise (026 and 03 stay "026" and "03"); # starts a comment.
 */
package kd.bos.host;

import java.util.Arrays;

import com.alibaba.fastjson.JSON;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;

public final class Steps {

    private Steps() {
    }

    public static void play(FormView view, String steps) {
        for (String line : steps.split("\\R")) {
            String[] words = line.replaceAll("^\\s*#.*", "").trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            switch (words[0]) {
                case "set":
                    view.getModel().setValue(words[1], value(line, 2));
                    break;
                case "setrow":
                    view.getModel().setValue(words[2], value(line, 3), Integer.parseInt(words[1]));
                    break;
                case "addrow":
                    view.getModel().createNewEntryRow(words[1]);
                    break;
                case "deleterow":
                    view.getModel().deleteEntryRow(words[1], Integer.parseInt(words[2]));
                    break;
                case "select":
                    ((EntryGrid) view.getControl(words[1])).selectRows(Arrays.stream(words, 2, words.length).mapToInt(Integer::parseInt).toArray());
                    break;
                case "f7":
                    view.f7Select(words[1], -1, value(line, 2));
                    break;
                case "f7row":
                    view.f7Select(words[2], Integer.parseInt(words[1]), value(line, 3));
                    break;
                case "click":
                    view.click(words[1]);
                    break;
                case "item":
                    view.itemClick(words[1], words[2], words.length > 3 ? words[3] : null);
                    break;
                case "op":
                    view.invokeOperation(words[1]);
                    break;
                case "answer":
                    if (!view.answer(words[1], MessageBoxResult.valueOf(words[2]))) {
                        throw new IllegalArgumentException("no confirm box open with id " + words[1]);
                    }
                    break;
                case "close":
                    FormView child = view.child(words[1]);
                    if (child == null) {
                        throw new IllegalArgumentException("no open form " + words[1]);
                    }
                    if (words.length > 2) {
                        child.returnDataToParent(value(line, 2));
                    }
                    child.close();
                    break;
                case "filter":
                    ((ListView) view).filter(new QFilter(words[1], words[2], value(line, 3)));
                    break;
                case "pick":
                    ((ListView) view).pick((Object[]) Arrays.copyOfRange(words, 1, words.length));
                    break;
                case "hyperlink":
                    ((ListView) view).hyperlink(words[1], words[2]);
                    break;
                case "in":
                    FormView inner = view.child(words[1]);
                    if (inner == null) {
                        throw new IllegalArgumentException("no open form " + words[1]);
                    }
                    play(inner, line.trim().split("\\s+", 3)[2]);
                    break;
                case "rowclick":
                    kd.bos.list.BillList list = view.getControl(words[1]);
                    list.select((Object[]) Arrays.copyOfRange(words, 2, words.length));
                    list.fireListRowClick();
                    break;
                case "remove":
                    ((kd.bos.list.F7SelectedList) view.getControl(words[1])).remove(words.length > 2 ? words[2] : null);
                    break;
                case "entrylink":
                    ((ListView) view).hyperlink(words[1], words[2], words[3]);
                    break;
                case "query":
                    ((ReportView) view).query();
                    break;
                case "rowlink":
                    ((ReportView) view).rowLink(words[1], Integer.parseInt(words[2]));
                    break;
                case "custom":
                    String[] parts = line.trim().split("\\s+", 3);
                    view.customEvent(words[1], parts.length > 2 ? parts[2] : "{}");
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + line);
            }
            view.runClientCallBacks();
        }
    }

    /** The rest of the line after the first n words, as JSON where it parses (a number as written), else as text. */
    private static Object value(String line, int n) {
        String rest = line.trim().split("\\s+", n + 1).length > n ? line.trim().split("\\s+", n + 1)[n] : "";
        try {
            Object parsed = JSON.parse(rest);
            return parsed instanceof Number && !parsed.toString().equals(rest) ? rest : parsed;
        } catch (RuntimeException e) {
            return rest;
        }
    }
}
