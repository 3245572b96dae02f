/*
 * Stand-in for the platform's part in a run: takes a job and its arguments from the command line,
 * calls the module's class for that job on the database that hr.db.url names and prints what
 * comes back.
 */
package kd.bos.start;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptc.business.share.ReportShareService;
import kd.hr.hrptc.business.share.ShareReportDataStoreService;
import kd.hr.hrptc.business.subscribe.SubscribeRecordService;
import kd.hr.hrptc.business.task.SubscribeScheduleTaskService;
import kd.hr.hrptmc.business.repdesign.RptPermService;

public class ReportCenterStart {
    public static void main(String[] args) throws Exception {
        ReportShareService shareService = ReportShareService.getInstance();
        switch (args[0]) {
            case "subscribed-reports":
                System.out.println(SubscribeRecordService.querySubRefAllReportId());
                break;
            case "shared-reports":
                System.out.println(shareService.queryShareRefAllReportId());
                break;
            case "shares":
                SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
                Date from = args.length > 2 ? day.parse(args[2]) : null;
                Date to = args.length > 3 ? day.parse(args[3]) : null;
                for (DynamicObject share : shareService.queryShareData(Long.valueOf(args[1]), from, to)) {
                    System.out.println(Stream.of("id", "reportname", "createtime", "shareuser.name", "esindex", "count")
                            .map(share::getString).collect(Collectors.joining(", ")));
                }
                break;
            case "clear-shares":
                shareService.clearEsIdx(ids(args[1]).stream().collect(Collectors.toSet()));
                break;
            case "subscribe":
                Map<String, Object> params = new HashMap<>();
                params.put("reportId", Long.valueOf(args[1]));
                params.put("subscribeId", ids(args[2]));
                // the worker thread keeps the program running until the job ends
                new SubscribeScheduleTaskService().execute(params);
                break;
            case "share":
                Long reportId = Long.valueOf(args[1]);
                Long shareId = Long.valueOf(args[2]);
                DynamicObject[] shares = new HRBaseServiceHelper("hrptmc_sharerecord")
                        .query("id", new QFilter[] {new QFilter("id", "=", shareId)});
                long userId = RequestContext.get().getCurrUserId();
                new ShareReportDataStoreService(reportId, shareId, shares.length == 0 ? null : shares[0],
                        RptPermService.getRptPerm(userId, reportId), RptPermService.getQueryFieldPerm(userId, reportId))
                        .execute();
                break;
            default:
                System.out.println("jobs: subscribed-reports, shared-reports, shares REPORT [FROM [TO]], "
                        + "clear-shares ID[,ID...], subscribe REPORT RECORD[,RECORD...], share REPORT SHARE");
        }
    }

    private static List<Long> ids(String ids) {
        return Arrays.stream(ids.split(",")).map(Long::valueOf).collect(Collectors.toList());
    }
}
