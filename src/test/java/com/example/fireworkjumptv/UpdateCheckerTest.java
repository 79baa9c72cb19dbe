package com.example.fireworkjumptv;

import static com.example.fireworkjumptv.MainActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateServer;

// The JVM's own TLS talks to the update stub; Robolectric's Conscrypt would replace parts of it.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager pm = shadowOf(app.getPackageManager());
    private final File download = new File(app.getFilesDir(), "update/firework_update.apk");
    private UpdateServer server;
    private File served;
    private byte[] bytes;
    private MainActivity activity;

    /** Installed version 1; the stub offers version 2 of `size` bytes; the app opens. */
    private void start(int minSupported, int offered, int size) throws Exception {
        bytes = new byte[size];
        new Random(7).nextBytes(bytes);
        served = File.createTempFile("offered", ".apk");
        Files.write(served.toPath(), bytes);
        server = new UpdateServer(0, served, offered, "1.1", minSupported, "修复若干问题");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
        PackageInfo installed = pm.getInternalMutablePackageInfo(app.getPackageName());
        installed.versionCode = 1;
        installed.signatures = new Signature[]{new Signature("0a0b0c")};
        signedBy("0a0b0c");
        pm.setCanRequestPackageInstalls(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !running("UpdateCheck"));
    }

    private void signedBy(String cert) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{new Signature(cert)};
        pm.setPackageArchiveInfo(download.getAbsolutePath(), archive);
    }

    @After
    public void stop() {
        if (server != null) server.stop();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    static boolean running(String thread) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(thread));
    }

    private static AlertDialog dialog(String title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d != null && d.isShowing());
        assertEquals(title, shadowOf(d).getTitle().toString());
        return d;
    }

    /** Taps 立即更新 or 重试; the dialog delivers the click through the main looper. */
    private static void tap(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void download(AlertDialog d) throws Exception {
        tap(d);
        waitFor(() -> !running("UpdateDownload"));
    }

    @Test
    public void silentCheckOffersTheUpdateThenDownloadsVerifiesAndInstalls() throws Exception {
        start(0, 2, 200_000);
        AlertDialog offer = dialog("在线更新");
        assertEquals("稍后", offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        tap(offer);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.upd_bar) != null);
        waitFor(() -> !running("UpdateDownload"));

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(ApkProvider.uriFor(download), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void forcedUpdateCannotBeDismissed() throws Exception {
        start(2, 2, 1000);
        AlertDialog d = dialog("强制更新");
        assertFalse(shadowOf(d).isCancelable());
        assertTrue(d.getButton(DialogInterface.BUTTON_NEGATIVE) == null
                || d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() != View.VISIBLE);

        // Sent to settings for the install permission, the user comes back to a 重试 that installs.
        pm.setCanRequestPackageInstalls(false);
        download(d);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(activity).getNextStartedActivity().getAction());
        AlertDialog retry = dialog("更新失败");
        assertFalse(shadowOf(retry).isCancelable());
        pm.setCanRequestPackageInstalls(true);
        download(retry);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void noUpdateIsSilentUnlessAsked() throws Exception {
        start(0, 1, 1000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        new UpdateChecker(activity).check();
        waitFor(() -> "已是最新版本，或暂时无法连接更新服务器".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void partialFileResumesAndInstallNeedsUnknownSources() throws Exception {
        start(0, 2, 200_000);
        download.getParentFile().mkdirs();
        Files.write(download.toPath(), Arrays.copyOf(bytes, 50_000));
        pm.setCanRequestPackageInstalls(false);
        download(dialog("在线更新"));
        assertEquals("bytes=50000-", server.lastRange);
        assertArrayEquals(bytes, Files.readAllBytes(download.toPath()));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void badHashOrForeignSignerEndsInRetryDialog() throws Exception {
        start(0, 2, 5000);
        AlertDialog offer = dialog("在线更新");
        Files.write(served.toPath(), new byte[5000]);   // same size, other bytes
        download(offer);
        AlertDialog failed = dialog("更新失败");
        assertTrue(shadowOf(failed).getMessage().toString().startsWith("安装包校验失败"));
        assertEquals("重试", failed.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        Files.write(served.toPath(), bytes);
        signedBy("0d0e0f");
        download(failed);
        assertTrue(shadowOf(dialog("更新失败")).getMessage().toString().startsWith("安装包签名与当前应用不一致"));
        assertFalse(download.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelStopsWithoutTheFailureDialog() throws Exception {
        start(0, 2, 4 << 20);
        AlertDialog offer = dialog("在线更新");
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the click runs, so the download has just started when 取消 is pressed.
        while (ShadowDialog.getLatestDialog().findViewById(R.id.upd_cancel) == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.upd_cancel).performClick();
        waitFor(() -> !running("UpdateDownload"));
        assertEquals("已取消更新", ((TextView) activity.findViewById(R.id.center_status)).getText().toString());
        assertEquals(offer, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
