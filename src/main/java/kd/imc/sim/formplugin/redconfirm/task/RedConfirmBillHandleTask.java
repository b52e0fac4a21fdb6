/*
 * Deprecated scheduled-task entry point for handling red confirmation bills; both its static
 * dispatchTask and its execute callback have empty bodies, so calling either has no effect.
 */
package kd.imc.sim.formplugin.redconfirm.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.imc.sim.common.dto.RedConfirmBillHandleRequest;
import kd.imc.sim.formplugin.redconfirm.RedConfirmBillListPlugin;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

@Deprecated
public class RedConfirmBillHandleTask extends AbstractTask implements SimFormPluginConstellationUntrans {

    public static void dispatchTask(RedConfirmBillListPlugin listPlugin, RedConfirmBillHandleRequest request) {

    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

    }

}
