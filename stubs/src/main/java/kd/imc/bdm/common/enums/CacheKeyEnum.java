/*
 * Replacement for the other module (kd.imc.bdm): the settings read through ImcConfigUtil, each a
 * type and a key.
 */
package kd.imc.bdm.common.enums;

public enum CacheKeyEnum {

    SIM_ORIGINAL_BILL_AUTH_LIMIT("sim_original_bill", "auth_limit"),
    SIM_ORIGINAL_BILL_SAVE_LIMIT("sim_original_bill", "save_limit"),
    SIM_ORIGINAL_BILL_SUB_LIMIT("sim_original_bill", "sub_limit"),
    /** Characters, split by commas, taken out of imported item names and specifications. */
    SIM_REPLACE_SPCIAL_CHARACTERS("sim", "replace_special_characters"),
    /** "1": the invoices offered to fill in are not narrowed to those not yet filled in. */
    SIM_RELATE_INV_SIMPLE_FILTER("sim", "relate_inv_simple_filter"),
    /** "1": an invoice filled in on a bill line need not equal the line's total. */
    FORCE_CHECK_ITEM_AMOUNT("sim", "force_check_item_amount"),
    /** "1": log the details of bill conversions. */
    LOG_BOTP_DETAIL("sim", "log_botp_detail"),
    /** "1": an invoice without system source takes that of the red information the buyer downloaded. */
    INVOICE_SYSTEMSOURCE_FROM_BUYER_RED_INFO("sim", "systemsource_from_buyer_red_info"),
    /** How many async issue records one run of the async issue task takes (default 500). */
    ASYNC_ISSUE_INVOICE_QUERY_COUNT("async_issue_invoice", "query_count");

    private final String configType;
    private final String configKey;

    CacheKeyEnum(String configType, String configKey) {
        this.configType = configType;
        this.configKey = configKey;
    }

    public String getConfigType() {
        return configType;
    }

    public String getConfigKey() {
        return configKey;
    }
}
