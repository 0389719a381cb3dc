/*
 * Drives a first start from the splash screen: with storage mounted, write permission granted, a
 * channel meta-data value and English stored in LocalData, the splash shows AgreementDialog. The
 * test clicks the first link in the message and checks that UseAgreementActivity opens the English
 * privacy page with mixed content blocked. It then taps agree and checks that the agreement flag
 * is stored and MainActivity starts next.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.talvefen.app.R;
import com.talvefen.app.activity.MainActivity;
import com.talvefen.app.activity.SplashActivity;
import com.talvefen.app.activity.UseAgreementActivity;
import com.talvefen.app.db.LocalData;
import com.talvefen.app.db.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgreementDialogTest {

    @Test
    public void splashAsksForTheAgreementWhoseLinkShowsThePolicyAndAgreeGoesOn() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Bundle meta = new Bundle();
        meta.putString("UMENG_CHANNEL", "HuaWei");
        // The channel comes from application meta-data, so the shadow package info is changed
        // before the splash activity is built.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        LocalData localData = DataSupport.findFirst(LocalData.class);
        localData.setLanguage("English");
        // The language is stored before setup because the link reads "Privacy Policy" and the page
        // loaded is the _en one, which is English.
        localData.save();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AgreementDialog dialog = (AgreementDialog) ShadowDialog.getLatestDialog();
        Spanned text = (Spanned) ((TextView) dialog.findViewById(R.id.txt_msg)).getText();
        // Takes the first clickable span in the message text, the one the assertion below expects
        // to be the policy link.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("Privacy Policy", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());

        link.onClick(dialog.findViewById(R.id.txt_msg));
        // getNextStartedActivity removes the intent it returns, so the later call sees only the
        // activity started after agree.
        Intent page = shadowOf(splash).getNextStartedActivity();
        assertEquals(UseAgreementActivity.class.getName(), page.getComponent().getClassName());
        // The page activity is built from the same intent the link started, so it gets whatever
        // extras the link put there.
        WebView web = Robolectric.buildActivity(UseAgreementActivity.class, page).setup().get().findViewById(R.id.web_useagreement);
        assertEquals("file:///android_asset/agreement/privacy_policy_en.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        // Agree is tapped on the dialog that is still showing. The link click above did not close
        // it.
        dialog.findViewById(R.id.button_agree).performClick();
        assertTrue(UserInfo.getInstance().isAgreementAlert());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
