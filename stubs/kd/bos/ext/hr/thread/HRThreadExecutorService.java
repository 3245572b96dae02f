/*
 * Stand-in for the platform's thread pool: each task runs on a worker thread of its own, with the
 * caller's request and operation contexts set there.
 */
package kd.bos.ext.hr.thread;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.hr.hrptmc.common.model.thread.RptThreadTaskType;

public class HRThreadExecutorService {
    public static void execute(Runnable task, RptThreadTaskType taskType, RequestContext requestContext,
                               OperationContext operationContext) {
        new Thread(() -> {
            RequestContext.set(requestContext);
            OperationContext.set(operationContext);
            task.run();
        }, taskType.toString()).start();
    }
}
