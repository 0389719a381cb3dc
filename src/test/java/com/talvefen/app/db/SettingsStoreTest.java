package com.talvefen.app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    @Test
    public void settingsWrittenThroughTheModelsReadBack() {
        SetInfo setInfo = DataSupport.findFirst(SetInfo.class);
        setInfo.setReserve_1("on");
        setInfo.update(1);
        LocalData localData = DataSupport.findFirst(LocalData.class);
        localData.setLanguage("English");
        localData.save();

        // every finder opens the database file again
        assertEquals("on", DataSupport.findFirst(SetInfo.class).getReserve_1());
        assertEquals("English", DataSupport.findFirst(LocalData.class).getLanguage());
        assertEquals(1, DataSupport.findAll(LocalData.class).size());
    }

    @Test
    public void paramSetNamesAreUniqueAndDeletedByName() {
        assertTrue(paramSet("A", "ESC1").save());
        assertTrue(paramSet("B", "ESC1").save());
        assertFalse(paramSet("A", "ESC2").save());

        assertEquals(1, DataSupport.deleteAll(ParamSetData.class, "s_name = ?", "A"));
        List<ParamSetData> left = DataSupport.where("s_escName=?", "ESC1").find(ParamSetData.class);
        assertEquals(1, left.size());
        assertEquals("B", left.get(0).getS_name());
    }

    private static ParamSetData paramSet(String name, String escName) {
        ParamSetData data = new ParamSetData();
        data.setS_name(name);
        data.setS_escName(escName);
        return data;
    }
}
