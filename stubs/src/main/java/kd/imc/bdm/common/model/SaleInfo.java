/*
 * Replacement for the other module (kd.imc.bdm): the seller of an org: its enterprise
 * (bdm_enterprise_baseinfo), tax number and name.
 */
package kd.imc.bdm.common.model;

import kd.bos.dataentity.entity.DynamicObject;

public class SaleInfo {

    private final DynamicObject dynamicObject;

    public SaleInfo(DynamicObject enterprise) {
        this.dynamicObject = enterprise;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public String getSaleTaxNo() {
        return dynamicObject.getString("number");
    }

    public String getSaleName() {
        return dynamicObject.getString("name");
    }
}
