/*
 * Drives the settings, permission-details and web pages under Robolectric through their real
 * views, then checks what each action leaves behind: values in SPManager, the intent of the next
 * started activity, dialogs, and analytics text lines. setUp clears stored preferences and denies
 * the overlay permission before every test, so tests that need overlays switch it on themselves
 * partway through. The private helpers open the settings page through its own actionStart, read a
 * row's right-hand text, and pick an item from a row's list dialog.
 */
package com.pd.ScreenRecording.shell;

import static com.pd.ScreenRecording.shell.Shell.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.SDCardUtils;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.biz.permission_details.PermissionDetailsAct;
import com.pd.ScreenRecording.biz.settings.SettingAct;
import com.pd.ScreenRecording.biz.web.WebAct;
import com.pd.ScreenRecording.sp.SPManager;
import com.pd.ScreenRecording.widgets.itemviews.PermissionItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

/** Jobs 13 (settings), 14 (permission details), 15 (web page) and analytics. */
@RunWith(RobolectricTestRunner.class)
public class ShellSettingsTest {

    /**
     * Five runtime permissions; with all of them granted but overlays still denied, the settings
     * row still shows the error icon, as permissionIconOkOnlyWithAllFive checks.
     */
    private static final String[] FOUR = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

    @Before
    public void setUp() {
        clearPrefs();
        // The countdown and permission-icon tests rely on overlays being denied until they turn
        // them on themselves.
        ShadowSettings.setCanDrawOverlays(false);
    }

    /**
     * Takes the intent that SettingAct.actionStart fired and launches it, so the page opens
     * through the same entry point the app uses rather than through a hand-built intent.
     */
    private SettingAct startSettings() {
        SettingAct.actionStart(app());
        return launch(SettingAct.class, nextActivity());
    }

    /**
     * row is the id of a whole setting row; each row's value label has the id tv_ims_r_text_more,
     * so it is looked up inside that row only.
     */
    private static String right(SettingAct act, int row) {
        return ((TextView) act.findViewById(row).findViewById(R.id.tv_ims_r_text_more)).getText().toString();
    }

    /**
     * A row click shows its choices as a list dialog; the XPopup stub builds it as an AlertDialog
     * with setItems, which is why ShadowAlertDialog can find it and tap an item. item is the
     * zero-based position in that list, and idle() runs work posted by the selection before the
     * caller checks results.
     */
    private static void choose(SettingAct act, int row, int item) {
        act.findViewById(row).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(list.isShowing());
        shadowOf(list).clickOnItem(item);
        idle();
    }

    @Test
    public void showsStoredValuesAndStoresFrameRate() {
        // Stored before the page starts, so the rows must show them as soon as the page is
        // created.
        SPManager.INSTANCE.setFrameSetting("60fps");
        SPManager.INSTANCE.setCountdown("5秒");
        SettingAct act = startSettings();

        assertEquals("v1.0.0", ((TextView) act.findViewById(R.id.tv_as_app_version)).getText().toString());
        // Free external space is shown in whole gigabytes, truncated by integer division: for
        // example, 5,905,580,032 bytes gives 5 and the text "5G".
        long gb = SDCardUtils.getExternalAvailableSize() / 1024 / 1024 / 1024;
        assertEquals(gb + "G", ((TextView) act.findViewById(R.id.siv_as_storage)
                .findViewById(R.id.tv_ims_r_text)).getText().toString());
        assertEquals("60fps", right(act, R.id.siv_as_frame));
        assertEquals("5秒", right(act, R.id.siv_as_countdown));

        // Position 3 of the frame list is "30fps推荐"; picking it must update the stored value and
        // the row text, and must close the dialog.
        choose(act, R.id.siv_as_frame, 3);
        assertEquals("30fps推荐", SPManager.INSTANCE.frameSetting());
        assertEquals("30fps推荐", right(act, R.id.siv_as_frame));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // analytics: the page entry and the function click, each with its map
        assertTrue(analytics().contains("onEvent: pages_num {SheZhiYe=进入}"));
        assertTrue(analytics().contains("onEvent: function_num {ZhenShuPeiZhi=30fps推荐}"));
    }

    @Test
    public void countdownNeedsOverlayUnlessOff() {
        SettingAct act = startSettings();

        // With overlays denied, position 1 is refused: the stored countdown becomes empty and the
        // overlay_setting fragment is shown instead.
        choose(act, R.id.siv_as_countdown, 1);
        assertEquals("", SPManager.INSTANCE.countdown());
        assertNotNull(act.getSupportFragmentManager().findFragmentByTag("overlay_setting"));

        // Position 0, "关闭", needs no overlay permission and is stored at once.
        choose(act, R.id.siv_as_countdown, 0);
        assertEquals("关闭", SPManager.INSTANCE.countdown());

        // Once overlays are allowed, position 3 is stored as "10秒" and shown in the row.
        ShadowSettings.setCanDrawOverlays(true);
        choose(act, R.id.siv_as_countdown, 3);
        assertEquals("10秒", SPManager.INSTANCE.countdown());
        assertEquals("10秒", right(act, R.id.siv_as_countdown));
    }

