/*
 * Stand-in for the host platform (kd.bos): the type of a data object, known by its entity or entry name.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType implements kd.bos.dataentity.metadata.IDataEntityType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The head fields that the entity's schema file names (see kd.bos.host.Schema), or for an entry
     * the fields that a schema names for it; a text field holds 255 at most.
     */
    public kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection getProperties() {
        kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection properties = new kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection();
        java.util.Map<String, String[]> fields = kd.bos.host.Schema.of(name).getFields();
        (fields.isEmpty() ? kd.bos.host.Schema.entryFields(name) : fields).forEach((field, type) -> {
            if (!field.contains(".")) {
                properties.add("text".equals(type[0]) ? new kd.bos.entity.property.TextProp(field, 255) : () -> field);
            }
        });
        return properties;
    }
}
