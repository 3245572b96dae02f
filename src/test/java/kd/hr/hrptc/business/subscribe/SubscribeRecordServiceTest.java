/*
 * Checks that querySubRefAllReportId returns each subscribed report once: records on reports 2, 1
 * and 2 give 1 and 2, sorted since order is not asserted.
 */
package kd.hr.hrptc.business.subscribe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import kd.hr.hrptc.DbTest;
import org.junit.jupiter.api.Test;

class SubscribeRecordServiceTest extends DbTest {
    @Test
    void listsEachSubscribedReportOnce() throws Exception {
        sql("INSERT INTO t_hrptmc_subscriberecord VALUES (1, 2, 'day'), (2, 1, 'day'), (3, 2, 'week')");
        assertEquals(List.of(1L, 2L), SubscribeRecordService.querySubRefAllReportId().stream().sorted().toList());
    }
}
