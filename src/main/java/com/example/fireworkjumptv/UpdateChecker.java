/*
 * Checks a remote endpoint for a newer build, offers it in a dialog, then downloads, verifies and
 * hands the package to the system installer. checkInternal runs doCheck on a background thread,
 * which reduces the server reply to one flat JSON string, and handleResult shows that string on
 * the UI thread. startDownload then launches downloadLoop on another thread, which retries
 * downloadTo up to MAX_ATTEMPTS times, resuming from the bytes already in the file, then checks
 * size, SHA-256 and signer before install. The download thread and the UI thread share the
 * volatile progress fields, canceled and activeConn, while dialog views are only touched inside
 * runOnUiThread.
 */
package com.example.fireworkjumptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 在线更新模块：检查新版本、断点续传下载、校验后触发系统安装。
 * <p>
 * - 检查与下载都在子线程，结果通过 runOnUiThread 切回主线程
 * - 下载到 filesDir 下的 update 目录，64 KB 缓冲读写
 * - 支持 HTTP Range 断点续传，最多自动尝试 3 次
 * - 下载完成后做大小与 SHA-256 校验
 */
public class UpdateChecker {

    private static final String TAG = "UpdateChecker";

    /**
     * The current version code is appended directly as the value of the last query parameter, so
     * the server decides has_update from it.
     */
    private static final String CHECK_URL =
            "https://update-server.example/index.php/api/update/check"
                    + "?app_key=firework_jump&version_code=";

    /** 本地下载文件名 */
    private static final String APK_NAME = "firework_update.apk";

    /**
     * These timeouts apply to the check request and to every download connection; the read timeout
     * limits each blocking read, not the whole transfer.
     */
    private static final int CONNECT_TIMEOUT_MS = 20_000;
    private static final int READ_TIMEOUT_MS    = 60_000;
    /**
     * Counts download attempts in downloadLoop; each attempt may itself follow up to four redirect
     * hops.
     */
    private static final int MAX_ATTEMPTS       = 3;

    /**
     * Every status() call in this class is made on the UI thread, so implementations receive
     * messages there.
     */
    public interface StatusSink { void onStatus(String msg); }

    private final Activity activity;
    /**
     * May stay null; status() then drops messages.
     */
    private StatusSink statusSink;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    public void setStatusSink(StatusSink sink) { this.statusSink = sink; }

    /* ============ 对外入口 ============ */

    /** 手动检查：无论有没有更新都给提示 */
    public void check() { checkInternal(true); }

    /** 静默检查：仅有新版本才打扰 */
    public void checkSilently() { checkInternal(false); }

