/*
 * Checks the record viewer with rows parsed by CsvLogger.readCsv from a temporary CSV and passed
 * in the file_datas extra. The activity must load an echart asset page, build a javascript
 * createChart call from the columns, and fill a GridView with one row per record. Eight-column
 * records use mychart.html. Ten-column records, which also carry power and a second temperature,
 * use mytwochart.html and show extra columns and the optional header label. The last test reuses a
 * row view across the two record kinds to check that the extra columns are hidden again.
 */
package com.talvefen.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.talvefen.app.R;
import com.talvefen.app.entity.CsvFileData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import app.util.CsvLogger;

/**
 * The record viewer as RealTimeFragment opens it: rows read by CsvLogger.readCsv just before, in
 * the extra "file_datas"; the chart first, the table on its tab.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordChartsOrTablesActivityTest {

    /**
     * A header line is written first because readCsv skips it: two data lines later give an
     * adapter count of 2.
     */
    private RecordChartsOrTablesActivity open(String rows) throws Exception {
        File file = File.createTempFile("rec", ".csv");
        Files.write(file.toPath(), ("header\n" + rows).getBytes(StandardCharsets.UTF_8));
        ArrayList<CsvFileData> data = CsvLogger.readCsv(file.getPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordChartsOrTablesActivity.class)
                .putExtra("file_datas", data);
        return Robolectric.buildActivity(RecordChartsOrTablesActivity.class, intent).setup().get();
    }

    /**
     * Under Robolectric only the page load is recorded; calling onPageFinished by hand is what
     * makes the activity issue its chart call, and reading getLastLoadedUrl again then returns
     * that javascript: URL.
     */
    private String chartCall(RecordChartsOrTablesActivity activity, String page) {
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(webView);
        assertEquals("file:///android_asset/echart/" + page, web.getLastLoadedUrl());
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        return web.getLastLoadedUrl();
    }

    @Test
    public void aRecordOpensAsAChartAndAsATable() throws Exception {
        RecordChartsOrTablesActivity activity = open("0,10.0,4.0,25.0,600,1500,50,2025 01 02 03:04:05:678\n"
                + "1,10.2,4.1,25.3,660,1520,51,2025 01 02 03:04:05:878\n");

        // Two rows give two-element series: voltages 10.0 and 10.2 from column 2, RPM 600 and 660
        // from column 5.
        String call = chartCall(activity, "mychart.html");
        assertTrue(call, call.startsWith("javascript:createChart('line',{"));
        assertTrue(call, call.contains("\"vStrs\":[10.0,10.2]") && call.contains("\"rStrs\":[600,660]"));

        // Switching to the table tab takes a click; idling lets the visibility change run before
        // isShown is checked.
        activity.findViewById(R.id.tab_table).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = activity.findViewById(R.id.gridview);
        assertTrue(grid.isShown());
        assertEquals(2, grid.getAdapter().getCount());
        View row = grid.getAdapter().getView(1, null, grid);
        assertEquals("10.2", ((TextView) row.findViewById(R.id.vValue)).getText().toString());
        // sVaLue shows the throttle column, which holds 1520 in the second row.
        assertEquals("1520", ((TextView) row.findViewById(R.id.sVaLue)).getText().toString());
        // An eight-column record leaves the optional header label hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.optional_label1).getVisibility());
    }

    @Test
    public void aTenColumnRecordAddsPowerAndCapacitorTemperature() throws Exception {
        // Ten columns: No., voltage, current, power 95.00, two temperatures 26.0 and 25.0, RPM,
        // throttle, PWM and a time.
        RecordChartsOrTablesActivity activity = open("0,19.0,5.0,95.00,26.0,25.0,600,1500,50,t\n");

        String call = chartCall(activity, "mytwochart.html");
        assertTrue(call, call.contains("\"wStrs\":[95.0]") && call.contains("\"t2Strs\":[26.0]"));

        GridView grid = activity.findViewById(R.id.gridview);
        View row = grid.getAdapter().getView(0, null, grid);
        // The table keeps the power text as written, 95.00, while the chart series holds it parsed
        // as 95.0.
        assertEquals("95.00", ((TextView) row.findViewById(R.id.wValue)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.t2Value).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.optional_label1).getVisibility());
    }

    @Test
    public void aRowWithoutPowerHidesItInAReusedRowView() throws Exception {
        // A ten-column row comes before an eight-column one, so the second row can be drawn into
        // the first row's view.
        RecordChartsOrTablesActivity activity = open("0,19.0,5.0,95.00,26.0,25.0,600,1500,50,t\n"
                + "1,10.2,4.1,25.3,660,1520,51,2025 01 02 03:04:05:878\n");

        GridView grid = activity.findViewById(R.id.gridview);
        View row = grid.getAdapter().getView(0, null, grid);
        assertEquals(View.VISIBLE, row.findViewById(R.id.wValue).getVisibility());
        // Passing the previous view as convertView is what a scrolling GridView does; the adapter
        // must undo the wValue and t2Value visibility it set for row 0.
        row = grid.getAdapter().getView(1, row, grid);
        assertEquals("10.2", ((TextView) row.findViewById(R.id.vValue)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.wValue).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.t2Value).getVisibility());
    }
}
