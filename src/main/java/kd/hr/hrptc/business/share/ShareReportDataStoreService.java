/*
 * Finishes a one-off share run of a report. A single share record owns the run, so one stop key
 * derived from the share id decides whether that record ends as stopped or as completed with the
 * new index. writeCount and endExecute update the share record only when one was supplied. The
 * data-store record is written in every case.
 */
package kd.hr.hrptc.business.share;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.EsCommonUtils;
import kd.hr.hrptc.business.datastore.AbstractCenterDataStoreService;
import kd.hr.hrptc.business.servicehelper.ScheduleTaskServiceHelper;
import kd.hr.hrptc.common.constant.share.ReportShareConstants;
import kd.hr.hrptmc.business.log.DataStoreInfoService;
import kd.hr.hrptmc.common.model.log.DataStoreInfoModel;

public class ShareReportDataStoreService extends AbstractCenterDataStoreService implements ReportShareConstants {
    private final HRBaseServiceHelper shareHelper;
    private final Long shareId;
    private final DynamicObject shareDy;
    private List<String> stopKeyList;

    public ShareReportDataStoreService(Long reportId, Long shareId, DynamicObject shareDy, QFilter permissionQFilter,
                                       Map<String, QFilter> f7PermissionQFilter) {
        super(reportId, permissionQFilter, f7PermissionQFilter);
        shareHelper = new HRBaseServiceHelper("hrptmc_sharerecord");
        this.shareId = shareId;
        this.shareDy = shareDy;
    }

    @Override
    protected String generateEsIndex() {
        return EsCommonUtils.getIndexNamePrefix("hr") + "_" + "share" + "_" + report.getString("number").toLowerCase(Locale.ROOT) + "_" + System.currentTimeMillis();
    }

    @Override
    protected String generateBaseDataEsIndex(String esIndex) {
        return esIndex + "_basedata";
    }
    @Override
    protected void endExecute() {
        Date date = new Date();
        List<String> stopKeyList = getStopKeyList();
        // 一次执行只有一个stopKey
        if (shareDy != null) {
            for (String stopKey : stopKeyList) {
                // Stopped: status 4 is set and no index is recorded. The stop flag is removed once
                // it has been read.
                if (ScheduleTaskServiceHelper.isStop(stopKey)) {
                    shareDy.set("runstatus", "4");
                    // 移除缓存标识
                    ScheduleTaskServiceHelper.removeStopCache(stopKey);
                } else {
                    // Completed: status 3 is set and the record points at this run's index.
                    shareDy.set("runstatus", "3");
                    shareDy.set("esindex", this.esIndex);
                }
                shareDy.set("endtime", date);
            }
            // Saved only when a share record exists. With a null shareDy, nothing is written to
            // the share table.
            shareHelper.saveOne(this.shareDy);
        }
        // Runs whether or not shareDy is null, so a store record is logged even when there is no
        // share row.
        saveDataStoreInfo();
    }
    private void saveDataStoreInfo() {
        DataStoreInfoModel dslm = new DataStoreInfoModel();
        dslm.setAnObjId(report.getLong("anobjid.id"));
        dslm.setReportId(report.getLong("id"));
        dslm.setBizType("share");
        dslm.setStoreMode("es");
        dslm.setDataType("report");
        // Fixed to 'once', whereas the subscription service copies the cycle from the subscription
        // record.
        dslm.setCycle("once");
        dslm.setStoreKey(this.esIndex);
        DataStoreInfoService.asynSaveDataStoreInfo(dslm);
    }


    @Override
    protected List<String> getStopKeyList() {
        if (stopKeyList == null) {
            stopKeyList = Lists.newArrayListWithExpectedSize(1);
            // Passes true here, where the subscription service passes false when it builds its
            // keys.
            String stopKey = ScheduleTaskServiceHelper.getStopKey(shareId, true);
            stopKeyList.add(stopKey);
        }
        return stopKeyList;
    }

    @Override
    protected void writeCount(int count) {
        super.writeCount(count);
        // The same null guard as in endExecute: without a share record, only the inherited
        // writeCount runs.
        if (this.shareDy != null) {
            this.shareDy.set("count", count);
        }
    }
}
