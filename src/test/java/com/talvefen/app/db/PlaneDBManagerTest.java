/*
 * Checks that PlaneDBManager replaces a copy of its database in the app's files when the copy's
 * dbversion row differs from the bundled file's.
 */
package com.talvefen.app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlaneDBManagerTest {

    @Test
    public void aCopyOfAnotherVersionIsReplacedByTheBundledFile() {
        Application app = RuntimeEnvironment.getApplication();
        // This is the path PlaneDBManager reads; mkdirs is needed because openOrCreateDatabase
        // does not create missing parent folders.
        File old = new File(app.getFilesDir(), "db_files/plane_esc_details.db3");
        old.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(old, null);
        db.execSQL("create table dbversion(version text)");
        db.execSQL("insert into dbversion values(?)", new Object[]{"20200101"});
        db.close();

        PlaneDBManager manager = new PlaneDBManager(app);
        // After the check, the TF-60A lookup finds one PLANE row, which the stale copy, holding
        // only a dbversion table, could not give.
        assertTrue(manager.getQueryDBVersion());
        assertEquals(1, manager.getQueryInfos("TF-60A", "PLANE").size());
    }
}
