/*
 * A scheduled task entry point whose execute method is deprecated and has an empty body, so each
 * run returns without doing any work.
 */
package kd.imc.sim.formplugin.taxcopyandclear;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class CopyTaxAndRestTask extends AbstractTask {

    @Override
    @Deprecated
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    }
}
