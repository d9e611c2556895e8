package kr.co.gallevel.fms;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

// The start: Robolectric stands in for the device, this class for its host and user. It starts MainActivity against
// the stand-in app server (stubs/AppServer.java) and prints what the user would see.
// mvn -q test -Dtest=Launch [-Dport=8080] [-Dgrant=false] [-Dpress=cancel]
@RunWith(RobolectricTestRunner.class)
public class Launch {

    // Grants the app's permissions (or not), mounts external storage, sends HTTP through the stand-in, starts the app
    static MainActivity start(boolean grant, int port) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (grant) {
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps the storage roots of the first test in a static cache; each test has its own storage
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Runs the main looper until done, for five seconds at most
    static void pump(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static File apkDir() {
        return new File(Environment.getExternalStorageDirectory(), "GalleVel/apk");
    }

    @Test
    public void launch() throws Exception {
        MainActivity activity = start(!"false".equals(System.getProperty("grant")), Integer.getInteger("port", 8080));
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            System.out.println("Refused: " + Arrays.toString(asked));
            int[] refused = new int[asked.length];
            Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
            activity.onRequestPermissionsResult(1, asked, refused);
        }
        pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        if (terms != null) {
            System.out.println(shadowOf(terms).getTitle() + ": " + ((TextView) terms.findViewById(R.id.dialog_term)).getText().toString().trim());
            boolean cancel = "cancel".equals(System.getProperty("press"));
            System.out.println("Pressed: " + (cancel ? "cancel" : "agree"));
            terms.getButton(cancel ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
            pump(() -> shadowOf(activity).peekNextStartedActivity() != null);
        }
        Intent it = shadowOf(activity).getNextStartedActivity();
        System.out.println(it == null ? "No activity started" : "Started: " + it + " " + it.getType() + " " + it.getData());
        System.out.println("GalleVel/apk: " + Arrays.toString(apkDir().list()));
    }
}
