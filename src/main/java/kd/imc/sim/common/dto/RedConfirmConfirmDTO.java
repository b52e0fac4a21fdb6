/*
 * Carries the lookup data for deciding on automatic confirmation: tax numbers, organisation names,
 * tax-number-to-organisation mapping and two identity flags. The collections start null, unlike
 * the other DTOs, so readers must check them or set them first. Both flags start false.
 */
package kd.imc.sim.common.dto;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 红字确认单自动确认的条件：可确认的对方税号、组织的企业名称、税号对应的主组织、身份
 */
public class RedConfirmConfirmDTO {

    /**
     * Set of counterpart tax numbers; membership is an exact string match.
     */
    private Set<String> otherTaxNos;
    /**
     * Keyed by organisation id (Long), so a lookup with an Integer or String key finds nothing.
     */
    private Map<Long, String> orgEpNameMap;
    private Map<String, DynamicObject> taxNoOrgMap;
    /**
     * Both flags use get-style getters rather than is-style ones, which matters to any bean tool
     * that looks for isX.
     */
    private boolean allIdentity;
    private boolean sellerIdentity;

    public Set<String> getOtherTaxNos() {
        return otherTaxNos;
    }

    public void setOtherTaxNos(Set<String> otherTaxNos) {
        this.otherTaxNos = otherTaxNos;
    }

    public Map<Long, String> getOrgEpNameMap() {
        return orgEpNameMap;
    }

    public void setOrgEpNameMap(Map<Long, String> orgEpNameMap) {
        this.orgEpNameMap = orgEpNameMap;
    }

    public Map<String, DynamicObject> getTaxNoOrgMap() {
        return taxNoOrgMap;
    }

    public void setTaxNoOrgMap(Map<String, DynamicObject> taxNoOrgMap) {
        this.taxNoOrgMap = taxNoOrgMap;
    }

    public boolean getAllIdentity() {
        return allIdentity;
    }

    public void setAllIdentity(boolean allIdentity) {
        this.allIdentity = allIdentity;
    }

    public boolean getSellerIdentity() {
        return sellerIdentity;
    }

    public void setSellerIdentity(boolean sellerIdentity) {
        this.sellerIdentity = sellerIdentity;
    }
}
