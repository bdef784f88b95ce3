/*
 * Covers the first-launch path. The splash page moves on to the agreement page or, once agreement
 * is stored, to the home page on tab 0; the agreement page's links and buttons are also checked.
 * Preferences are cleared before each test, so agreement starts unset. Each outcome is read from
 * the next started intent and from whether the page is finishing.
 */
package com.pd.ScreenRecording.shell;

import static com.pd.ScreenRecording.shell.Shell.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.biz.agreement.AgreementAct;
import com.pd.ScreenRecording.biz.splash.SplashAct;
import com.pd.ScreenRecording.constants.GlobalConstants;
import com.pd.ScreenRecording.sp.SPManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 (start) and 2 (agreement). */
@RunWith(RobolectricTestRunner.class)
public class ShellStartTest {

    @Before
    public void setUp() {
        clearPrefs();
    }

    private SplashAct startSplash(Intent intent) {
        return launch(SplashAct.class, intent);
    }

    @Test
    public void firstStartGoesThroughSplashToAgreement() {
        assertTrue(app() instanceof BaseApp);
        // The application instance and BaseApp's static context must be the same object.
        assertSame(app(), BaseApp.getContext());
        // The package's launcher intent is passed in as the system would deliver it on a first
        // start.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());

        SplashAct splash = startSplash(launcher);

        // With no stored agreement, the splash goes to the agreement page and closes itself.
        assertEquals(".biz.agreement.AgreementAct", nextActivityName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void storedAgreementOpensHomeUnlessFetching() {
        SPManager.INSTANCE.setAgreement(true);

        SplashAct splash = startSplash(new Intent(app(), SplashAct.class));
        Intent main = nextActivity();
        assertEquals(".biz.main.MainAct", main.getComponent().getShortClassName());
        // A default of -1 makes a missing key_pager_index extra fail instead of reading as 0.
        assertEquals(0, main.getIntExtra("key_pager_index", -1));
        assertTrue(splash.isFinishing());

        // Started through actionStart with true, the splash finishes without starting any
        // activity, even though agreement is stored.
        SplashAct.actionStart(app(), true);
        splash = startSplash(nextActivity());
        assertNull(nextActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void agreeIsRememberedAndOpensHome() {
        AgreementAct.actionStart(app());
        AgreementAct act = launch(AgreementAct.class, nextActivity());

        TextView content = act.findViewById(R.id.tv_aa_content);
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        // The second span of the agreement text opens WebAct on the privacy statement URL.
        links[1].onClick(content);
        Intent web = nextActivity();
        assertEquals(".biz.web.WebAct", web.getComponent().getShortClassName());
        assertEquals(GlobalConstants.PRIVACY_STATEMENT_URL, web.getStringExtra("key_url"));

        // Agree stores the flag, then opens home on tab 0 and closes the page.
        act.findViewById(R.id.tv_aa_agree).performClick();
        assertTrue(SPManager.INSTANCE.agreement());
        Intent main = nextActivity();
        assertEquals(".biz.main.MainAct", main.getComponent().getShortClassName());
        assertEquals(0, main.getIntExtra("key_pager_index", -1));
        assertTrue(act.isFinishing());
    }

    @Test
    public void disagreeClosesWithoutStoring() {
        AgreementAct act = launch(AgreementAct.class, new Intent(app(), AgreementAct.class));

        act.findViewById(R.id.tv_aa_disagree).performClick();

        assertTrue(act.isFinishing());
        // Disagree finishes the page, leaves the flag unset and starts nothing.
        assertFalse(SPManager.INSTANCE.agreement());
        assertNull(nextActivity());
    }
}
