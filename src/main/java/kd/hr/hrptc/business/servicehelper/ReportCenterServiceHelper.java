/*
 * Service helpers of the report centre's entities.
 */
package kd.hr.hrptc.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ReportCenterServiceHelper {
    // 订阅任务
    public static final HRBaseServiceHelper SUBSCRIBE_TASK_HELPER = new HRBaseServiceHelper("hrptmc_subscribetask");

    /**
     * Saves the tasks one after another through the single shared helper of the subscribe task
     * entity.
     */
    public static void saveTasks(DynamicObject[] tasks) {
        SUBSCRIBE_TASK_HELPER.save(tasks);
    }
}
