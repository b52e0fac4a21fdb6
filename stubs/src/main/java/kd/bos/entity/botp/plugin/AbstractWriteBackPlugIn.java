/*
 * Stand-in for the host platform (kd.bos): a write-back plug-in of a conversion rule. The host
 * (kd.bos.host.Convert) calls beforeReadSourceBill, afterExcessCheck for each source row written
 * back, afterSaveSourceBill and finishWriteBack.
 */
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.FinishWriteBackEventArgs;

public abstract class AbstractWriteBackPlugIn {

    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
    }

    public void afterExcessCheck(AfterExcessCheckEventArgs e) {
    }

    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
    }

    public void finishWriteBack(FinishWriteBackEventArgs e) {
    }
}
