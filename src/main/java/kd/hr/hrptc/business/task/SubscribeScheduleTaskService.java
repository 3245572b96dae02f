/*
 * Runs a report's subscription storage job on a worker thread. It loads the pending tasks for the
 * given subscription records and marks them. It then works out each subscriber's report and field
 * permissions and unions them into filters for a single shared storage run, which
 * SubscribeDataStoreService carries out. The union methods fill the per-user maps as a side
 * effect, and setQFilter then serializes those maps onto each task, so the union methods must run
 * first. Tasks are saved before the storage run starts. Any exception marks every loaded task as
 * failed.
 */
package kd.hr.hrptc.business.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.hr.thread.HRThreadExecutorService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hrptc.business.datastore.SubscribeDataStoreService;
import kd.hr.hrptc.business.servicehelper.ReportCenterServiceHelper;
import kd.hr.hrptc.business.servicehelper.ScheduleTaskServiceHelper;
import kd.hr.hrptc.common.constant.subscribe.ReportSubscribeConstants;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.business.repdesign.RptPermService;
import kd.hr.hrptmc.common.model.thread.RptThreadTaskType;
import kd.hr.hrptmc.common.model.thread.RptThreadTaskTypeEnum;

/**
 * 订阅入库任务调度
 */
public class SubscribeScheduleTaskService implements ReportSubscribeConstants {
    private static final Log LOGGER = LogFactory.getLog(SubscribeScheduleTaskService.class);

    public SubscribeScheduleTaskService() {
    }

    /**
     * 订阅任务
     * @param map params:reportId 报表id、subscribeId 订阅记录id
     */
    public void execute(Map<String, Object> map) {
        RptThreadTaskType taskType = new RptThreadTaskType(RptThreadTaskTypeEnum.REPORT_SUBSCRIBE);
        HRThreadExecutorService.execute(() -> {
            // Declared outside the try block so the catch block can mark whichever tasks were
            // loaded.
            DynamicObject[] tasks = null;
            try {
                Long reportId = (Long)map.get("reportId");
                // Raw cast: the 'subscribeId' entry is expected to hold a List of Long record ids.
                List<Long> subscribeIdList = (List)map.get("subscribeId");
                tasks = getTasks(subscribeIdList);
                // When no task has status 0, nothing runs and nothing is saved.
                if (tasks.length != 0) {
                    String traceId = RequestContext.get().getTraceId();
                    for (DynamicObject task : tasks) {
                        // Status 5 and the current trace id are set before any permission lookup.
                        // They are persisted by saveTasks below.
                        task.set("runstatus", "5");
                        task.set("traceid", traceId);
                    }

                    Map<Long, QFilter> userFilterMap = Maps.newHashMapWithExpectedSize(tasks.length);
                    Map<Long,Map<String,QFilter>> userF7FilterMap = Maps.newHashMapWithExpectedSize(tasks.length);
                    // Seeds one key per distinct user with a null value, so tasks of the same user
                    // share one entry. The union methods below replace the nulls.
                    for (DynamicObject task : tasks) {
                        userFilterMap.put(task.getLong("user.id"), null);
                        userF7FilterMap.put(task.getLong("user.id"), null);
                    }

                    // 多个订阅人数据权限取并集
                    QFilter permissionQFilter = getPermissionQFilter(userFilterMap, reportId);
                    Map<String,QFilter> f7PermissionQFilter = getF7PermissionQFilter(userF7FilterMap, reportId);
                    // 将每个订阅人的数据权限写入各自的任务
                    setQFilter(reportId, tasks, userFilterMap, userF7FilterMap);
                    // Persists the status, trace ids and serialized filters before the storage run
                    // starts.
                    ReportCenterServiceHelper.saveTasks(tasks);
                    // One storage run serves all subscribers with the unioned filters. Each user's
                    // own filters stay on that user's tasks.
                    SubscribeDataStoreService subscribeDataStoreService = new SubscribeDataStoreService(reportId, tasks, permissionQFilter, f7PermissionQFilter);
                    subscribeDataStoreService.execute();
                }
            } catch (Exception ex) {
                LOGGER.error("SubscribeScheduleTaskService_execute_error:", ex);
                if (tasks != null) {
                    this.writeErrorLog(tasks, ex);
                }
            }

        }, taskType, RequestContext.get(), OperationContext.get());
    }
    /**
     * Writes each subscriber's own report filter and field filters onto that subscriber's task,
     * using the maps filled by getPermissionQFilter and getF7PermissionQFilter. A null filter
     * leaves the matching task field unchanged.
     */
    private void setQFilter(long reportId, DynamicObject[] tasks, Map<Long, QFilter> userFilterMap, Map<Long, Map<String, QFilter>> userF7FilterMap) {
        for (DynamicObject task : tasks) {
            long userId = task.getLong("user.id");
            QFilter qFilter = userFilterMap.get(userId);
            Map<String, QFilter> stringQFilterMap = userF7FilterMap.get(userId);
            if (qFilter != null) {
                task.set("dataqfilter", qFilter.toSerializedString());
            }
            if (stringQFilterMap != null) {
                Map<String, String> serialMap = Maps.newHashMapWithExpectedSize(stringQFilterMap.size());
                for (Map.Entry<String, QFilter> entry : stringQFilterMap.entrySet()) {
                    QFilter value = entry.getValue();
                    // Null field filters are left out of the JSON map instead of being serialized.
                    if (value != null) {
                        serialMap.put(entry.getKey(), value.toSerializedString());
                    }
                }
                task.set("f7qfilter", SerializationUtils.toJsonString(serialMap));
            }
            // admorgf7qfilter
            setAdminOrgF7QFilter(reportId, userId, stringQFilterMap,task);
        }
    }

