/*
 * Replacement for the other module (kd.imc.bdm): values of the mail settings (bdm_mail):
 * sendinvoiceoption (1 the platform's mail, 2 a mailbox of the user's) and mailtempoption (1 the
 * default style, 2 a style of the user's).
 */
package kd.imc.bdm.common.constant.table;

public class MailSettingConstant {

    public enum SendInvoiceOption {
        DEFAULT_MAIL("1"), CUSTOM_MAIL("2");

        private final String value;

        SendInvoiceOption(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum MailTempOption {
        DEFAULT_STYLE("1"), CUSTOM_STYLE("2");

        private final String value;

        MailTempOption(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
