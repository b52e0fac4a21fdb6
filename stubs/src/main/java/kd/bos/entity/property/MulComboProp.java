/*
 * Stand-in for the host platform (kd.bos): a multiple-choice combo field with its items.
 */
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;

public class MulComboProp implements IDataEntityProperty {

    private final String name;
    private final List<ValueMapItem> comboItems;

    public MulComboProp(String name, List<ValueMapItem> comboItems) {
        this.name = name;
        this.comboItems = comboItems;
    }

    @Override
    public String getName() {
        return name;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
