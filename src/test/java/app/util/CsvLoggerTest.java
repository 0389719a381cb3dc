/*
 * Writes and reads record files through CsvLogger on Robolectric's external storage. Setup mounts
 * storage, grants read and write, and creates the app directories before any test opens a run. The
 * write test stores a language, opens a run, writes two rows, flushes, and reads back the one file
 * in Records. The read tests give readCsv and getFileModifiedTime files built by hand, and use
 * /proc/self/fd to check that no descriptor is left open on them.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import com.talvefen.app.db.LocalData;
import com.talvefen.app.entity.CsvFileData;
import com.talvefen.app.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The CSV rules the records rest on: what a run writes (header by language and panel, 8 or 10
 * fields a row) and how a file is read back into columns.
 */
@RunWith(RobolectricTestRunner.class)
public class CsvLoggerTest {

    private Application app;

    @Before
    public void storage() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        StorageUtils.getInstance(app).createAppDirs();
    }

    /**
     * Returns the lines of the single file one run produces. It deletes the file so the next call
     * again finds exactly one file in Records.
     */
    private List<String> record(String language, int escMode, boolean wide) throws Exception {
        LocalData localData = DataSupport.findFirst(LocalData.class);
        localData.setLanguage(language);
        localData.save();
        File dir = new File(StorageUtils.getInstance(app).getAppDir() + "/Records");
        CsvLogger.open(app, escMode);
        // In narrow mode the third and fourth fields are empty strings. The second row always
        // leaves them empty.
        CsvLogger.writeRow("10.0", "4.0", wide ? "40.00" : "", wide ? "30.1" : "", "25.0", "600", "1500", "50");
        CsvLogger.writeRow("10.2", "4.1", "", "", "25.3", "660", "1520", "51");
        CsvLogger.flush();
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        // The name is fourteen digits followed by "#1.csv".
        assertTrue(files[0].getName().matches("\\d{14}#1\\.csv"));
        List<String> lines = Files.readAllLines(files[0].toPath());
        files[0].delete();
        return lines;
    }

    @Test
    public void extendedRunHasTenColumnsAndChineseHeaderFollowsTheLanguage() throws Exception {
        // With wide set, the first row carries power and capacitor temperature, and the second row
        // still does not.
        List<String> lines = record("简体中文", 1, true);

        // Data rows end with a time field that changes on each run. That is why the first row is
        // compared only up to its last comma.
        assertEquals(10, lines.get(0).split(",").length);
        assertTrue(lines.get(0).startsWith("序号,电压(V),电流(A),功率(W)"));
        // power and capacitor temperature only when the packet had both
        assertEquals("0,10.0,4.0,40.00,30.1,25.0,600,1500,50", lines.get(1).substring(0, lines.get(1).lastIndexOf(',')));
        // The row with both fields empty has 8 fields, so those two columns are left out rather
        // than written blank.
        assertEquals(8, lines.get(2).split(",").length);
    }

    private File write(String text) throws Exception {
        File file = File.createTempFile("rec", ".csv");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void readingMapsEightAndTenColumnRowsAndCountsTheLastRow() throws Exception {
        // The first data row has 8 fields and the second has 10. In the 10-field row, power and a
        // second temperature come after current, so temperature, RPM, throttle and PWM each move
        // two places.
        File file = write("No.,Voltage(V),Current(A),Mos TEMP.(\u2103),RPM,Throttle(\u03bcs),PWM-O(%),Time\n"
                + "0,10.0,4.0,25.0,600,1500,50,2025 01 02 03:04:05:678\n"
                + "1,19.0,5.0,95.00,26.0,25.5,660,1520,51,2025 01 02 03:04:05:878\n");

        ArrayList<CsvFileData> rows = CsvLogger.readCsv(file.getPath());

        assertEquals(2, rows.size());
        CsvFileData narrow = rows.get(0);
        assertEquals("25.0", narrow.getT_str());
        assertEquals("600", narrow.getR_str());
        assertEquals("1500", narrow.getI_str());
        assertEquals("50", narrow.getO_str());
        // A narrow row leaves power as null, not as an empty string.
        assertNull(narrow.getW_str());
        CsvFileData wide = rows.get(1);
        assertEquals("95.00", wide.getW_str());
        // In a 10-field row, the fifth field goes to T_str2 and the sixth to T_str.
        assertEquals("26.0", wide.getT_str2());
        assertEquals("25.5", wide.getT_str());
        assertEquals("51", wide.getO_str());
        assertEquals("2025 01 02 03:04:05:878", wide.getTimeStr());
        // After this read the column count is 10, the width of the wider row, which here is also
        // the last row.
        assertEquals(10, CsvLogger.getColumnCount());
        assertEquals(0, openHandles(file));
    }

    @Test
    public void aBrokenRowEndsReadingAndAMissingFileGivesNoRows() throws Exception {
        // The row "1,10.0" has two fields. Reading stops there, so the valid row after it is not
        // returned and the count is 1.
        File file = write("header\n0,10.0,4.0,25.0,600,1500,50,t\n1,10.0\n2,10.0,4.0,25.0,600,1500,50,t\n");

        assertEquals(1, CsvLogger.readCsv(file.getPath()).size());
        assertEquals(0, openHandles(file));
        // A path that does not exist gives an empty list, not null or an exception.
        assertEquals(0, CsvLogger.readCsv(file.getPath() + ".missing").size());
    }

    @Test
    public void theRecordsListTakesAFilesTimeAndLeavesItClosed() throws Exception {
        File file = write("header\n");

        // The expected text is the file's lastModified time in yyyy-MM-dd HH:mm:ss, in the default
        // time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(file.lastModified())),
                CsvLogger.getFileModifiedTime(file.getPath(), 0));
        assertEquals(0, openHandles(file));
    }

    /** The process's open descriptors that point at file. */
    private static int openHandles(File file) throws Exception {
        int count = 0;
        // Each entry in /proc/self/fd is a symbolic link to an open file of this process. This
        // check depends on a Linux proc file system.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                // A descriptor can close between listing and reading, the directory stream's own
                // among them. Such entries throw and are skipped.
                try {
                    // toRealPath resolves links in the temp path, so it can be compared with the
                    // fully resolved target that the fd link gives.
                    if (Files.readSymbolicLink(fd).equals(file.toPath().toRealPath())) {
                        count++;
                    }
                } catch (IOException gone) {
                }
            }
        }
        return count;
    }
}
