/*
 * Stand-in for the platform's report permissions, read from the rule table t_perm_rule: a rule
 * without field filters the report's rows; one with a field (t_hrptmc_anobjfield) filters that
 * field's base data, and with a struct too, the base data in that admin org struct. A user's
 * rules of one kind are ORed.
 */
package kd.hr.hrptmc.business.repdesign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDBUtil;

public class RptPermService {
    private static final String RULES = "select f.falias, r.fproperty, r.fcp, r.fvalue from t_perm_rule r"
            + " left join t_hrptmc_anobjfield f on f.fid = r.ffieldid where r.fuserid = ? and r.freportid = ? and ";

    public static QFilter getRptPerm(Long userId, Long reportId) {
        return rules("r.ffieldid is null", userId, reportId).get(null);
    }

    public static Map<String, QFilter> getQueryFieldPerm(Long userId, Long reportId) {
        return rules("r.ffieldid is not null and r.fstructid is null", userId, reportId);
    }

    public static QFilter getQueryFieldPerm(Long userId, Long reportId, Long fieldId, Long structId) {
        return rules("r.ffieldid = ? and r.fstructid = ?", userId, reportId, fieldId, structId)
                .values().stream().findFirst().orElse(null);
    }

    public static List<Long> getStructIds(Long userId, Long reportId, Long fieldId) {
        return HRDBUtil.query(DBRoute.of("hr"), "select distinct fstructid from t_perm_rule where fuserid = ?"
                + " and freportid = ? and ffieldid = ? and fstructid is not null", new Object[] {userId, reportId, fieldId}, rs -> {
                    List<Long> structIds = new ArrayList<>();
                    while (rs.next()) {
                        structIds.add(rs.getLong(1));
                    }
                    return structIds;
                });
    }

    // field alias (null for report rules) -> the ORed rules
    private static Map<String, QFilter> rules(String condition, Object... params) {
        return HRDBUtil.query(DBRoute.of("hr"), RULES + condition, params, rs -> {
            Map<String, QFilter> rules = new HashMap<>();
            while (rs.next()) {
                rules.merge(rs.getString(1), new QFilter(rs.getString(2), rs.getString(3), rs.getString(4)), QFilter::or);
            }
            return rules;
        });
    }
}
