package com.talvefen.app;

import static org.junit.Assert.assertEquals;

import com.talvefen.app.db.LocalData;
import com.talvefen.app.db.ParamSetData;
import com.talvefen.app.db.SetInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalvefenApplicationTest {

    @Test
    public void firstStartCreatesTheRowsWithIdOne() {
        assertEquals(1, DataSupport.findFirst(LocalData.class).getId());
        assertEquals(1, DataSupport.findFirst(SetInfo.class).getId());
        assertEquals(1, DataSupport.findFirst(ParamSetData.class).getId());
        assertEquals(1, DataSupport.findAll(ParamSetData.class).size());
    }
}
