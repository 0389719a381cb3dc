package com.talvefen.app.db;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaneDBManagerTest {

    @Test
    public void bundledDatabaseListsTheSiblingFirmwareOfAnEsc() {
        PlaneDBManager manager = new PlaneDBManager(RuntimeEnvironment.getApplication());
        List<PlaneInfosData> infos = manager.getQueryInfos("DEMO_ESC_40A", "PLANE-DEMO");
        assertEquals(1, infos.size());
        List<PlaneSoftData> softs = manager.getQuerySoft("V9999_TEST_00001", infos.get(0).getT_id());
        assertEquals(2, softs.size());
        assertEquals("V9999_TEST_00002", softs.get(0).getFirm_ver());
        assertEquals("V9999_TEST_00003", softs.get(1).getFirm_ver());
    }
}
