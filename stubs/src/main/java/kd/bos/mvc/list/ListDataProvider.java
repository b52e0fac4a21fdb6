/*
 * Stand-in for the host platform (kd.bos): what reads a list's rows: the stored records of the
 * list's entity that pass the list's filters, a page at a time.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private String entity;
    private List<QFilter> filters = new ArrayList<>();

    /** The list binds the provider to its entity and filters before it reads. */
    public void bind(String entity, List<QFilter> filters) {
        this.entity = entity;
        this.filters = filters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = Store.find(entity, filters.toArray(new QFilter[0]));
        DynamicObjectCollection page = new DynamicObjectCollection(new DynamicObjectType(entity), null);
        for (int i = start; i < rows.size() && i - start < limit; i++) {
            page.add(rows.get(i));
        }
        return page;
    }
}
