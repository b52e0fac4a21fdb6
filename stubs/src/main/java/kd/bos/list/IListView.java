/*
 * Stand-in for the host platform (kd.bos): a list of bills: a view whose main control is the bill list billlistap.
 */
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    ListSelectedRowCollection getSelectedRows();

    ListSelectedRow getCurrentSelectedRowInfo();

    String getBillFormId();

    List<Long> getSelectedMainOrgIds();

    void clearSelection();

    void refresh();
}
