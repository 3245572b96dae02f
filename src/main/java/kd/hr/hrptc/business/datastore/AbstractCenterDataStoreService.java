/*
 * One storage run of a report into the search index. It reads the report's rows, the data of its
 * analysis object, under the run's permission filter and writes them as documents keyed by the
 * analysis object's field aliases; then it writes the base data of each F7 field under that
 * field's permission filter. When every stop key of the run is flagged, nothing is read or
 * written. The subclasses name the indexes, give the stop keys and record the outcome.
 */
package kd.hr.hrptc.business.datastore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.EsCommonUtils;
import kd.hr.hrptc.business.servicehelper.ScheduleTaskServiceHelper;

/**
 * Subclasses must give generateEsIndex the run's index name, generateBaseDataEsIndex a second
 * index name derived from it, and getStopKeyList the keys that can stop the run; writeCount and
 * endExecute may be overridden to record the outcome.
 */
public abstract class AbstractCenterDataStoreService {

    private static final Log LOGGER = LogFactory.getLog(AbstractCenterDataStoreService.class);
    /**
     * Holds id, number and the analysis object reference; storeData reads the entity name through
     * anobjid.entity, so the reference must be loaded along with the report.
     */
    protected final DynamicObject report;
    /**
     * Set at the start of each execute, before anything is stored, so writeCount and endExecute
     * see the run's index name even when the run was stopped and nothing was written.
     */
    protected String esIndex;
    /**
     * May be null; storeData then reads every row of the analysis object.
     */
    private final QFilter permissionQFilter;
    /**
     * Keyed by field alias; an alias without an entry reads all base data of that field. It must
     * not be null once any field has base data, since storeBaseData calls get on it.
     */
    private final Map<String, QFilter> f7PermissionQFilter;

    protected AbstractCenterDataStoreService(Long reportId, QFilter permissionQFilter,
                                             Map<String, QFilter> f7PermissionQFilter) {
        // An unknown reportId gives an empty array, so the [0] throws
        // ArrayIndexOutOfBoundsException in the constructor, before any run.
        this.report = new HRBaseServiceHelper("hrptmc_report").query("id,number,anobjid",
                new QFilter[] {new QFilter("id", "=", reportId)})[0];
        this.permissionQFilter = permissionQFilter;
        this.f7PermissionQFilter = f7PermissionQFilter;
    }

    public void execute() {
        esIndex = generateEsIndex();
        int count = 0;
        // 全部任务已停止时不再入库
        if (!getStopKeyList().stream().allMatch(ScheduleTaskServiceHelper::isStop)) {
            // The same field array drives both the select list of the rows and the choice of base
            // data fields.
            DynamicObject[] fields = new HRBaseServiceHelper("hrptmc_anobjfield").query("id,alias,path,basedata",
                    new QFilter[] {new QFilter("anobj", "=", report.getLong("anobjid.id"))});
            count = storeData(fields);
            storeBaseData(fields);
        }
        writeCount(count);
        endExecute();
    }

    private int storeData(DynamicObject[] fields) {
        QFilter[] qFilters = permissionQFilter == null ? new QFilter[0] : new QFilter[] {permissionQFilter};
        // The select list joins each field's path, e.g. name and dept.name give "name,dept.name";
        // each value is then read back from the row by that same path.
        DynamicObject[] rows = new HRBaseServiceHelper(report.getString("anobjid.entity"))
                .queryOriginalArray(Arrays.stream(fields).map(field -> field.getString("path"))
                        .collect(Collectors.joining(",")), qFilters);
        List<Map<String, Object>> documents = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            // Insertion order keeps each document's keys in field order; two fields with the same
            // alias leave only the later value.
            Map<String, Object> document = new LinkedHashMap<>(fields.length);
            for (DynamicObject field : fields) {
                document.put(field.getString("alias"), row.get(field.getString("path")));
            }
            documents.add(document);
        }
        EsCommonUtils.saveDocuments(esIndex, documents);
        return documents.size();
    }

    private void storeBaseData(DynamicObject[] fields) {
        // All F7 fields share one list and one index; the field key tells base data rows with the
        // same id apart when they come from different fields.
        List<Map<String, Object>> documents = new ArrayList<>(10);
        for (DynamicObject field : fields) {
            String baseData = field.getString("basedata");
            if (baseData == null) {
                continue;
            }
            // 基础资料按字段权限过滤
            QFilter qFilter = f7PermissionQFilter.get(field.getString("alias"));
            QFilter[] qFilters = qFilter == null ? new QFilter[0] : new QFilter[] {qFilter};
            // Only id, number and name are read from the base data entity, whatever the field's
            // path is.
            for (DynamicObject data : new HRBaseServiceHelper(baseData).queryOriginalArray("id,number,name", qFilters)) {
                Map<String, Object> document = new LinkedHashMap<>(4);
                document.put("field", field.getString("alias"));
                document.put("id", data.get("id"));
                document.put("number", data.get("number"));
                document.put("name", data.get("name"));
                documents.add(document);
            }
        }
        // Written once after the loop, also when no field has base data.
        EsCommonUtils.saveDocuments(generateBaseDataEsIndex(esIndex), documents);
    }

    /**
     * count is the number of rows read, one document per row, and 0 for a stopped run.
     */
    protected void writeCount(int count) {
        LOGGER.info("writeCount esIndex = {}, count = {}", esIndex, count);
    }

    protected void endExecute() {
        LOGGER.info("endExecute reportId = {}, esIndex = {}", report.getLong("id"), esIndex);
    }

    protected abstract String generateEsIndex();

    protected abstract String generateBaseDataEsIndex(String esIndex);

    protected abstract List<String> getStopKeyList();
}
