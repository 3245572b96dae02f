/*
 * Finishes one storage run of a report for several subscribers at once: generateEsIndex names the
 * search index, and endExecute then records the run's outcome on every subscriber's task row.
 * getStopKeyList derives one stop key per task from its subscription record id. endExecute maps
 * each key back to its task through that same id. writeCount copies the stored row count onto
 * every task, and all tasks are saved together in one batch at the end.
 */
package kd.hr.hrptc.business.datastore;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.EsCommonUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptc.business.servicehelper.ReportCenterServiceHelper;
import kd.hr.hrptc.business.servicehelper.ScheduleTaskServiceHelper;
import kd.hr.hrptc.common.constant.subscribe.ReportSubscribeConstants;
import kd.hr.hrptmc.business.log.DataStoreInfoService;
import kd.hr.hrptmc.common.model.log.DataStoreInfoModel;

public class SubscribeDataStoreService extends AbstractCenterDataStoreService implements ReportSubscribeConstants {

    private static final Log LOGGER = LogFactory.getLog(SubscribeDataStoreService.class);
    // 报表不同订阅人的任务集合
    private final DynamicObject[] tasks;
    private List<String> stopKeyList;

    public SubscribeDataStoreService(
            Long reportId, DynamicObject[] tasks, QFilter permissionQFilter,
            Map<String, QFilter> f7PermissionQFilter) {
        super(reportId, permissionQFilter, f7PermissionQFilter);
        this.tasks = tasks;
    }

    @Override
    public void endExecute() {
        super.endExecute();
        Date date = new Date();
        List<String> stopKeyList = getStopKeyList();
        // The map is keyed by subscription record id. If two tasks share an id, the merge function
        // keeps the first one, so only that task is looked up by the loop below.
        Map<String, DynamicObject> taskMap = Arrays.stream(tasks).collect(Collectors.toMap(task -> task.getString("subscriberecord.id"), task -> task, (first, second) -> first));
        // 第一个任务id
        String topSubscribeId = tasks[0].getString("subscriberecord.id");

        for (String stopKey : stopKeyList) {
            String id = ScheduleTaskServiceHelper.getId(stopKey);
            DynamicObject task = taskMap.get(id);
            // A stop flag takes priority: the task gets status 4 and no esindex. The cached flag
            // is removed once it has been read.
            if (ScheduleTaskServiceHelper.isStop(stopKey)) {
                task.set("runstatus", "4");
                // 移除缓存标识
                ScheduleTaskServiceHelper.removeStopCache(stopKey);
            } else {
                // Only the task that is first in the array gets status 3; every other task that
                // was not stopped gets status 1. Both kinds point at this run's index.
                if (HRStringUtils.equals(id, topSubscribeId)) {
                    task.set("runstatus", "3");
                }else {
                    task.set("runstatus", "1");
                }
                task.set("esindex", this.esIndex);
            }
            // Every task, stopped or not, gets the same end time and a data-store record that
            // names this.esIndex.
            task.set("endtime", date);
            saveDataStoreInfo(task, this.esIndex);
        }
        // Tasks are persisted only here, in one batch, after every status has been set.
        ReportCenterServiceHelper.SUBSCRIBE_TASK_HELPER.save(this.tasks);
    }

    private void saveDataStoreInfo(DynamicObject task, String esIndex) {
        DataStoreInfoModel dslm = new DataStoreInfoModel();
        dslm.setAnObjId(report.getLong("anobjid.id"));
        dslm.setReportId(report.getLong("id"));
        dslm.setBizType("subscribe");
        dslm.setStoreMode("es");
        dslm.setDataType("report");
        dslm.setCycle(task.getString("subscriberecord.cycle"));
        dslm.setStoreKey(esIndex);
        DataStoreInfoService.asynSaveDataStoreInfo(dslm);
    }

    @Override
    public String generateEsIndex() {
        // Example: for report number 'SalRpt' the result is the hr prefix, then
        // '_subscribe_salrpt_', then the current millisecond value. The time suffix makes the name
        // vary from run to run.
        return EsCommonUtils.getIndexNamePrefix("hr") + "_" + "subscribe" + "_" + report.getString("number").toLowerCase(Locale.ROOT) + "_" + System.currentTimeMillis();
    }

    @Override
    protected String generateBaseDataEsIndex(String esIndex) {
        return esIndex + "_basedata";
    }

    @Override
    protected List<String> getStopKeyList() {
        // Built lazily on the first call and reused afterwards. The keys therefore always follow
        // the tasks array fixed in the constructor.
        if (stopKeyList == null) {
            stopKeyList = Lists.newArrayListWithExpectedSize(this.tasks.length);
            for (DynamicObject task : this.tasks) {
                long subscribeId = task.getLong("subscriberecord.id");
                String stopKey = ScheduleTaskServiceHelper.getStopKey(subscribeId, false);
                stopKeyList.add(stopKey);
            }
        }
        return stopKeyList;
    }

    @Override
    protected void writeCount(int count) {
        // All subscribers share the one stored data set, so each task receives the same count.
        super.writeCount(count);
        for (DynamicObject task : tasks) {
            task.set("count", count);
        }
    }
}
