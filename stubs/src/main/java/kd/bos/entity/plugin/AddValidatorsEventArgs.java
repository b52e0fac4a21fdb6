/*
 * Stand-in for the host platform (kd.bos): the validators an operation plug-in adds.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {

    private final List<AbstractValidator> validators = new ArrayList<>();

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    public List<AbstractValidator> getValidators() {
        return validators;
    }

    private kd.bos.dataentity.entity.DynamicObject[] dataEntities = new kd.bos.dataentity.entity.DynamicObject[0];

    /** The operation's data objects, before the validators check them. */
    public kd.bos.dataentity.entity.DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(kd.bos.dataentity.entity.DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }
}
