/*
 * Opens a fixed web address as a Trusted Web Activity, or in a plain browser view when that fails.
 * onCreate shows a small centred screen whose button repeats the launch, then starts the launch at
 * once through openApp. openApp binds to a Custom Tabs service, and the connection callback
 * creates a session and launches the site; every failure path ends in fallback. Both paths set
 * launched, which onResume uses to close this screen, and bound tells onDestroy whether to unbind.
 */
package in.teltevex.local;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

/**
 * TWA (Trusted Web Activity) shell.
 *
 * Opens the site in a Trusted Web Activity. If no Custom Tabs capable
 * browser can be bound, falls back to opening the URL in the default
 * browser.
 */
public class MainActivity extends Activity {

    private static final Uri URL =
            Uri.parse("https://town-portal.example/?app=android");

    /**
     * Receives the asynchronous result of the bind in openApp, so it runs only after
     * bindCustomTabsService has returned true.
     */
    private final CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(
                ComponentName name, CustomTabsClient client) {
            client.warmup(0);
            // A null session means no session could be created, so the URL goes to the plain
            // browser instead.
            CustomTabsSession session =
                    client.newSession(null);
            if (session == null) {
                fallback();
                return;
            }
            try {
                new TrustedWebActivityIntentBuilder(URL)
                        .build(session).launchTrustedWebActivity(MainActivity.this);
                // Set only after launchTrustedWebActivity returns without throwing, so this screen
                // is closed only once the site has been handed off.
                launched = true;
            } catch (Exception e) {
                fallback();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * Set by both launch paths and never reset, so every later resume finishes the activity.
     */
    private boolean launched = false;
    private boolean bound = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(32, 32, 32, 32);
        root.setBackgroundColor(Color.rgb(16, 29, 24));

        TextView heading = new TextView(this);
        heading.setText("Namma Teltevex\nOUR TOWN, CONNECTED");
        heading.setTextColor(Color.rgb(99, 218, 193));
        heading.setTextSize(24);
        heading.setGravity(Gravity.CENTER);
        root.addView(heading);

        Button btn = new Button(this);
        btn.setText("Open Namma Teltevex");
        btn.setOnClickListener(v -> openApp());
        root.addView(btn);

        TextView note = new TextView(this);
        note.setText("Sign in with Google to connect with your town. "
                + "Your browser keeps your login and notification preferences.");
        note.setTextColor(Color.LTGRAY);
        note.setPadding(0, 24, 0, 0);
        note.setGravity(Gravity.CENTER);
        root.addView(note);

        setContentView(root);
        openApp();
    }

    private void openApp() {
        // A null result means no browser offering a Custom Tabs service was found, which sends
        // control straight to fallback.
        String pkg = CustomTabsClient.getPackageName(this, null);
        if (pkg != null) {
            bound = CustomTabsClient.bindCustomTabsService(
                    this, pkg, connection);
            // On success the launch continues in onCustomTabsServiceConnected, so fallback must
            // not also run here.
            if (bound) {
                return;
            }
        }
        fallback();
    }

    private void fallback() {
        try {
            // If no activity can handle ACTION_VIEW, launched stays false and the screen remains,
            // with its button available for a retry.
            startActivity(new Intent(Intent.ACTION_VIEW, URL));
            launched = true;
        } catch (Exception e) {
            // No activity can handle the URL
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (launched) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (bound) {
            try {
                // Any exception from unbinding is ignored so that super.onDestroy still runs.
                unbindService(connection);
            } catch (Exception e) {
                // ignore
            }
        }
        super.onDestroy();
    }
}
