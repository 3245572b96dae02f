/*
 * Stand-in for the platform's data-store record model: the values of a t_hrptmc_datastoreinfo row.
 */
package kd.hr.hrptmc.common.model.log;

import kd.bos.dataentity.entity.DynamicObject;

public class DataStoreInfoModel {
    private final DynamicObject row = new DynamicObject();

    public void setAnObjId(Long anObjId) {
        row.set("anobjid", anObjId);
    }

    public void setReportId(Long reportId) {
        row.set("reportid", reportId);
    }

    public void setBizType(String bizType) {
        row.set("biztype", bizType);
    }

    public void setStoreMode(String storeMode) {
        row.set("storemode", storeMode);
    }

    public void setDataType(String dataType) {
        row.set("datatype", dataType);
    }

    public void setCycle(String cycle) {
        row.set("cycle", cycle);
    }

    public void setStoreKey(String storeKey) {
        row.set("storekey", storeKey);
    }

    public DynamicObject getRow() {
        return row;
    }
}
