/*
 * Stand-in launcher for local runs: starts the stubs/ API server on this machine's port 8089 and
 * runs the app's launcher screen, StartupActivity, under Robolectric (the app's host here),
 * printing each screen it opens. With an account's auth key and token as arguments it starts as
 * that signed-in account; without them it starts with nothing stored.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;
import com.w38s.StartupActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

public class StartApp {
    public static void main(String[] args) throws Exception {
        // A property, not a field: the test runs in Robolectric's own class loader.
        System.setProperty("start.account", String.join(" ", args));
        ApiServer server = ApiServer.start(8089);
        Result result = JUnitCore.runClasses(Run.class);
        server.requests().forEach(request -> System.out.println("API request " + request.get("_path")));
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws InterruptedException {
            String[] account = System.getProperty("start.account").split(" ");
            if (account.length == 2) {
                RuntimeEnvironment.getApplication().getSharedPreferences("w38s", 0).edit()
                        .putString("auth_key", account[0]).putString("token", account[1]).apply();
            }
            // The host installs the libraries' providers, as a device does before the app starts.
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.w38s.firebaseinitprovider");
            Robolectric.setupContentProvider(PicassoProvider.class, "com.w38s.com.squareup.picasso");
            StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
            System.out.println("Started " + activity.getLocalClassName());
            for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("Opened " + next.getComponent().getShortClassName() + " " + next.getExtras());
            }
        }
    }
}