    @Test
    public void rowsOpenTheirPages() {
        SettingAct act = startSettings();

        // Each click's started intent is read before the next click, so every row is matched to
        // its own target.
        act.findViewById(R.id.siv_as_permission).performClick();
        assertEquals(".biz.permission_details.PermissionDetailsAct", nextActivityName());

        act.findViewById(R.id.rl_as_feedback).performClick();
        assertWeb("建议反馈", "https://feedback.example/products/1");
        act.findViewById(R.id.rl_as_appraise).performClick();
        // Appraise opens the market URI for this package instead of WebAct.
        assertEquals("market://details?id=com.pd.ScreenRecording", nextActivity().getDataString());
        act.findViewById(R.id.rl_as_about).performClick();
        assertWeb("关于我们", "https://docs.example/l/about");
        TextView policy = act.findViewById(R.id.tv_as_policy2);
        // The policy text carries clickable spans, and the second of them opens the privacy
        // statement.
        ClickableSpan[] links = ((Spanned) policy.getText()).getSpans(0, policy.length(), ClickableSpan.class);
        links[1].onClick(policy);
        assertWeb("隐私声明", "https://docs.example/l/privacy-policy");
    }

    /**
     * Compares the target by its class name relative to the package, then checks the title and URL
     * extras.
     */
    private static void assertWeb(String title, String url) {
        Intent web = nextActivity();
        assertEquals(".biz.web.WebAct", web.getComponent().getShortClassName());
        assertEquals(title, web.getStringExtra("key_title"));
        assertEquals(url, web.getStringExtra("key_url"));
    }

    @Test
    public void permissionIconOkOnlyWithAllFive() {
        shadowOf(app()).grantPermissions(FOUR);
        SettingAct act = startSettings();
        ImageView icon = act.findViewById(R.id.siv_as_permission).findViewById(R.id.iv_ims_permission);
        // Granting all five runtime permissions is not enough while overlays are denied.
        assertEquals(R.mipmap.ic_permission_error, imageRes(icon));

        ShadowSettings.setCanDrawOverlays(true);
        // A new settings page is started after overlays are allowed, and only then is the ok icon
        // expected.
        act = startSettings();
        icon = act.findViewById(R.id.siv_as_permission).findViewById(R.id.iv_ims_permission);
        assertEquals(R.mipmap.ic_permission_ok, imageRes(icon));
    }

    @Test
    public void permissionRowsFollowTheRealState() {
        // Only the camera is granted, so the camera row starts ok and the audio row starts with
        // the error icon.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        PermissionDetailsAct.actionStart(app());
        PermissionDetailsAct act = launch(PermissionDetailsAct.class, nextActivity());
        PermissionItemView camera = act.findViewById(R.id.piv_apd_camera);
        PermissionItemView audio = act.findViewById(R.id.piv_apd_audio);
        assertEquals(R.mipmap.ic_permission_ok, imageRes(camera.findViewById(R.id.iv_ips_status)));
        assertEquals(R.mipmap.ic_permission_error, imageRes(audio.findViewById(R.id.iv_ips_status)));
        assertEquals("必要权限检测", ((TextView) act.findViewById(R.id.tv_header_title)).getText().toString());

        audio.performClick();
        // Clicking the audio row raises a permission request; granting it must turn that row's
        // icon to ok on the same page, without restarting it.
        answerPermissions(true);

        assertEquals(R.mipmap.ic_permission_ok, imageRes(audio.findViewById(R.id.iv_ips_status)));
    }

    @Test
    public void webPageLoadsAndGoesBack() {
        WebAct.actionStart(app(), "关于我们", "https://docs.example/l/about-us");
        WebAct act = launch(WebAct.class, nextActivity());
        WebView web = act.findViewById(R.id.wv_aw);

        assertEquals("关于我们", ((TextView) act.findViewById(R.id.tv_header_title)).getText().toString());
        // The page loads the URL passed to actionStart straight away, as read back from the shadow
        // WebView.
        assertEquals("https://docs.example/l/about-us", shadowOf(web).getLastLoadedUrl());

        // an untrusted certificate: the user is told, and the page is not loaded whichever button
        String[] answer = {null};
        // The one-element array lets the anonymous handler record which of its methods ran, since
        // the class can only capture effectively final locals. The SslError argument is null
        // because only the handler and the dialog are checked.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        }, null);
        AlertDialog ssl = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ssl证书验证失败", shadowOf(ssl).getMessage().toString());
        // idle() lets the click's posted work run before the handler's answer is read.
        ssl.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("cancel", answer[0]);

        // The header back arrow finishes the web page.
        act.findViewById(R.id.iv_header_back).performClick();
        assertTrue(act.isFinishing());
    }
}
