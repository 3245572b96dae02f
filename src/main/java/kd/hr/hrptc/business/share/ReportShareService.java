/*
 * Reads and updates report share records. It lists a report's shares that still name an index
 * within an optional creation-time window, blanks the index on chosen shares, and lists every
 * report id that has any share. A single lazily created instance holds one service helper bound to
 * the share record entity.
 */
package kd.hr.hrptc.business.share;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDBUtil;

import org.apache.commons.collections.CollectionUtils;

public class ReportShareService {

    private static final Log LOGGER = LogFactory.getLog(ReportShareService.class);

    private static final String entityNumber = "hrptmc_sharerecord";
    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);

    /**
     * Holder idiom: the instance is created on the first call to getInstance, and JVM class
     * initialization makes this happen once without explicit locking.
     */
    private static class Instance {
        private static final ReportShareService INSTANCE = new ReportShareService();
    }

    public static ReportShareService getInstance() {
        return Instance.INSTANCE;
    }

    public DynamicObject[] queryShareData(Long reportId, Date startTime,
                                          Date endTime) {
        List<QFilter> qFilterList = new ArrayList<>(10);
        qFilterList.add(new QFilter("report", "=", reportId));
        // A cleared index is stored as a single space (clearEsIdx writes one), so this condition
        // leaves cleared shares out.
        qFilterList.add(new QFilter("esindex", "!=", ' '));
        // Either bound may be null, which leaves that side of the time range open.
        if (startTime != null) {
            qFilterList.add(new QFilter("createtime", ">=", startTime));
        }
        if (endTime != null) {
            qFilterList.add(new QFilter("createtime", "<=", endTime));
        }
        return serviceHelper.queryOriginalArray("id,reportname,createtime,"
                        + "shareuser.name,esindex,count",
                qFilterList.toArray(new QFilter[0]));
    }

    /**
     * 根据主键id 清空分享记录的 esindex 字段值
     */
    public void clearEsIdx(Set<Long> pkSet) {
        LOGGER.info("clearEsIdx pkSet:{}", pkSet);
        if (CollectionUtils.isEmpty(pkSet)) {
            return;
        }
        DynamicObject[] dynamicObjects = serviceHelper.query("id,modifier,modifytime,esindex,errormsg",
            new QFilter[] {new QFilter("id", "in", pkSet) });
        if (dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            // A space is written instead of null, which matches the esindex != ' ' condition in
            // queryShareData.
            dynamicObject.set("esindex", " ");
            HRBaseUtils.setModifyField(dynamicObject);
            // 在错误信息前加 clear 标记此次清理
            dynamicObject.set("errormsg", "clear;" + dynamicObject.getString("errormsg"));
        }
        // All matched records are written in one update. Ids with no matching record are skipped
        // without error.
        serviceHelper.update(dynamicObjects);
    }


    public List<Long> queryShareRefAllReportId() {
        // Plain SQL on the hr route. The distinct keyword makes each report id appear once,
        // whatever the number of shares.
        String sql = "select distinct freportid from t_hrptmc_sharerecord";
        return HRDBUtil.query(DBRoute.of("hr"), sql, null, rs -> {
            List<Long> reportList = new ArrayList<>(10);
            while (rs.next()) {
                reportList.add(rs.getLong("freportid"));
            }
            return reportList;
        });
    }

}
