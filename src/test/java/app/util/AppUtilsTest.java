/*
 * Checks two AppUtils behaviours under Robolectric: the language saved on a first start follows
 * the device locale, and sending a service command returns even when nothing receives it.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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

    @Test
    public void aCommandNoReceiverTakesDoesNotHoldItsSender() throws Exception {
        // no service running: the screen's command is dropped and the sending thread goes on
        Thread sender = new Thread(() -> AppUtils.sendServiceCommand(RuntimeEnvironment.getApplication(), 990000, 0));
        // A daemon thread cannot keep the test JVM running if the call hangs. join waits at most 5
        // seconds before isAlive is checked.
        sender.setDaemon(true);
        sender.start();
        sender.join(5000);
        assertFalse(sender.isAlive());
    }
}
