/*
 * Estimates the default display's physical size in inches and classifies a device as a tablet when
 * the screen diagonal reaches 6.9 inches. Display metrics come from a getter chosen once, when the
 * class loads, by the running API level. From API 17 it uses DisplayManager and getRealMetrics;
 * below that it uses WindowManager and getMetrics. Pixel counts are divided by the per-axis dpi to
 * get inches, and the tablet test works only on those inch values.
 */
package csdk.gluads.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DeviceUtil {
    public static boolean isTablet(Context context) {
        PointF size = defaultDisplayPhysicalSizeInInches(context);
        return isTablet(size.x, size.y);
    }

    /**
     * Pythagorean diagonal: a 3 x 5 inch screen gives sqrt(34) ≈ 5.83 and is not a tablet, while 4
     * x 6 gives sqrt(52) ≈ 7.21 and is.
     */
    public static boolean isTablet(float wInch, float hInch) {
        final double diagonalInch = Math.sqrt(wInch * wInch + hInch * hInch);
        return diagonalInch >= 6.9;
    }

    public static PointF defaultDisplayPhysicalSizeInInches(Context context) {
        DisplayMetrics metrics = sDMGetter.defaultDisplayMetrics(context);
        return physicalSizeInInches(metrics);
    }

    /**
     * Uses xdpi and ydpi separately because horizontal and vertical density can differ; for
     * example 1080 px at 420 dpi is about 2.57 inches wide.
     */
    public static PointF physicalSizeInInches(DisplayMetrics metrics) {
        final float w = metrics.widthPixels / metrics.xdpi;
        final float h = metrics.heightPixels / metrics.ydpi;
        return new PointF(w, h);
    }

    private static class API1_DefaultDisplayMetricsGetter implements IDefaultDisplayMetricsGetter {
        @Override
        public DisplayMetrics defaultDisplayMetrics(Context context) {
            return API1.realDisplayMetrics(API1.defaultDisplay(context));
        }
    }

    private static class API17_DefaultDisplayMetricsGetter implements IDefaultDisplayMetricsGetter {
        @Override
        public DisplayMetrics defaultDisplayMetrics(Context context) {
            return API17.realDisplayMetrics(API17.defaultDisplay(context));
        }
    }

    //region Platform APIs
    public static class API1 {
        public static Display defaultDisplay(Context context) {
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            return wm.getDefaultDisplay();
        }

        public static DisplayMetrics realDisplayMetrics(Display display) {
            DisplayMetrics ret = new DisplayMetrics();
            display.getMetrics(ret);
            return ret;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static class API17 {
        public static Display defaultDisplay(Context context) {
            DisplayManager dm = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
            return dm.getDisplay(Display.DEFAULT_DISPLAY);
        }

        public static DisplayMetrics realDisplayMetrics(Display display) {
            DisplayMetrics ret = new DisplayMetrics();
            // getRealMetrics reports the full display including system decoration areas, whereas
            // getMetrics on the older path may leave those areas out.
            display.getRealMetrics(ret);
            return ret;
        }
    }

    //endregion

    private interface IDefaultDisplayMetricsGetter {
        DisplayMetrics defaultDisplayMetrics(Context context);
    }


    /**
     * Fixed for the life of the process, so the API level check in defaultDisplayMetricsGetter
     * runs only once.
     */
    private static final IDefaultDisplayMetricsGetter sDMGetter = defaultDisplayMetricsGetter();

    private static IDefaultDisplayMetricsGetter defaultDisplayMetricsGetter() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return new API17_DefaultDisplayMetricsGetter();
        }

        return new API1_DefaultDisplayMetricsGetter();
    }
}
