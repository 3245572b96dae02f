/*
 * Stand-in for the platform's permission engine: a super user has a row in t_perm_superuser.
 */
package kd.bos.servicehelper.permission;

import kd.bos.db.DBRoute;
import kd.hr.hbp.common.util.HRDBUtil;

public class PermissionServiceHelper {
    public static boolean isSuperUser(long userId) {
        return HRDBUtil.query(DBRoute.of("hr"), "select 1 from t_perm_superuser where fuserid = ?",
                new Object[] {userId}, rs -> rs.next());
    }
}