    private void setAdminOrgF7QFilter(long reportId, long userId, Map<String, QFilter> f7QFilterMap, DynamicObject task) {
        // Runs only when the user has a field-permission map. Its keys are the field aliases
        // checked for admin-org fields.
        if (f7QFilterMap == null) {
            return;
        }
        List<String> fieldAliasList = new ArrayList<>(f7QFilterMap.keySet());
        Map<String, Long> fieldIdMap = AnalyseObjectService.getInstance().queryAdminOrgFieldIdByFieldAlias(reportId, fieldAliasList);
        // None of the user's fields is an admin-org field, so admorgf7qfilter is left unset.
        if (fieldIdMap.isEmpty()) {
            return;
        }
        boolean isSuperUser = PermissionServiceHelper.isSuperUser(userId);
        Map<String, Map<Long,String>> adminOrgF7QFilterMap = Maps.newHashMapWithExpectedSize(16);
        fieldIdMap.forEach((fieldAlias,fieldId)->{
            LOGGER.info("getReportCenterF7PermQFilters getAdminOrgStruct userId = {},reportId = {},fieldId = {}",userId, reportId, fieldId);
            // 获取管理范围
            List<Long> structIds;
            // A super user gets an empty struct list, so each admin-org field maps to an empty
            // rule map. For example, two fields give {a:{}, b:{}}, and that result is still
            // written.
            if (!isSuperUser) {
                structIds = Lists.newArrayList(RptPermService.getStructIds(userId, reportId, fieldId));
            }else{
                structIds = Lists.newArrayListWithExpectedSize(0);
            }
            Map<Long, String> structQFilter = Maps.newHashMapWithExpectedSize(structIds.size());
            // 从权限引擎获取权限规则
            for (Long structId : structIds) {
                // 获取规则
                if (!isSuperUser) {
                    // Fetches the rule for each struct id and stores it as a serialized string.
                    // Structs without a rule are left out.
                    QFilter qFilter = RptPermService.getQueryFieldPerm(userId, reportId, fieldId, structId);
                    LOGGER.debug("getReportCenterF7PermQFilters getQueryFieldPerm qFilter={}",qFilter);
                    if (qFilter != null) {
                        structQFilter.put(structId, qFilter.toSerializedString());
                    }
                }
            }
            // 封装规则
            adminOrgF7QFilterMap.put(fieldAlias, structQFilter);
        });
        LOGGER.info("ReportShareConfigService getReportCenterF7PermQFilters adminorg: {}", adminOrgF7QFilterMap);
        // Never empty when fieldIdMap was non-empty, because every alias is put, even with an
        // empty rule map.
        if (!adminOrgF7QFilterMap.isEmpty()) {
            task.set("admorgf7qfilter", SerializationUtils.toJsonString(adminOrgF7QFilterMap));
        }
    }


