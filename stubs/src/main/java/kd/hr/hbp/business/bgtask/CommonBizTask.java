// Stand-in for the shared library kd.hr.hbp: the executor of a background task type; taskId is the running task.
package kd.hr.hbp.business.bgtask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class CommonBizTask {

    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
