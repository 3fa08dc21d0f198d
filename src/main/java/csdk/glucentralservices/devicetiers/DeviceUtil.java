/*
 * Collects the hardware facts DeviceTiers uses: processor count, screen size in pixels and,
 * through EGL, the highest OpenGL ES version, the GPU vendor and renderer strings, and whether
 * ETC2 compressed textures are listed. getGlesData runs the EGL probe at most once under the class
 * lock and caches its result, null included, in two static fields. doGetGlesData initialises the
 * default EGL display and picks a config. addGpuData then creates a temporary context on a worker
 * thread to read the strings, and the display is terminated afterwards.
 */
package csdk.glucentralservices.devicetiers;

import android.content.Context;
import android.graphics.Point;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.GLES10;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.util.Scanner;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class DeviceUtil {
    /**
     * Set once the probe has run, even if it returned null or threw, so a failed probe is never
     * retried.
     */
    private static boolean sGlesDataEvaluated;
    private static GlesData sGlesData;

    public static class GlesData {
        /**
         * Stays 0 when no config advertises any ES renderable bit.
         */
        public int highestEsVersion;
        public String gpuVendor;
        public String gpuRenderer;
        /**
         * Either "ETC2" or null; no other value is written.
         */
        public String supportedTextureFormat;
    }


    /**
     * On API 17 and above the runtime's processor count is used directly; older releases read the
     * sysfs list of present CPUs.
     */
    public static int getCpuCount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Runtime.getRuntime().availableProcessors();
        } else {
            // Read the range of present CPUs (e.g. "0-3") and take its last digit
            int cpuCount = 1;
            Scanner scan = null;
            try {
                scan = new Scanner(new File("/sys/devices/system/cpu/present"));
                String numberOfCores;
                while (scan.hasNextLine()) {
                    numberOfCores = scan.nextLine();
                    // Lines of two characters or fewer, such as a single "0", are skipped; if no
                    // longer line exists, the count stays at 1.
                    if (!(numberOfCores.length() > 2)) {
                        continue;
                    }
                    // Example: "0-7" ends in 7, giving 8.
                    cpuCount = Integer.parseInt(numberOfCores.substring(numberOfCores.length() - 1)) + 1;
                    break;
                }
            } catch (Exception e) {
                // A missing file or a non-numeric last character lands here and uses the runtime
                // count instead.
                cpuCount = Runtime.getRuntime().availableProcessors();
            } finally {
                if (scan != null) {
                    scan.close();
                }
            }
            return cpuCount;
        }
    }

    /**
     * Returns the dimensions of the screen, in pixels. This method should return the full size of
     * the display without decorations, if found (i.e. the size including screen decorations such as
     * navigation bars).
     */
    public static Point getScreenSize(Context context) {
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point outPoint = new Point();
        // getRealSize on API 17+ includes screen decorations; getSize on API 13 to 16 may report a
        // smaller size that leaves them out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(outPoint);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(outPoint);
        } else {
            // Fall back to the visible display size.
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            return new Point(dm.widthPixels, dm.heightPixels);
        }
        return outPoint;
    }

    public static GlesData getGlesData() {
        // Synchronising on the class makes concurrent first callers wait for a single probe. If
        // doGetGlesData throws, the first caller sees the exception, while later callers get the
        // cached null.
        synchronized (DeviceUtil.class) {
            if (!sGlesDataEvaluated) {
                // Make sure this is only executed once, no matter what happens.
                try {
                    sGlesData = doGetGlesData();
                } finally {
                    sGlesDataEvaluated = true;
                }
            }
            return sGlesData;
        }
    }

    private static GlesData doGetGlesData() {
        final EGL10 egl = (EGL10) EGLContext.getEGL();
        final EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] numConfigs = new int[1];
        // A failed initialise returns before the try, so eglTerminate is only called for a display
        // that was initialised.
        if (!egl.eglInitialize(display, null)) {
            return null;
        }
        try {
            // Determine the highest ES version supported by this device.
            boolean hasKhronosSupport = hasExtension(egl.eglQueryString(display, EGL10.EGL_EXTENSIONS), "EGL_KHR_create_context");

            // The first eglGetConfigs call passes no array and only fills numConfigs with the
            // count; the second call fills an array of that size.
            if (!egl.eglGetConfigs(display, null, 0, numConfigs)) {
                return null;
            }
            EGLConfig[] configs = new EGLConfig[numConfigs[0]];
            if (!egl.eglGetConfigs(display, configs, numConfigs[0], numConfigs)) {
                return null;
            }
            int[] value = new int[1];
            int esVersion = 0;
            EGLConfig config = null;
            // Each level is taken from the first config reaching it, so the kept config is the
            // first one with the highest level found. ES 3 counts only when EGL_KHR_create_context
            // is advertised; without it, such a config can still count as ES 2 through its ES 2
            // bit. Example: configs with bits ES2, ES2|ES3 and ES2|ES3, with the extension
            // present, give version 3 with the second config.
            for (int i = 0; i < numConfigs[0]; i++) {
                if (!egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_RENDERABLE_TYPE, value)) {
                    continue;
                }
                if (hasKhronosSupport && (value[0] & EGLExt.EGL_OPENGL_ES3_BIT_KHR) == EGLExt.EGL_OPENGL_ES3_BIT_KHR) {
                    if (esVersion < 3) {
                        esVersion = 3;
                        config = configs[i];
                    }
                } else if ((value[0] & EGL14.EGL_OPENGL_ES2_BIT) == EGL14.EGL_OPENGL_ES2_BIT) {
                    if (esVersion < 2) {
                        esVersion = 2;
                        config = configs[i];
                    }
                } else if ((value[0] & EGL14.EGL_OPENGL_ES_BIT) == EGL14.EGL_OPENGL_ES_BIT) {
                    if (esVersion < 1) {
                        esVersion = 1;
                        config = configs[i];
                    }
                }
            }

            GlesData glesData = new GlesData();
            glesData.highestEsVersion = esVersion;
            // When no config matched, config is still null here and is passed on unchanged.
            addGpuData(egl, display, config, glesData);
            return glesData;
        } finally {
            egl.eglTerminate(display);
        }
    }

    private static void addGpuData(final EGL10 egl, final EGLDisplay display, final EGLConfig config, final GlesData data) {
        // Creates a new context (as opposed to reusing the client context).
        Thread t = new Thread() {
            @Override
            public void run() {
                EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
                // If creation fails, no fields are set, leaving vendor, renderer and texture
                // format null.
                if (context == null) {
                    return;
                }

                EGLSurface surface = null;
                try {
                    // eglMakeCurrent needs a surface, so create a small pbuffer.
                    int surfaceAttrs[] = { EGL10.EGL_WIDTH, 16, EGL10.EGL_HEIGHT, 16, EGL10.EGL_NONE, };
                    surface = egl.eglCreatePbufferSurface(display, config, surfaceAttrs);
                    if (egl.eglMakeCurrent(display, surface, surface, context)) {
                        data.gpuVendor = GLES10.glGetString(GLES10.GL_VENDOR);
                        data.gpuRenderer = GLES10.glGetString(GLES10.GL_RENDERER);
                        final int GL_NUM_COMPRESSED_TEXTURE_FORMATS = 0x86A2;
                        final int GL_COMPRESSED_TEXTURE_FORMATS = 0x86A3;
                        final int GL_ETC2_RGB8_TEC1 = 0x9274;

                        int[] intValues = new int[20];
                        // The first query returns only the count in intValues[0]. The array is
                        // enlarged when that count exceeds 20, so the second query has room for
                        // every format.
                        GLES10.glGetIntegerv(GL_NUM_COMPRESSED_TEXTURE_FORMATS, intValues, 0);
                        int listSize = intValues[0];
                        // Skip implausibly large format counts
                        if (listSize >= 4194304) {
                            // The return still runs the finally block below, and vendor and
                            // renderer have already been stored.
                            return;
                        }
                        if (listSize > intValues.length) {
                            intValues = new int[listSize];
                        }
                        GLES10.glGetIntegerv(GL_COMPRESSED_TEXTURE_FORMATS, intValues, 0);
                        for (int i = 0; i < listSize; i++) {
                            if (intValues[i] == GL_ETC2_RGB8_TEC1) {
                                data.supportedTextureFormat = "ETC2";
                                break;
                            }
                        }
                    }
                } finally {
                    // Unbinding before destroying releases the context and surface from this
                    // thread; this cleanup also runs on the early return above.
                    egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                    if (surface != null) {
                        egl.eglDestroySurface(display, surface);
                    }
                    egl.eglDestroyContext(display, context);
                }
            }
        };
        t.start();
        try {
            // Joining makes the worker's writes to data visible to this thread and keeps
            // eglTerminate from running until the context is destroyed. An interrupt is rethrown
            // unchecked, which getGlesData still records as evaluated.
            t.join();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Accepts a match only when it ends the string or is followed by a space, so a longer name
     * that starts with the wanted one is skipped and the search resumes after it. Example: looking
     * for EGL_KHR_create_context in "EGL_KHR_create_context_no_error EGL_KHR_create_context"
     * rejects the first hit at the underscore and accepts the second.
     */
    private static boolean hasExtension(String extensions, String extension) {
        final int extLen = extension.length();
        for (int i = extensions.indexOf(extension); i >= 0; ) {
            if (i + extLen == extensions.length() || extensions.charAt(i + extLen) == ' ') {
                return true;
            }
            i = extensions.indexOf(extension, i + extLen);
        }
        return false;
    }
}
