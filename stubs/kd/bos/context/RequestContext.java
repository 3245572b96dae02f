/*
 * Stand-in for the platform's request context: one per thread, with a trace id of its own; the
 * current user is the one that the setting hr.user.id names (default 1).
 */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);
    private final String traceId = UUID.randomUUID().toString();
    private final long currUserId = Long.getLong("hr.user.id", 1L);

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public String getTraceId() {
        return traceId;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
