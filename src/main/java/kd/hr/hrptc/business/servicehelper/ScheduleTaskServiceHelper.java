/*
 * Stop flags and error text of storage tasks. A task is asked to stop by putting its stop key into
 * the shared cache; the key ends with the id of the subscription or share record, after its last
 * underscore.
 */
package kd.hr.hrptc.business.servicehelper;

import kd.bos.cache.DistributeCache;

public class ScheduleTaskServiceHelper {
    // the length of the errormsg column
    private static final int ERROR_MSG_LENGTH = 2000;

    public static String getStopKey(long id, boolean share) {
        return (share ? "hrptc_share_stop_" : "hrptc_subscribe_stop_") + id;
    }

    public static String getId(String stopKey) {
        return stopKey.substring(stopKey.lastIndexOf('_') + 1);
    }

    public static boolean isStop(String stopKey) {
        return DistributeCache.get(stopKey) != null;
    }

    public static void removeStopCache(String stopKey) {
        DistributeCache.remove(stopKey);
    }

    public static String getErrorMsg(Exception exception) {
        String errorMsg = exception.toString();
        return errorMsg.length() > ERROR_MSG_LENGTH ? errorMsg.substring(0, ERROR_MSG_LENGTH) : errorMsg;
    }
}
