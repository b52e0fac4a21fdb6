/*
 * Replacement for the other module (kd.imc.bdm): a request to merge original bills, and whether
 * bills and their lines are merged.
 */
package kd.imc.bdm.common.dto.merge;

import kd.bos.dataentity.entity.DynamicObject;

public class MergeRequestDTO {

    private boolean mergeBill;
    private boolean mergeBillDetail;
    private DynamicObject[] bills;

    public boolean isMergeBill() {
        return mergeBill;
    }

    public boolean isMergeBillDetail() {
        return mergeBillDetail;
    }

    public DynamicObject[] getBills() {
        return bills;
    }

    public static class Builder {

        private final MergeRequestDTO request = new MergeRequestDTO();

        /** A null flag (not given) means no merging. */
        public Builder mergeBill(Boolean mergeBill) {
            request.mergeBill = Boolean.TRUE.equals(mergeBill);
            return this;
        }

        public Builder mergeBillDetail(Boolean mergeBillDetail) {
            request.mergeBillDetail = Boolean.TRUE.equals(mergeBillDetail);
            return this;
        }

        public Builder bills(DynamicObject[] bills) {
            request.bills = bills;
            return this;
        }

        public MergeRequestDTO build() {
            return request;
        }
    }
}
