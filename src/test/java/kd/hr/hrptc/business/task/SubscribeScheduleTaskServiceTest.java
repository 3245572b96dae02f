/*
 * Runs SubscribeScheduleTaskService for report 1 with two subscription records, one task each,
 * Ann's and Bob's, each with report rules, F7 rules and, for Bob, an admin org struct rule. One
 * run stores the union of the rows into a single index shared by both tasks, while each task keeps
 * its own serialized filters. Flagging both stop keys first ends the tasks without writing any
 * index and clears the flags; a broken entity marks every task failed with the database error.
 */
package kd.hr.hrptc.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.DistributeCache;
import kd.hr.hrptc.DbTest;
import kd.hr.hrptc.business.servicehelper.ScheduleTaskServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SubscribeScheduleTaskServiceTest extends DbTest {
    @BeforeEach
    void subscribe() throws Exception {
        // Ann, a super user, sees Sales; Bob sees Ops, and in admin org struct 10 only D2.
        sql("INSERT INTO t_hrptmc_subscriberecord VALUES (1, 1, 'day'), (2, 1, 'week')",
                "INSERT INTO t_hrptmc_subscribetask (fid, fsubscriberecordid, fuserid, fcreatetime)"
                        + " VALUES (1, 1, 1, '2026-01-01 00:00:00'), (2, 2, 2, '2026-01-02 00:00:00')",
                "INSERT INTO t_perm_rule VALUES (1, 1, NULL, NULL, 'dept', '=', '1'), (2, 1, NULL, NULL, 'dept', '=', '2'),"
                        + " (1, 1, 2, NULL, 'id', '=', '1'), (2, 1, 2, NULL, 'id', '=', '2'), (2, 1, 2, 10, 'number', '=', 'D2')",
                "INSERT INTO t_perm_superuser VALUES (1)");
    }

    @Test
    void storesTheRowsOfAllSubscribersAndKeepsEachOnesOwnFilters() throws Exception {
        run(1L);
        // Both tasks report count 2, the run's total, though each user's own rule matches one row;
        // Ann's admin org map is empty because only Bob has a struct 10 rule.
        assertEquals(List.of("3|2|dept = 1|{\"dept\":\"id = 1\"}|{\"dept\":{}}",
                        "1|2|dept = 2|{\"dept\":\"id = 2\"}|{\"dept\":{\"10\":\"number = D2\"}}"),
                rows("select frunstatus, fcount, fdataqfilter, ff7qfilter, fadmorgf7qfilter from t_hrptmc_subscribetask order by fid"));
        // distinct yields one value, so both tasks point to the same index.
        String esIndex = rows("select distinct fesindex from t_hrptmc_subscribetask").get(0);
        assertEquals(List.of("{\"name\":\"Eve\",\"dept\":\"Sales\"}", "{\"name\":\"Tom\",\"dept\":\"Ops\"}"), documents(esIndex));
        // Two base data documents, one per department that the two F7 rules together allow.
        assertEquals(2, documents(esIndex + "_basedata").size());
        // One data store record per cycle, day and week, both with the same store key.
        assertEquals(List.of("day|" + esIndex, "week|" + esIndex),
                rows("select fcycle, fstorekey from t_hrptmc_datastoreinfo order by fcycle"));
    }

    @Test
    void laterSubscriberWithoutReportRuleKeepsTheEarlierRule() throws Exception {
        // Removes only Bob's report level rule, the one with no field id; his F7 rules stay.
        sql("DELETE FROM t_perm_rule WHERE fuserid = 2 AND ffieldid IS NULL");
        run(1L);
        String esIndex = rows("select distinct fesindex from t_hrptmc_subscribetask").get(0);
        // Only Eve, allowed by Ann's dept = 1, is stored: Bob, who now has no report rule, adds no
        // rows.
        assertEquals(List.of("{\"name\":\"Eve\",\"dept\":\"Sales\"}"), documents(esIndex));
    }

    @Test
    void stopRequestedBeforeTheRunEndsTheTasksWithoutIndex() throws Exception {
        List<String> stopKeys = List.of(ScheduleTaskServiceHelper.getStopKey(1L, false),
                ScheduleTaskServiceHelper.getStopKey(2L, false));
        // The keys are built from subscription record ids 1 and 2, as hrptc_subscribe_stop_1 and
        // _2.
        stopKeys.forEach(stopKey -> DistributeCache.put(stopKey, "true"));
        run(1L);
        assertEquals(List.of("4|0|null", "4|0|null"),
                rows("select frunstatus, fcount, fesindex from t_hrptmc_subscribetask order by fid"));
        // The index folder is empty, so neither the data nor the base data index was written.
        assertTrue(Files.list(esDir).findAny().isEmpty());
        // Both stop flags are removed at the end of the run.
        stopKeys.forEach(stopKey -> assertNull(DistributeCache.get(stopKey)));
    }

    @Test
    void failedRunMarksEveryLoadedTaskFailed() throws Exception {
        // The analysis object's entity now names a table that does not exist, so reading rows
        // fails.
        sql("UPDATE t_hrptmc_anobj SET fentity = 'gone'");
        run(1L);
        List<String> tasks = rows("select frunstatus, ferrormsg from t_hrptmc_subscribetask");
        assertEquals(2, tasks.size());
        // Status 2 and the database error, which names the table T_GONE, are set on both tasks.
        tasks.forEach(task -> assertTrue(task.startsWith("2|") && task.contains("T_GONE"), task));
    }

    // runs the job for both subscriptions and waits, bounded, for its worker to end the tasks
    private static void run(Long reportId) throws Exception {
        // execute takes the report id and a list of subscription record ids.
        Map<String, Object> map = new HashMap<>();
        map.put("reportId", reportId);
        map.put("subscribeId", List.of(1L, 2L));
        new SubscribeScheduleTaskService().execute(map);
        // execute returns before its worker ends, so this polls up to 100 times, 100 ms apart,
        // while any task is still in status 0 or 5; after about ten seconds the asserts run
        // anyway.
        for (int i = 0; i < 100 && !rows("select fid from t_hrptmc_subscribetask where frunstatus in ('0', '5')").isEmpty(); i++) {
            Thread.sleep(100);
        }
    }
}
