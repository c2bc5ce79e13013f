package com.w38s;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.ApiServer;

/**
 * Runs the app under Robolectric against the stubs/ API server on this machine, as the app's
 * api_url setting names it; the host installs the libraries' providers (Firebase's init,
 * Picasso's) as a device would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ApiServer server;

    @Before
    public void startHost() throws Exception {
        server = ApiServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_url)).getPort());
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.w38s.firebaseinitprovider");
        Robolectric.setupContentProvider(PicassoProvider.class, "com.w38s.com.squareup.picasso");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Stores the account as the login screen would.
     */
    protected static void signIn(String authKey, String token) {
        RuntimeEnvironment.getApplication().getSharedPreferences("w38s", 0).edit()
                .putString("auth_key", authKey).putString("token", token).apply();
    }

    /**
     * Runs the main looper until the condition holds, for at most 15 seconds.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * The next screen the activity opened, waiting for it.
     */
    protected static Intent nextStarted(android.app.Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> next[0] != null || (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
