/*
 * Lists every report id referenced by at least one subscription record. It reads the table with
 * plain SQL on the hr route, and distinct makes each id appear once.
 */
package kd.hr.hrptc.business.subscribe;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;

/**
 * 报表订阅记录
 */
public class SubscribeRecordService {
    private static final String entitySubscribeRecord = "hrptmc_subscriberecord";
    private static final HRBaseServiceHelper subRecordService = new HRBaseServiceHelper(entitySubscribeRecord);

    public static List<Long> querySubRefAllReportId() {
        String sql = "select distinct freportid from t_hrptmc_subscriberecord";
        // The callback builds the list itself, so a table with no rows yields an empty list.
        return HRDBUtil.query(DBRoute.of("hr"), sql, null, rs -> {
            List<Long> reportList = new ArrayList<>(10);
            while (rs.next()) {
                reportList.add(rs.getLong("freportid"));
            }
            return reportList;
        });
    }
}
