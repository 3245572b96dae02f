/*
 * Stand-in for the platform's entity utilities.
 */
package kd.hr.hbp.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public class HRBaseUtils {
    public static void setModifyField(DynamicObject object) {
        object.set("modifier", RequestContext.get().getCurrUserId());
        object.set("modifytime", new Date());
    }
}
