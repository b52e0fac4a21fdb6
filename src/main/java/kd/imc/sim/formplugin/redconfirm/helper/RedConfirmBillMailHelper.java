package kd.imc.sim.formplugin.redconfirm.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 红字确认单待确认邮件提醒
 */
public class RedConfirmBillMailHelper {

    private static final String PUSH_RECORD = "sim_confirm_mail_record";

    /**
     * 删除推送记录（redconfirmbill 为红字确认单）：传入确认单时删除这些确认单的记录；
     * 传 null 时删除确认单已不存在或已不再待对方确认（02、03 以外）的记录
     */
    public static void deletePushRecord(List<Object> redConfirmPks) {
        if (redConfirmPks != null) {
            DeleteServiceHelper.delete(PUSH_RECORD, new QFilter("redconfirmbill", "in", redConfirmPks).toArray());
            return;
        }
        List<Object> waiting = QueryServiceHelper.query("sim_red_confirm_bill", "id",
                new QFilter("confirmstatus", "in", new String[]{"02", "03"}).toArray())
                .stream().map(o -> o.get("id")).collect(Collectors.toList());
        DeleteServiceHelper.delete(PUSH_RECORD, new QFilter("redconfirmbill", "not in", waiting).toArray());
    }
}
