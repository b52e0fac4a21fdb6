/*
 * Stand-in for the host platform (kd.bos): a text field of an entity with its most length.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class TextProp implements IDataEntityProperty {

    private final String name;
    private final int maxLenth;

    public TextProp(String name, int maxLenth) {
        this.name = name;
        this.maxLenth = maxLenth;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getMaxLenth() {
        return maxLenth;
    }
}