    /**
     * verbose only changes what happens when doCheck returns null; the network call runs off the
     * main thread because Android forbids network access there.
     */
    private void checkInternal(boolean verbose) {
        new Thread(new Runnable() {
            @Override public void run() {
                final String result = doCheck();
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() { handleResult(result, verbose); }
                });
            }
        }, "UpdateCheck").start();
    }

    /* ============ 检查 ============ */

    /** @return JSON（含所有字段）；null = 无更新或失败 */
    private String doCheck() {
        // Returns null for a non-200 reply, a code other than 0, missing data, has_update false or
        // any exception, so callers cannot tell "no update" from failure.
        HttpURLConnection conn = null;
        try {
            int currentVc = currentVersionCode();
            URL url = new URL(CHECK_URL + currentVc);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);

            int http = conn.getResponseCode();
            Log.d(TAG, "check http=" + http);
            if (http != HttpURLConnection.HTTP_OK) return null;

            BufferedReader br = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) body.append(line);
            br.close();

            JSONObject root = new JSONObject(body.toString());
            // A missing code field reads as -1 and is treated like an error.
            if (root.optInt("code", -1) != 0) return null;
            Log.d(TAG, "check body=" + body.substring(0, Math.min(300, body.length())));

            JSONObject data = root.optJSONObject("data");
            if (data == null || !data.optBoolean("has_update", false)) return null;

            // 重算 force_update：本地 version_code 比服务器 min_supported 还低，强制更新
            int minSupported = data.optInt("min_supported_version_code", 0);
            // Example: local 5 and min_supported 7 gives true even if force_update is false; local
            // 8, min 7 and force_update false gives false.
            boolean localForce = currentVc < minSupported
                    || data.optBoolean("force_update", false);

            // 打包成单一 JSON 透传给 UI
            JSONObject out = new JSONObject();
            // optString and optLong turn missing fields into "" or 0, which later disables checks:
            // file_size 0 skips the size check and a sha256 that is not 64 characters skips the
            // hash check.
            out.put("version_name",     data.optString("version_name"));
            out.put("version_code",     data.optInt("version_code"));
            out.put("changelog",        data.optString("changelog"));
            out.put("download_url",     data.optString("download_url"));
            out.put("file_size_text",   data.optString("file_size_text"));
            out.put("file_size",        data.optLong("file_size", 0));
            out.put("sha256",           data.optString("sha256"));
            out.put("force_update",     localForce);
            return out.toString();
        } catch (Exception e) {
            Log.e(TAG, "check failed", e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * A failed lookup yields 0, so any min_supported_version_code above 0 forces the update.
     */
    private int currentVersionCode() {
        try {
            PackageInfo pi = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /* ============ UI：检查结果 ============ */

    private void handleResult(String json, boolean verbose) {
        // A null result covers both "no update" and "unreachable", hence the combined message,
        // shown only for manual checks.
        if (json == null) {
            if (verbose) {
                status("已是最新版本，或暂时无法连接更新服务器");
                Toast.makeText(activity, "已是最新版本，或暂时无法连接更新服务器", Toast.LENGTH_LONG).show();
            }
            return;
        }
        try {
            final JSONObject info = new JSONObject(json);
            // Reads the value doCheck recomputed from min_supported_version_code, not the raw
            // server flag.
            final boolean force = info.optBoolean("force_update", false);
            String msg = "发现新版本 " + info.getString("version_name")
                    + "（" + info.getString("file_size_text") + "）\n\n"
                    + info.getString("changelog");
            if (force) msg += "\n\n此版本为强制更新，必须升级后才能继续使用。";

            // The same info object is passed on to startDownload and reused by every retry.
            AlertDialog.Builder dlg = new AlertDialog.Builder(activity)
                    .setTitle(force ? "强制更新" : "在线更新")
                    .setMessage(msg)
                    .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            startDownload(info);
                        }
                    });
            if (force) {
                // 强制更新：不能点外部关闭，必须点“立即更新”
                dlg.setCancelable(false);
            } else {
                // A null listener just dismisses the dialog.
                dlg.setNegativeButton("稍后", null);
            }
            dlg.show();
        } catch (Exception e) {
            if (verbose) Toast.makeText(activity, "更新信息解析失败", Toast.LENGTH_SHORT).show();
        }
    }

    /* ============ 下载 ============ */

    /** 下载进度，由下载线程写。Volatile 即可，不用锁 */
    private volatile long progDone, progTotal, progSpeed;
    /**
     * Set by the cancel button on the UI thread and polled by the download thread after each read
     * and before each attempt.
     */
    private volatile boolean canceled;
    /**
     * Published while a request is open so the cancel button can disconnect it and make a blocked
     * read throw.
     */
    private volatile HttpURLConnection activeConn;

    /** 记录最近一次 UI 推送时间，确保进度刷新不超过 ~8fps */
    private long lastUiMs;

    /** 当前显示的进度对话框及其组件 */
    private Dialog progressDialog;
    /**
     * These may be null if the layout lacks an id, so every use checks them.
     */
    private ProgressBar bar;
    private TextView   percentView, detailView, subView;

    /**
     * Also reached from the retry button; the partial file is kept, so a retry resumes rather than
     * restarting.
     */
    private void startDownload(final JSONObject info) {
        final boolean force = info.optBoolean("force_update", false);
        canceled = false;
        // lastUiMs is reset to 0 so the first progress push of a new download passes the 120 ms
        // gate at once.
        progDone = 0; progTotal = 0; progSpeed = 0; lastUiMs = 0;

        // showProgress only posts to the UI thread, so the download thread can run before the
        // dialog exists; the view null checks cover that window.
        showProgress(force);
        new Thread(new Runnable() {
            @Override public void run() { downloadLoop(info, force); }
        }, "UpdateDownload").start();
    }

    private void downloadLoop(JSONObject info, boolean force) {
        final String url    = info.optString("download_url");
        final String expect = info.optString("sha256", "");

        // A fixed path in the app's files directory lets later attempts and retries find the
        // partial file and resume it.
        File dir = new File(activity.getFilesDir(), "update");
        if (!dir.exists() && !dir.mkdirs()) Log.w(TAG, "mkdirs failed");
        File file = new File(dir, APK_NAME);

        String lastErr = "未知错误";
        // A cancel stops the loop before the next attempt starts.
        for (int attempt = 1; attempt <= MAX_ATTEMPTS && !canceled; attempt++) {
            try {
                setSub(attempt == 1 ? "正在连接服务器…"
                        : ("连接中断，正在续传（第 " + attempt + "/" + MAX_ATTEMPTS + " 次）…"));
                long total = downloadTo(url, file);
                // 大小校验（如果服务端给了期望值）
                long expectSize = info.optLong("file_size", 0);
                // A wrong size deletes the file so the next attempt downloads from zero instead of
                // resuming bad bytes; e.g. expected 10,000,000 but found 10,000,512.
                if (expectSize > 0 && file.length() != expectSize) {
                    file.delete();
                    throw new IOException("安装包大小不一致，已重新下载");
                }
                // SHA 校验
                if (expect != null && expect.length() == 64
                        && !expect.equalsIgnoreCase(sha256(file))) {
                    file.delete();
                    throw new IOException("安装包校验失败，已重新下载");
                }
                // 签名校验：包名与签名证书须与当前应用一致
                if (!sameSigner(file)) {
                    file.delete();
                    throw new IOException("安装包签名与当前应用不一致");
                }
                Log.d(TAG, "download ok size=" + file.length() + " total=" + total);
                // The progress dialog is closed before install posts its own UI work.
                closeProgress();
                install(file, info, force);
                return;
            } catch (Exception e) {
                lastErr = describe(e);
                Log.e(TAG, "download attempt " + attempt + " failed: " + lastErr, e);
                // On cancel the button has already closed the dialog, so no failure dialog
                // follows.
                if (canceled) break;
                // Waits 1.5 s between attempts but not after the last one.
                if (attempt < MAX_ATTEMPTS) sleepQuiet(1500);
            }
        }
        closeProgress();
        // lastErr holds the message of the final failed attempt, already mapped by describe.
        if (!canceled) showFailure(lastErr, info, force);
    }

    /**
     * 真正的下载步骤。包含：
     * - 重定向跟随
     * - Range 续传：若本地已有部分字节，发 Range 请求
     * - 大缓冲读写（64KB），不调 fsync
     * - 进度推送到 UI（限流 120ms 一次）
     */
    private long downloadTo(String startUrl, File file) throws IOException {
        // 跟随重定向，最多发 4 次请求
        String cur = startUrl;
        // Each redirect uses one hop; a fifth redirect in a row ends in the "too many redirects"
        // exception.
        for (int hop = 0; hop < 4; hop++) {
            // The file's current length is the resume point and is re-read on every hop.
            long existing = file.exists() ? file.length() : 0;

            HttpURLConnection c = (HttpURLConnection) new URL(cur).openConnection();
            activeConn = c;
            c.setConnectTimeout(CONNECT_TIMEOUT_MS);
            c.setReadTimeout(READ_TIMEOUT_MS);
            // 静态文件服务器默认可能做 gzip 压缩传输，APK 已是压缩格式，再压反而慢且耗 CPU
            c.setRequestProperty("Accept-Encoding", "identity");
            // Open-ended range, e.g. 3,145,728 bytes on disk sends "bytes=3145728-".
            if (existing > 0) c.setRequestProperty("Range", "bytes=" + existing + "-");

            int http = c.getResponseCode();
            // 307 and 308 have no constants in HttpURLConnection, hence the literals.
            if (http == HttpURLConnection.HTTP_MOVED_TEMP
                    || http == HttpURLConnection.HTTP_MOVED_PERM
                    || http == HttpURLConnection.HTTP_SEE_OTHER
                    || http == 307 || http == 308) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (loc == null) throw new IOException("重定向地址缺失");
                // 相对路径转绝对路径
                if (loc.startsWith("/")) {
                    URL base = new URL(cur);
                    loc = base.getProtocol() + "://" + base.getHost()
                            + (base.getPort() > 0 ? (":" + base.getPort()) : "")
                            + loc;
                }
                cur = loc;
                continue;
            }

            // Servers answer 416 when the range starts at or past the end; the file's length is
            // returned and downloadLoop's size, hash and signer checks then judge it.
            if (http == 416) { // 范围非法：说明已经下完了
                c.disconnect();
                return file.length();
            }
            if (http != HttpURLConnection.HTTP_OK && http != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("服务器返回 HTTP " + http);
            }

            // getContentLength gives -1 when the length is unknown or exceeds an int.
            long total = c.getContentLength();
            // 206 = 续传成功；200 = 服务器不支持 Range，整包重下
            boolean append = (http == HttpURLConnection.HTTP_PARTIAL && existing > 0);
            if (!append) existing = 0;
            // 206 的 Content-Length 是「剩余字节」，需要与已有合并；未知大小记为 -1
            total = total > 0 ? total + existing : -1;
            progDone = existing; progTotal = total;
            setSub("正在下载安装包…");

            FileOutputStream fos = new FileOutputStream(file, append);
            long done = existing;
            // Speed is measured over windows of at least 400 ms; until the first window closes it
            // stays 0 and shows as a placeholder.
            long winStart = SystemClock.uptimeMillis(), winBytes = 0, speed = 0;
            InputStream in = null;
            try {
                in = c.getInputStream();
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    // The cancel button's disconnect usually makes read throw first; this check
                    // covers a read that returns data anyway.
                    if (canceled) throw new IOException("已取消");
                    fos.write(buf, 0, n);
                    done    += n;
                    winBytes += n;
                    long now = SystemClock.uptimeMillis();
                    // 每 400ms 重算一次速度，避免被瞬时抖动带着走
                    if (now - winStart >= 400L) {
                        // Example: 2,000,000 bytes in 500 ms gives 4,000,000 bytes per second;
                        // Math.max prevents division by zero.
                        speed = (winBytes * 1000L) / Math.max(1L, (now - winStart));
                        winBytes = 0; winStart = now;
                    }
                    progDone = done; progSpeed = speed;
                    pushProgress();   // 内部已自行限流到 ~8fps
                }
                fos.flush();   // 保证用户空间 buffer 写进内核；不调 sync
            } finally {
                try { fos.close(); } catch (Exception ignore) {}
                if (in != null) { try { in.close(); } catch (Exception ignore) {} }
                c.disconnect();
                // Cleared in finally so a later cancel never disconnects a finished request.
                activeConn = null;
            }
            // A short body throws, and the next attempt resumes from the file's new length.
            if (total > 0 && done < total) {
                // Premature close：网络断了，文件不完整
                throw new IOException("下载中断（" + mb(done) + " / " + mb(total) + "）");
            }
            return total;
        }
        throw new IOException("重定向次数过多");
    }

    /* ============ UI：进度条 ============ */

    private void showProgress(final boolean force) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // Runs synchronously because runOnUiThread executes immediately on the UI thread,
                // so an older dialog is gone before the new one is stored.
                closeProgress();
                final Dialog d = new Dialog(activity);
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                d.setContentView(R.layout.dialog_update);
                // Not cancelable by back or touch; for forced updates the cancel button is also
                // hidden, so the dialog cannot be left.
                d.setCancelable(false);
                d.setCanceledOnTouchOutside(false);
                bar         = d.findViewById(R.id.upd_bar);
                percentView = d.findViewById(R.id.upd_percent);
                detailView  = d.findViewById(R.id.upd_detail);
                subView     = d.findViewById(R.id.upd_sub);
                Button btnCancel = d.findViewById(R.id.upd_cancel);
                // Stays indeterminate until the first push with a known total.
                if (bar != null) bar.setIndeterminate(true);
                if (percentView != null) percentView.setText("正在准备…");
                if (detailView != null) detailView.setText("");
                if (btnCancel != null) {
                    if (force) btnCancel.setVisibility(View.GONE);
                    else btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // The flag is set before the disconnect so the exception this causes
                            // in the download thread is seen as a cancel.
                            canceled = true;
                            HttpURLConnection c = activeConn;
                            if (c != null) c.disconnect();
                            closeProgress();
                            status("已取消更新");
                        }
                    });
                }
                // 窗口背景设为透明
                Window w = d.getWindow();
                // Only the layout's own background shows.
                if (w != null) w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // If showing fails, the dialog is still stored and later closed by closeProgress.
                try { d.show(); } catch (Exception e) { Log.w(TAG, "show progress failed", e); }
                progressDialog = d;
            }
        });
    }

    /** 推进度到 UI 线程，但受时间门限：120ms 一次 ≈ 8fps */
    private void pushProgress() {
        // Runs on the download thread, which is the only writer of lastUiMs apart from the reset
        // in startDownload.
        long now = SystemClock.uptimeMillis();
        if (now - lastUiMs < 120L) return;
        lastUiMs = now;
        // The volatile fields are copied once so the posted runnable shows one consistent set of
        // numbers.
        final long d = progDone, t = progTotal, sp = progSpeed;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (progressDialog == null || bar == null) return;
                if (t > 0) {
                    // Example: d 5,242,880 and t 20,971,520 give 25; the clamp covers d above t.
                    int pct = (int) Math.max(0, Math.min(100, d * 100 / t));
                    if (bar.isIndeterminate()) bar.setIndeterminate(false);
                    bar.setProgress(pct);
                    if (percentView != null) percentView.setText(pct + "%");
                    if (detailView  != null)
                        detailView.setText(mb(d) + " / " + mb(t) + " · " + kbps(sp));
                } else {
                    // 服务器没给大小，走不定进度 + 累计字节
                    if (percentView != null) percentView.setText(mb(d));
                    if (detailView  != null) detailView.setText(kbps(sp));
                }
            }
        });
    }

    /**
     * Posts the text to subView on the UI thread; if the view is not set yet, the text is dropped.
     */
    private void setSub(final String s) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (subView != null) subView.setText(s);
            }
        });
    }

    /**
     * Callable from any thread; once the dialog is cleared, further calls do nothing.
     */
    private void closeProgress() {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (progressDialog != null) {
                    try { progressDialog.dismiss(); } catch (Exception ignore) {}
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * Retry calls startDownload with the same info, resuming from whatever file is still on disk.
     */
    private void showFailure(final String reason, final JSONObject info, final boolean force) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                status("更新失败：" + reason);
                AlertDialog.Builder b = new AlertDialog.Builder(activity)
                        .setTitle("更新失败")
                        .setMessage(reason + "\n\n点「重试」会从已下载的部分继续，不用从头再来。")
                        .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) { startDownload(info); }
                        });
                // For a forced update the only way out is 重试.
                if (!force) b.setNegativeButton("稍后", null); else b.setCancelable(false);
                b.show();
            }
        });
    }

    /* ============ 安装 ============ */

    private void install(final File file, final JSONObject info, final boolean force) {
        // Always runs on the UI thread because it starts activities and shows toasts.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    // On Android 8.0 and later, installing needs the per-app unknown-sources
                    // permission. Without it the user is sent to settings; the downloaded file stays
                    // in place, and a forced update keeps its 重试 dialog for when the user returns.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            && !activity.getPackageManager().canRequestPackageInstalls()) {
                        status("请先允许「安装未知应用」");
                        Toast.makeText(activity, "请允许本应用安装未知应用后重试", Toast.LENGTH_LONG).show();
                        try {
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception ignore) {}
                        // A non-forced update just returns; the user has to check again to
                        // install.
                        if (force) showFailure("请允许本应用安装未知应用后重试", info, true);
                        return;
                    }
                    status("下载完成，正在安装…");
                    Uri apkUri = ApkProvider.uriFor(file);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    // Lets the installer read the Uri returned by ApkProvider.uriFor.
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(i);
                } catch (Exception e) {
                    Log.e(TAG, "install failed", e);
                    status("安装失败：" + e.getMessage());
                    // If launching fails, the toast shows the file path so the package can still
                    // be found.
                    Toast.makeText(activity, "安装包已下载到 " + file.getAbsolutePath(),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /* ============ 小工具 ============ */

    private void status(String s) {
        // The field is read once into a local, so a concurrent setStatusSink cannot change it
        // between the null check and the call.
        StatusSink sink = statusSink;
        if (sink != null) sink.onStatus(s);
    }

    private static void sleepQuiet(long ms) {
        // An interrupt just ends the pause early; the next attempt still runs.
        try { Thread.sleep(ms); } catch (InterruptedException ignore) {}
    }

    private static String mb(long bytes) {
        // Binary megabytes with one decimal, e.g. 1,572,864 bytes gives "1.5 MB".
        return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f));
    }

    private static String kbps(long bytesPerSec) {
        // Zero means no window has closed yet; 1 MiB/s and above shows MB/s, otherwise whole KB/s,
        // e.g. 524,288 gives "512 KB/s".
        if (bytesPerSec <= 0) return "计算中…";
        if (bytesPerSec >= 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB/s", bytesPerSec / (1024f * 1024f));
        }
        return String.format(Locale.US, "%.0f KB/s", bytesPerSec / 1024f);
    }

    /**
     * Maps common timeout and DNS messages to user text; any other message, or the class name when
     * there is none, is shown as it is.
     */
    private static String describe(Exception e) {
        String m = e.getMessage();
        if (m == null || m.isEmpty()) m = e.getClass().getSimpleName();
        if (m.contains("timeout") || m.contains("Timeout")) return "网络超时，请检查电视网络后重试";
        if (m.contains("Unable to resolve host") || m.contains("UnknownHost"))
            return "无法连接服务器，请检查网络";
        return m;
    }

    /**
     * The archive must have the same package name and an equal signature array as the installed
     * app; any exception counts as a mismatch. GET_SIGNATURES is deprecated, hence the
     * suppression.
     */
    @SuppressWarnings("deprecation")
    private boolean sameSigner(File apk) {
        try {
            PackageManager pm = activity.getPackageManager();
            String pkg = activity.getPackageName();
            PackageInfo archive = pm.getPackageArchiveInfo(
                    apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null
                    || archive.signatures.length == 0
                    || !pkg.equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            return installed.signatures != null
                    && Arrays.equals(installed.signatures, archive.signatures);
        } catch (Exception e) {
            Log.e(TAG, "signature check failed", e);
            return false;
        }
    }

    /**
     * Returns 64 lowercase hex characters, compared case-insensitively by the caller, or "" when
     * the file cannot be read.
     */
    private static String sha256(File f) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            FileInputStream in = new FileInputStream(f);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            in.close();
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format(Locale.US, "%02x", b));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }
}
