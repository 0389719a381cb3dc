/*
 * Builds ParamConfigParser rows from the "data_plane.txt" asset. The language comes from
 * LocalData, and the model and firmware strings come from the shared NetInfo. setUp stores English
 * and creates TalvefenService before any parse. tearDown destroys the service so the next test
 * starts it again. device() writes the NetInfo fields, and rows() passes the same model to
 * fillTabItems. The tests compare the names, ids and value lists of the rows that come back.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.talvefen.app.db.LocalData;
import com.talvefen.app.entity.NetInfo;
import com.talvefen.app.entity.TabItem;
import com.talvefen.app.service.TalvefenService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.device.DeviceMessageHandler;

/**
 * The rules the parameter rows rest on: the asset's language sections, its model blocks and the
 * updatehelp file's per-version changes, read as the service reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class ParamConfigParserTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<TalvefenService> service;

    @Before
    public void setUp() {
        setLanguage("English");
        // the service parses updatehelp_en.xml when it starts
        service = Robolectric.buildService(TalvefenService.class).create();
        // The default device has an empty firmware string, so the first two tests read the asset's
        // rows unchanged.
        device("TF-60A", "");
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private void setLanguage(String language) {
        LocalData localData = DataSupport.findFirst(LocalData.class);
        localData.setLanguage(language);
        localData.save();
    }

    private void device(String esc2, String esc3) {
        NetInfo netInfo = DeviceMessageHandler.getNetInfo();
        netInfo.setEsc2Str(esc2);
        netInfo.setEsc3Str(esc3);
    }

    private List<TabItem> rows(String esc2) {
        ParamConfigParser parser = new ParamConfigParser(context, "data_plane.txt", true);
        // fillTabItems must run before getTabItems. When no section or block matches, getTabItems
        // returns null.
        parser.fillTabItems(esc2);
        return parser.getTabItems();
    }

    private static List<String> names(List<TabItem> items) {
        List<String> names = new ArrayList<>();
        for (TabItem item : items) {
            names.add(item.getItem_name());
        }
        return names;
    }

    @Test
    public void onlyTheSectionOfTheStoredLanguageIsRead() {
        assertEquals("[Brake, Battery Type, Reverse, Timing, Cutoff Voltage, Start Power]", names(rows("TF-60A")).toString());
        setLanguage("简体中文");
        assertEquals("[刹车, 电池类型, 反推, 进角, 低压保护, 启动力度]", names(rows("TF-60A")).toString());
        setLanguage("Deutsch");
        // A language with no section in the asset gives null, not an empty list.
        assertNull(rows("TF-60A"));
    }

    @Test
    public void aModelBlockGivesItsOwnRowsInTabItemOrder() {
        // NetInfo and the model given to fillTabItems are kept the same, since the parser is given
        // both.
        device("TF-120A", "");
        List<TabItem> items = rows("TF-120A");
        assertEquals("[Timing, Brake]", names(items).toString());
        TabItem timing = items.get(0);
        // Timing is first in the list but keeps id 2, so ids come from the model block, not from
        // the list index.
        assertEquals(2, timing.getId());
        assertEquals("16deg", timing.getItem_value());
        assertEquals(6, timing.getValueRangeList().size());
        // The sixth range entry has key 5 and value "20deg", so keys here run from 0 in list
        // order.
        assertEquals(5, timing.getValueRangeList().get(5).getKeyId());
        assertEquals("20deg", timing.getValueRangeList().get(5).getValue());
        // A model with no block in the asset gives null.
        assertNull(rows("TF-999X"));
    }

    @Test
    public void theFirmwareVersionPicksTheUpdatehelpChanges() {
        device("TF-60A", "V2.1.0-20240101");
        List<TabItem> items = rows("TF-60A");
        assertEquals(6, items.size());
        // The matched version's change replaces Timing's range with eight values in 3-degree
        // steps. Without a matching version the range has seven values.
        assertEquals("[0deg, 3deg, 6deg, 9deg, 12deg, 15deg, 18deg, 21deg]", values(items.get(3)).toString());
        // The name of the matched version entry is kept in a static field, so it stays visible
        // after the parse.
        assertEquals("V2.1", ParamConfigParser.getSelectedName());

        device("TF-60A", "V1.0.7-20230301");
        // An older version gives only five rows, without Start Power.
        assertEquals("[Brake, Battery Type, Reverse, Timing, Cutoff Voltage]", names(rows("TF-60A")).toString());

        // another series, or a version the file does not name, keeps the asset's rows
        device("TF-60A", "V3.0.0-20250101");
        items = rows("TF-60A");
        assertEquals(6, items.size());
        // The asset's own Timing range, seven entries, is used when no version matches.
        assertEquals(7, items.get(3).getValueRangeList().size());
    }

    private static List<String> values(TabItem item) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < item.getValueRangeList().size(); i++) {
            values.add(item.getValueRangeList().get(i).getValue());
        }
        return values;
    }
}