    /**
     * Fetches each user's report permission and ORs the permissions together. It also writes each
     * user's own filter back into userFilterMap for setQFilter. Replacing values of existing keys
     * during iteration is not a structural change, so the loop continues normally.
     */
    private QFilter getPermissionQFilter(Map<Long, QFilter> userFilterMap, Long reportId) {
        // 合并各订阅人的数据权限
        QFilter qFilter = null;
        for (Map.Entry<Long, QFilter> entry : userFilterMap.entrySet()) {
            QFilter rptPerm = RptPermService.getRptPerm(entry.getKey(), reportId);
            // Example: user A gives f and user B gives g, so the result is a copy of f with g ORed
            // into it. If A gives null and B gives g, then a copy of g becomes the result; a null
            // after f leaves the result f.
            if (qFilter != null && rptPerm!= null) {
                qFilter.or(rptPerm);
            }else {
                qFilter = rptPerm == null ? qFilter : rptPerm.copy();
            }
            userFilterMap.put(entry.getKey(),rptPerm);
        }
        return qFilter;
    }
    private Map<String, QFilter> getF7PermissionQFilter(Map<Long,Map<String,QFilter>> userF7FilterMap, Long reportId){
        // 按字段合并各订阅人的F7权限
        Map<String, QFilter> qFilterMap = null;
        for (Map.Entry<Long, Map<String, QFilter>> entry : userF7FilterMap.entrySet()) {
            // Each user's field permissions are keyed by field alias. A copy of the first user's map,
            // with copies of its filters, starts the running union.
            Map<String, QFilter> queryFieldPerm = RptPermService.getQueryFieldPerm(entry.getKey(), reportId);
            
            if (qFilterMap != null) {
                for (Map.Entry<String, QFilter> permFilterEntry : queryFieldPerm.entrySet()) {
                    QFilter qFilter = qFilterMap.get(permFilterEntry.getKey());
                    // Fields already seen are ORed with this user's filter. Fields new for this
                    // user are added with a copy of this user's filter.
                    if (qFilter != null) {
                        qFilter.or(permFilterEntry.getValue());
                    }else {
                        qFilter = permFilterEntry.getValue().copy();
                    }
                    // 保存结果 数据权限
                    qFilterMap.put(permFilterEntry.getKey(), qFilter);
                }
            }else {
                qFilterMap = Maps.newHashMap(Maps.transformValues(queryFieldPerm, QFilter::copy));
            }
            // Each user's own field map is kept for setQFilter and setAdminOrgF7QFilter.
            userF7FilterMap.put(entry.getKey(),queryFieldPerm);
        }
        return qFilterMap;
    }

    private DynamicObject[] getTasks(List<Long> subscribeIdList) {
        // Picks up only tasks in status 0 of the given records, oldest first.
        // SubscribeDataStoreService gives the first task in this order status 3.
        QFilter[] qFilters = new QFilter[]{new QFilter("subscriberecord.id", "in", subscribeIdList), new QFilter("runstatus", "=", "0")};
        return ReportCenterServiceHelper.SUBSCRIBE_TASK_HELPER.query("id,subscriberecord,user,esindex,runstatus,createtime,starttime,endtime,errormsg,count,traceid,dataqfilter,f7qfilter,admorgf7qfilter", qFilters, "createtime asc");
    }

    /**
     * 发生异常时，更新任务为失败
     */
    private void writeErrorLog(DynamicObject[] tasks, Exception exception) {
        // Every loaded task gets the same message, end time, trace id and status 2, and then all
        // of them are saved together.
        String errorMsg = ScheduleTaskServiceHelper.getErrorMsg(exception);
        Date date = new Date();
        for (DynamicObject task : tasks) {
            task.set("errormsg", errorMsg);
            task.set("endtime", date);
            task.set("traceid", RequestContext.get().getTraceId());
            task.set("runstatus", "2");
        }
        ReportCenterServiceHelper.saveTasks(tasks);
    }
}
