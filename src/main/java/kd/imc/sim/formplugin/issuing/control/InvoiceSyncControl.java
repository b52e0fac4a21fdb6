package kd.imc.sim.formplugin.issuing.control;

/**
 * 发票同步
 */
public class InvoiceSyncControl {

    /**
     * 税局发票状态转为本系统的发票状态：01正常→0，02作废→2，03全额红冲→6，04部分红冲→5；其余原样
     */
    public static String transInvoiceStatus(String taxStatus) {
        if (taxStatus == null) {
            return null;
        }
        switch (taxStatus) {
            case "01":
                return "0";
            case "02":
                return "2";
            case "03":
                return "6";
            case "04":
                return "5";
            default:
                return taxStatus;
        }
    }
}
