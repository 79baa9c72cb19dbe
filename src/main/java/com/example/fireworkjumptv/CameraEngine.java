/*
 * Runs the first camera on its own HandlerThread and turns each preview frame into a
 * JumpDetector.W × H luminance array. start creates the thread and posts open, which picks a
 * preview size, asks for NV21 frames in one reused buffer and calls onFrame on that thread. stop
 * posts release to the same looper, lets the looper drain and joins the thread, so the camera is
 * closed by the time stop returns. Failures in open, and errors the camera reports, go to onError.
 */
package com.example.fireworkjumptv;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

/**
 * 摄像头：在自己的线程上打开第一个摄像头，NV21 预览，
 * 把亮度平面缩到 JumpDetector.W × H 后交给 onFrame（在摄像头线程上回调）。
 */
@SuppressWarnings("deprecation")
public class CameraEngine {

    private static final String TAG = "CameraEngine";

    public interface FrameCallback {
        void onFrame(byte[] gray, long timestampMs);
        void onError(String message);
    }

    private final FrameCallback callback;
    private HandlerThread thread;
    private Handler handler;
    /** 只在摄像头线程上打开和释放 */
    private volatile Camera camera;
    private SurfaceTexture texture;

    public CameraEngine(Activity activity, FrameCallback callback) {
        this.callback = callback;
    }

    public void start() {
        if (thread != null) return;
        thread = new HandlerThread("Camera");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(new Runnable() { public void run() { open(); } });
    }

    /** 没有启动时调用也安全；等摄像头在它的线程上释放完再返回 */
    public void stop() {
        if (thread == null) return;
        HandlerThread t = thread;
        // Clearing thread first makes a repeated stop return at once and lets start create a new
        // thread later.
        thread = null;
        handler.post(new Runnable() { public void run() { release(); } });
        // quitSafely still runs the release posted just before it, and join then waits until that
        // release has finished.
        t.quitSafely();
        try { t.join(); } catch (InterruptedException ignore) {}
    }

    private void open() {
        if (Camera.getNumberOfCameras() == 0) {
            callback.onError("未找到摄像头");
            return;
        }
        try {
            camera = Camera.open(0);
            Camera.Parameters p = camera.getParameters();
            // 选不小于检测尺寸的最小预览尺寸
            Camera.Size best = null;
            for (Camera.Size s : p.getSupportedPreviewSizes()) {
                // Example: for a 160×120 detection size, with 176×144, 320×240 and 640×480
                // supported, 176×144 is chosen. If no size is large enough, best stays null and
                // the camera keeps its default size.
                if (s.width >= JumpDetector.W && s.height >= JumpDetector.H
                        && (best == null || s.width * s.height < best.width * best.height)) best = s;
            }
            if (best != null) p.setPreviewSize(best.width, best.height);
            p.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(p);
            // The size is read back from the camera, so the buffer and scale both use the size
            // that is really in effect.
            final Camera.Size size = camera.getParameters().getPreviewSize();
            camera.setErrorCallback(new Camera.ErrorCallback() {
                @Override public void onError(int error, Camera c) {
                    callback.onError("摄像头出错（" + error + "）");
                }
            });
            texture = new SurfaceTexture(10);
            camera.setPreviewTexture(texture);
            // An NV21 frame holds w×h luma bytes plus half as many chroma bytes, so 176×144 needs
            // 38016 bytes. With only one buffer, a new frame arrives only after the previous
            // buffer has been handed back.
            camera.addCallbackBuffer(new byte[size.width * size.height * 3 / 2]);
            camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override public void onPreviewFrame(byte[] data, Camera c) {
                    // scale returns a new array, so the callback owns its copy while data goes
                    // straight back to the camera.
                    callback.onFrame(scale(data, size.width, size.height), SystemClock.uptimeMillis());
                    c.addCallbackBuffer(data);
                }
            });
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "open failed", e);
            release();
            callback.onError("无法打开摄像头");
        }
    }

    /** NV21 的前 w×h 字节是亮度，取最近点缩放 */
    private static byte[] scale(byte[] nv21, int w, int h) {
        byte[] out = new byte[JumpDetector.W * JumpDetector.H];
        for (int y = 0; y < JumpDetector.H; y++) {
            // Each output pixel takes source row y·h/H and column x·w/W. For a 176×144 frame,
            // output (80, 60) reads row 72, column 88. The chroma bytes are never read.
            int row = (y * h / JumpDetector.H) * w;
            for (int x = 0; x < JumpDetector.W; x++) {
                out[y * JumpDetector.W + x] = nv21[row + x * w / JumpDetector.W];
            }
        }
        return out;
    }

    private void release() {
        if (camera != null) {
            // The callback is detached before the preview stops, and both fields are cleared, so a
            // second release does nothing.
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (texture != null) {
            texture.release();
            texture = null;
        }
    }
}
