/*
 * Replacement for the other module (kd.imc.bdm): the batch push strategies (bdm_batch_push_setting:
 * salertaxno, pushtype email and/or sms); the seller's strategy, or none.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BatchPushMailSettingHelper {

    public static DynamicObject matchBatchPushMailSetting(DynamicObject invoice) {
        return BusinessDataServiceHelper.loadSingle("bdm_batch_push_setting", "salertaxno,pushtype",
                new QFilter("salertaxno", "=", invoice.getString("salertaxno")).toArray());
    }
}
