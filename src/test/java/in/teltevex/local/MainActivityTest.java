/*
 * Robolectric tests that start MainActivity from the package's launch intent and check which
 * activity start it asks for with the site address. A browser offering Custom Tabs should get a
 * Trusted Web Activity intent, a browser without them a plain VIEW intent, and when nothing can
 * open the address the screen should stay. installBrowser registers a fake browser in the shadow
 * package manager, and serve binds a Tabs service whose newSession answer each test picks. Started
 * intents are read in order from the shadow application, so each expected intent is consumed
 * before the next check.
 */
package in.teltevex.local;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;
import androidx.browser.customtabs.TrustedWebUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Data string expected on every intent these tests see started.
     */
    private static final String URL = "https://town-portal.example/?app=android";
    /**
     * Package of the fake browser; a Trusted Web Activity intent must name it as its target
     * package.
     */
    private static final String BROWSER = "com.example.browser";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startScreenShowsItsTextAndLaunchesAtOnce() {
        ActivityController<MainActivity> controller = launch();
        // Indexes 0 to 2 are the first three children of the activity's root layout, in order.
        assertEquals("Namma Teltevex\nOUR TOWN, CONNECTED", text(controller, 0));
        assertEquals("Open Namma Teltevex", text(controller, 1));
        assertTrue(text(controller, 2).startsWith("Sign in with Google"));
        assertEquals(R.style.AppTheme, controller.get().getThemeResId());
        assertEquals(R.drawable.app_icon, app.getApplicationInfo().icon);
        // With no browser installed and activity checks off, Robolectric records the start without
        // resolving it, so the address still appears.
        assertEquals(URL, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void customTabsBrowserOpensTheSiteAsTrustedWebActivity() {
        installBrowser(true);
        ActivityController<MainActivity> controller = launch();
        Intent twa = shadowOf(app).getNextStartedActivity();
        assertEquals(URL, twa.getDataString());
        assertEquals(BROWSER, twa.getPackage());
        // The default false means a missing extra fails the test.
        assertTrue(twa.getBooleanExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, false));
        // After the pause and resume that the launched page causes, the activity is expected to be
        // finishing.
        assertTrue(controller.pause().resume().get().isFinishing());
        controller.destroy();
        // Destroying the activity must release exactly one service connection, the Custom Tabs
        // binding.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void browserWithoutCustomTabsGetsPlainView() {
        installBrowser(false);
        assertOpenedInPlainView(launch());
    }

    @Test
    public void screenStaysWhenNothingOpensTheAddressAndButtonRetries() {
        // With checks on, a start that no installed activity matches fails, so this first launch
        // opens nothing and the screen must not finish.
        shadowOf(app).checkActivities(true);
        ActivityController<MainActivity> controller = launch();
        assertFalse(controller.pause().resume().get().isFinishing());
        installBrowser(false);
        // Child 1 is the Open button checked in the first test; clicking it once a browser exists
        // must retry the launch.
        root(controller).getChildAt(1).performClick();
        assertOpenedInPlainView(controller);
    }

    @Test
    public void customTabsFailuresFallBackToPlainView() {
        shadowOf(app).checkActivities(true);
        installBrowser(true);
        serve(new ComponentName(BROWSER, "Tabs"), false); // the browser refuses newSession
        assertOpenedInPlainView(launch());
        serve(new ComponentName("com.example.gone", "Tabs"), true); // nothing opens the TWA intent
        assertOpenedInPlainView(launch());
        // Binding for this action now fails outright, the third way the Custom Tabs path can
        // break.
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        assertOpenedInPlainView(launch());
    }

    private ActivityController<MainActivity> launch() {
        // Going through the launch intent also proves the manifest makes MainActivity the
        // launcher.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume, so the first launch attempt
        // has already happened on return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private void assertOpenedInPlainView(ActivityController<MainActivity> controller) {
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(URL, view.getDataString());
        // A plain VIEW names no package, leaving the choice of app to the system.
        assertNull(view.getPackage());
        // No second intent may follow, so the fallback must not also send a Trusted Web Activity
        // intent.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(controller.pause().resume().get().isFinishing());
    }

    private static ViewGroup root(ActivityController<MainActivity> controller) {
        // The first child of the content frame is the layout the activity set; text and root index
        // into its children.
        return (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String text(ActivityController<MainActivity> controller, int index) {
        return ((TextView) root(controller).getChildAt(index)).getText().toString();
    }

    /** The browser, a host program: an activity for VIEWs of http(s), and a Custom Tabs service. */
    private void installBrowser(boolean customTabs) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName activity = new ComponentName(BROWSER, "View");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit activity starts carry CATEGORY_DEFAULT, so the filter needs it to match.
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("https");
        pm.addActivityIfNotPresent(activity);
        pm.addIntentFilterForActivity(activity, view);
        if (customTabs) {
            ComponentName service = new ComponentName(BROWSER, "Tabs");
            pm.addServiceIfNotPresent(service);
            pm.addIntentFilterForService(service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
            serve(service, true);
        }
    }

    private void serve(ComponentName service, boolean sessions) {
        // The binder from onBind(null) is handed to any bindService for this component name; a
        // later call for the same name replaces the earlier one.
        shadowOf(app).setComponentNameAndServiceForBindService(service, new Tabs(sessions).onBind(null));
    }

    /** The browser's Custom Tabs service; it grants a session only when told to. */
    static class Tabs extends CustomTabsService {
        private final boolean sessions;

        Tabs(boolean sessions) { this.sessions = sessions; }

        @Override protected boolean warmup(long flags) { return true; }
        /**
         * This answer decides whether a client asking for a session gets one.
         */
        @Override protected boolean newSession(CustomTabsSessionToken t) { return sessions; }
        /**
         * The remaining callbacks return fixed answers and are not exercised by these tests.
         */
        @Override protected boolean mayLaunchUrl(CustomTabsSessionToken t, Uri u, Bundle b, List<Bundle> l) { return false; }
        @Override protected Bundle extraCommand(String c, Bundle b) { return null; }
        @Override protected boolean updateVisuals(CustomTabsSessionToken t, Bundle b) { return false; }
        @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken t, Uri u) { return false; }
        @Override protected int postMessage(CustomTabsSessionToken t, String m, Bundle b) { return 0; }
        @Override protected boolean validateRelationship(CustomTabsSessionToken t, int r, Uri o, Bundle b) { return false; }
        @Override protected boolean receiveFile(CustomTabsSessionToken t, Uri u, int p, Bundle b) { return false; }
    }
}
