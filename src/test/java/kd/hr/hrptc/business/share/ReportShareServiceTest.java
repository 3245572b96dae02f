/*
 * Checks ReportShareService against four share records, three on report 1 and one on report 2. A
 * record whose index is blank counts as cleared and is left out of queryShareData, while null
 * bounds leave the time window open. clearEsIdx blanks the index of each chosen record, puts
 * "clear;" in front of its error text and sets the modifier to the current user, ignoring ids that
 * do not exist and null or empty sets.
 */
package kd.hr.hrptc.business.share;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrptc.DbTest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReportShareServiceTest extends DbTest {
    private final ReportShareService service = ReportShareService.getInstance();

    @BeforeEach
    void share() throws Exception {
        // share 2 is cleared
        sql("INSERT INTO t_hrptmc_sharerecord (fid, freportid, fcreatetime, fshareuserid, fesindex, ferrormsg) VALUES"
                + " (1, 1, '2026-01-01 00:00:00', 1, 'a', 'late'), (2, 1, '2026-02-01 00:00:00', 2, ' ', ''),"
                + " (3, 1, '2026-03-01 00:00:00', 2, 'c', ''), (4, 2, '2026-01-01 00:00:00', 1, 'd', '')");
    }

    @Test
    void queryShareDataLeavesOutClearedSharesAndSharesOutsideTheWindow() {
        DynamicObject[] shares = service.queryShareData(1L, null, null);
        // Record 2 is missing even with no window because its index is blank; record 4 belongs to
        // report 2.
        assertEquals(List.of(1L, 3L), ids(shares));
        assertEquals("Ann", shares[0].getString("shareuser.name"));
        Date middle = Timestamp.valueOf("2026-02-01 00:00:00");
        // From the middle date only record 3 is left; record 2, created exactly then, is cleared
        // anyway, so inclusiveness of the bound is not tested.
        assertEquals(List.of(3L), ids(service.queryShareData(1L, middle, null)));
        assertEquals(List.of(1L), ids(service.queryShareData(1L, null, middle)));
    }

    @Test
    void clearEsIdxClearsOnlyTheChosenShares() {
        service.clearEsIdx(null);
        service.clearEsIdx(Set.of());
        service.clearEsIdx(Set.of(1L, 99L));
        // Record 1 now has index " ", error "clear;late" and modifier 1, the default current user;
        // record 3 is untouched and its modifier stays null.
        assertEquals(List.of("1| |clear;late|1", "3|c||null"),
                rows("select fid, fesindex, ferrormsg, fmodifierid from t_hrptmc_sharerecord where fid in (1, 3) order by fid"));
        assertEquals(List.of(3L), ids(service.queryShareData(1L, null, null)));
    }

    @Test
    void queryShareRefAllReportIdListsEachSharedReportOnce() {
        // Report 1 has three records, cleared ones included, yet appears once.
        assertEquals(List.of(1L, 2L), service.queryShareRefAllReportId().stream().sorted().toList());
    }

    /**
     * Sorted, so the assertions do not depend on the order the service returns.
     */
    private static List<Long> ids(DynamicObject[] shares) {
        return Arrays.stream(shares).map(share -> share.getLong("id")).sorted().toList();
    }
}
