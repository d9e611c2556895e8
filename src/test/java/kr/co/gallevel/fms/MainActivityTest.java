/*
 * Each test serves a fresh data folder through AppServer on a free port, starts MainActivity
 * through Launch.start with that port as its HTTP proxy, then pumps the main looper and checks
 * dialogs, started intents and files under GalleVel/apk. Before each test the folder gets a terms
 * answer, a version answer pointing at FMS.zip, and a zip whose one entry FMS.apk holds its own
 * name. The server reads files on every request, so tests change answers by rewriting them before
 * clicking agree. ShadowAlertDialog's latest dialog and the static MainActivity.location are the
 * state shared between app and test.
 */
package kr.co.gallevel.fms;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static kr.co.gallevel.fms.Launch.apkDir;
import static kr.co.gallevel.fms.Launch.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Per-test root folder that AppServer maps request paths onto, deleted after each test.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void serve() throws IOException {
        // The term text carries <b> markup; termsAreShownInDialog expects the dialog to show it
        // without the tags.
        write("api/Term", "{\"Term\": \"<b>약관</b> 내용\"}");
        // agreeDownloadsUnzipsAndInstallsPackage relies on this answer leading to a download;
        // sameVersionIsNotDownloaded overwrites it with the installed versionName.
        write("api/Version", "{\"Location\": \"FMS.zip\", \"Notes\": \"\", \"IsForced\": false, \"Version\": \"2\"}");
        zip("FMS.apk");
        // Port 0 lets the system pick a free port, which start reads back from the server address.
        server = AppServer.start(data.getRoot(), 0);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Creates missing parent folders and overwrites any earlier file, so a rewrite changes the
     * next answer the server gives.
     */
    private void write(String path, String text) throws IOException {
        File file = new File(data.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Rewrites FMS/FMS.zip from scratch; each entry's bytes are its own name, so an extracted
     * FMS.apk containing "FMS.apk" proves it came from this zip.
     */
    private void zip(String... names) throws IOException {
        new File(data.getRoot(), "FMS").mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(data.getRoot(), "FMS/FMS.zip")))) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Points the app's HTTP proxy at this test's server rather than Launch's default port.
     */
    private MainActivity start(boolean grant) throws Exception {
        return Launch.start(grant, server.getAddress().getPort());
    }

    /**
     * Returns null when no dialog appears within pump's five-second bound.
     */
    private AlertDialog terms() throws InterruptedException {
        pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void startSavesLogAndShowsMainLayout() throws Exception {
        MainActivity activity = start(true);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(R.layout.activity_main, content.getChildAt(0).getSourceLayoutResId());
        // Waits until the log file shows up in the external cache folder before reading it.
        pump(() -> activity.getExternalCacheDir().list().length > 0);
        File[] logs = activity.getExternalCacheDir().listFiles();
        assertTrue(logs[0].getName().matches("logcat_\\d+\\.txt"));
        // The file holds the logcat command line with this process id and the -f flag.
        assertEquals("logcat --pid=" + Process.myPid() + " -f\n", new String(Files.readAllBytes(logs[0].toPath())));
    }

    @Test
    public void missingPermissionsAreAskedForThenTermsChecked() throws Exception {
        MainActivity activity = start(false);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(10, asked.length);
        // The apk folder is not created while permissions are still missing.
        assertFalse(apkDir().exists());
        activity.onRequestPermissionsResult(1, asked, new int[10]); // all PERMISSION_GRANTED
        assertTrue(apkDir().isDirectory());
        assertNotNull(terms());
    }

    @Test
    public void refusedPermissionGoesNoFurther() throws Exception {
        MainActivity activity = start(false);
        int[] results = new int[10];
        // Only the tenth result is refused, which is enough to stop the flow.
        results[9] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(1, shadowOf(activity).getLastRequestedPermission().requestedPermissions, results);
        // No terms dialog appears, so this waits out the full five seconds.
        assertNull(terms());
        assertFalse(apkDir().exists());
    }

    @Test
    public void termsAreShownInDialog() throws Exception {
        start(true);
        AlertDialog dialog = terms();
        assertEquals("FMS 약관", shadowOf(dialog).getTitle());
        assertEquals("약관 내용", ((TextView) dialog.findViewById(R.id.dialog_term)).getText().toString());
        assertEquals("동의", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("취소", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void nullTermsStartMainActivityAgain() throws Exception {
        // Without the file AppServer answers the api path with the JSON text null.
        new File(data.getRoot(), "api/Term").delete();
        MainActivity activity = start(true);
        pump(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelClosesDialogOnly() throws Exception {
        start(true);
        AlertDialog dialog = terms();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Waits for any newer dialog; none comes after cancel, so the wait runs out and the
        // cancelled dialog stays the latest one.
        pump(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertFalse(dialog.isShowing());
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void agreeDownloadsUnzipsAndInstallsPackage() throws Exception {
        MainActivity activity = start(true);
        terms().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // After the download the latest dialog is the progress dialog, left at 100 once the
        // install intent is started.
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("FMS 다운로드 중...", shadowOf(progress).getMessage());
        assertEquals(ProgressDialog.STYLE_HORIZONTAL, shadowOf(progress).getProgressStyle());
        assertEquals(100, progress.getProgress());
        assertTrue(new File(apkDir(), "FMS.zip").isFile());
        assertEquals("FMS.apk", new String(Files.readAllBytes(new File(apkDir(), "FMS.apk").toPath())));
        Intent it = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("application/vnd.android.package-archive", it.getType());
        // Content URI built from the fileprovider authority and its external root, so the
        // installer can read the apk given the read-grant flag.
        assertEquals("content://kr.co.gallevel.fms.fileprovider/external/GalleVel/apk/FMS.apk", it.getData().toString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, it.getFlags());
        assertTrue(it.getBooleanExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, false));
    }

    @Test
    public void newPackageReplacesEarlierApk() throws Exception {
        MainActivity activity = start(true);
        // A stale apk placed before agreeing; the later content check shows the download replaced
        // it.
        Files.write(new File(apkDir(), "FMS.apk").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        terms().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("FMS.apk", new String(Files.readAllBytes(new File(apkDir(), "FMS.apk").toPath())));
    }

    @Test
    public void sameVersionIsNotDownloaded() throws Exception {
        MainActivity activity = start(true);
        String installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        write("api/Version", "{\"Location\": \"FMS.zip\", \"Notes\": \"\", \"IsForced\": false, \"Version\": \"" + installed + "\"}");
        // Cleared so the following pump ends only once the app sets it again after its version
        // check.
        MainActivity.location = null;
        terms().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump(() -> MainActivity.location != null);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        assertFalse(new File(apkDir(), "FMS.zip").exists());
    }

    @Test
    public void downloadWithoutLengthIsInstalled() throws Exception {
        // Registered after AppServer.start, this context wins for paths under /FMS/ because
        // HttpServer picks the longest matching prefix.
        server.createContext("/FMS/", exchange -> {
            exchange.sendResponseHeaders(200, 0); // chunked, no Content-Length
            exchange.getResponseBody().write(Files.readAllBytes(new File(data.getRoot(), "FMS/FMS.zip").toPath()));
            exchange.close();
        });
        MainActivity activity = start(true);
        terms().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void zipOfTwoFilesGoesToNoInstaller() throws Exception {
        // Replaces the setup zip with two entries: both are extracted, yet no install intent is
        // started.
        zip("FMS.apk", "notes.txt");
        MainActivity activity = start(true);
        terms().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(new File(apkDir(), "FMS.apk").isFile());
        assertTrue(new File(apkDir(), "notes.txt").isFile());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
