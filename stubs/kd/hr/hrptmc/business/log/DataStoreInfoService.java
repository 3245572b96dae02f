/*
 * Stand-in for the platform's data-store record service. The platform saves the record in the
 * background; this stand-in saves it at once.
 */
package kd.hr.hrptmc.business.log;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.common.model.log.DataStoreInfoModel;

public class DataStoreInfoService {
    public static void asynSaveDataStoreInfo(DataStoreInfoModel model) {
        new HRBaseServiceHelper("hrptmc_datastoreinfo").saveOne(model.getRow());
    }
}
