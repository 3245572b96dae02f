/*
 * Stand-in for the platform's analysis object service, on t_hrptmc_anobjfield.
 */
package kd.hr.hrptmc.business.anobj;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.hr.hbp.common.util.HRDBUtil;

public class AnalyseObjectService {
    private static final AnalyseObjectService INSTANCE = new AnalyseObjectService();

    public static AnalyseObjectService getInstance() {
        return INSTANCE;
    }

    /**
     * The admin org fields among the given aliases of the report's analysis object: alias -> field id.
     */
    public Map<String, Long> queryAdminOrgFieldIdByFieldAlias(Long reportId, List<String> fieldAliases) {
        String sql = "select f.falias, f.fid from t_hrptmc_anobjfield f join t_hrptmc_report r"
                + " on r.fanobjidid = f.fanobjid where r.fid = ? and f.fadminorg = true";
        return HRDBUtil.query(DBRoute.of("hr"), sql, new Object[] {reportId}, rs -> {
            Map<String, Long> fieldIds = new HashMap<>();
            while (rs.next()) {
                if (fieldAliases.contains(rs.getString(1))) {
                    fieldIds.put(rs.getString(1), rs.getLong(2));
                }
            }
            return fieldIds;
        });
    }
}
