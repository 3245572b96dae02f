/*
 * Runs ShareReportDataStoreService for report 1 against share record 7. With a department filter
 * and an F7 filter both narrowed to id 2, only Tom and the Ops department are stored; the share
 * record ends with run status 3 and count 1, and a data store record of type share with cycle once
 * points at the index. Without a share record the record row keeps status 0 and no index, yet the
 * data store record is still written.
 */
package kd.hr.hrptc.business.share;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptc.DbTest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ShareReportDataStoreServiceTest extends DbTest {
    @BeforeEach
    void share() throws Exception {
        sql("INSERT INTO t_hrptmc_sharerecord (fid, freportid, fshareuserid) VALUES (7, 1, 2)");
    }

    @Test
    void storesThePermittedRowsAndCompletesTheShare() throws Exception {
        DynamicObject share = new HRBaseServiceHelper("hrptmc_sharerecord").query("id",
                new QFilter[] {new QFilter("id", "=", 7L)})[0];
        // The row filter uses property dept, the F7 filter the base data's own id, both keyed to
        // department 2.
        new ShareReportDataStoreService(1L, 7L, share, new QFilter("dept", "=", 2L),
                Map.of("dept", new QFilter("id", "=", 2L))).execute();
        String esIndex = rows("select fesindex from t_hrptmc_sharerecord").get(0);
        assertEquals(List.of("3|1"), rows("select frunstatus, fcount from t_hrptmc_sharerecord"));
        assertEquals(List.of("{\"name\":\"Tom\",\"dept\":\"Ops\"}"), documents(esIndex));
        // The base data index is named after the data index with _basedata appended.
        assertEquals(List.of("{\"field\":\"dept\",\"id\":2,\"number\":\"D2\",\"name\":\"Ops\"}"),
                documents(esIndex + "_basedata"));
        assertEquals(List.of("share|once|1|" + esIndex),
                rows("select fbiztype, fcycle, freportid, fstorekey from t_hrptmc_datastoreinfo"));
    }

    @Test
    void withoutShareRecordWritesOnlyTheDataStoreRecord() {
        // Passing null as the share record with no filters still runs the whole store.
        new ShareReportDataStoreService(1L, 7L, null, null, Map.of()).execute();
        assertEquals(List.of("0|null|null"), rows("select frunstatus, fesindex, fcount from t_hrptmc_sharerecord"));
        assertEquals(List.of("share"), rows("select fbiztype from t_hrptmc_datastoreinfo"));
    }
}
