package app.util;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.talvefen.app.db.LocalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    @Config(qualifiers = "zh-rCN")
    public void firstStartOnASimplifiedChineseDeviceStoresTheLanguageTheAppOffers() {
        AppUtils.saveLanguageSetting(RuntimeEnvironment.getApplication());
        assertEquals("简体中文", DataSupport.findFirst(LocalData.class).getLanguage());
    }
}
