/*
 * Stand-in for the host platform (kd.bos): the metadata of an entity, known by its name.
 */
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}
