/*
 * Stand-in for the host platform (kd.bos): the query of the source bills: its filters and the fields it reads.
 */
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class AfterBuildQueryParemeterEventArgs {

    private final List<QFilter> qFilters;
    private final List<String> srcFields = new ArrayList<>();

    public AfterBuildQueryParemeterEventArgs(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void addSrcField(String field) {
        if (!srcFields.contains(field)) {
            srcFields.add(field);
        }
    }

    public List<String> getSrcFields() {
        return srcFields;
    }
}
