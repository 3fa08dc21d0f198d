/*
 * Static helpers that all work through the shared UFCMainActivity.instance. They report the
 * package name, version, APK path and a writable directory, start an APK install after opening up
 * file permissions, request runtime permissions, read and open the airplane-mode settings, and
 * finish the activity. The instance must be set before any call, and only getApkPath checks it for
 * null. Permission requests and the airplane settings screen are posted with runOnUiThread, so
 * callers return before that UI work runs. Failures come back as default strings or messages, not
 * exceptions.
 */
package com.ea.gp.easportsufc2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;

/**
 * Class for shared functions between fuel-based apps
 */
public class AndroidApiUtility {
  static String getNativePackageName() {
    return UFCMainActivity.instance.getPackageName();
  }

  /**
   * Returns the versionName from the package's own PackageInfo, or "NotFound" if the lookup throws
   * NameNotFoundException.
   */
  static String getVersionNumber() {
    String retval = "NotFound";
    try {
      retval = UFCMainActivity.instance.getPackageManager().getPackageInfo(UFCMainActivity.instance.getPackageName(), 0).versionName;
    } catch (android.content.pm.PackageManager.NameNotFoundException e) {
      // Do Nothing, take the default
    }
    return retval;
  }

  /**
   * Each lookup step is guarded, so the result stays the empty string when the instance, package
   * manager or application info is missing, or when the package is not found.
   */
  static String getApkPath() {
    String retval = "";
    try {
      if (UFCMainActivity.instance != null)
      {
        final PackageManager packageManager = UFCMainActivity.instance.getPackageManager();
        if (packageManager != null)
        {
          final ApplicationInfo applicationInfo =
                  packageManager.getApplicationInfo(UFCMainActivity.instance.getPackageName(), 0);
          if (applicationInfo != null)
          {
            retval = applicationInfo.sourceDir;
          }
        }
      }
    } catch (android.content.pm.PackageManager.NameNotFoundException e) {
      // Do Nothing, take the default
    }
    return retval;
  }

  /**
   * Prefers the app-specific external files directory when external storage is mounted, and
   * otherwise uses the internal cache directory. In either case it creates the directory if needed
   * and returns its path.
   */
  static String getAppCachePath() {
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      final File retval = UFCMainActivity.instance.getExternalFilesDir(null);
      if (!retval.exists()) {
        retval.mkdirs();
      }
      return retval.getPath();
    }
    else
    {
      final File retval = UFCMainActivity.instance.getCacheDir();
      if (!retval.exists()) {
        retval.mkdirs();
      }
      return retval.getPath();
    }
  }

  /**
   * Returns the empty string on success and a readable error message otherwise, so callers check
   * for emptiness rather than catching exceptions.
   */
  static String installApk(final String apkFileLocation) {
    if (apkFileLocation == null || apkFileLocation.length() == 0) {
      return "Input APK path was NULL or an empty string";
    } else {
      File apkFile = new File(apkFileLocation);
      if (!apkFile.exists() || !apkFile.isFile()) {
        return "Input APK path '" + apkFileLocation + "' doesn't exist.";
      }

      // If the APK is not on external storage, open up the permissions of the APK and of
      // each parent directory up to the app's internal files directory so the package
      // installer can read it.
      if (!apkFileLocation.startsWith(Environment.getExternalStorageDirectory().getPath())){
        final String internal_apps_filesystem_path = UFCMainActivity.instance.getFilesDir().getPath();
        String apkPath = apkFile.getAbsolutePath();
        // Walks from the APK up through its parents, making directories 755 and files 644, until
        // it reaches the files directory or runs out of parents. For example, with files dir
        // /data/data/p/files and APK /data/data/p/files/dl/a.apk, it runs chmod 644 on a.apk and
        // 755 on dl, then stops.
        while (apkPath != null && !(internal_apps_filesystem_path.equals(apkPath))) {
          try {
            //Execute shell command to change the file mode
            String mode = new File(apkPath).isDirectory() ? "755" : "644";
            String[] command = {"chmod", mode, apkPath};
            Process process = Runtime.getRuntime().exec(command);
            try {
              process.waitFor();
            } catch (InterruptedException e) {
              // Restores the interrupt flag so callers can still see the interruption; the chmod
              // exit status is not checked either way.
              Thread.currentThread().interrupt();
            } finally {
              process.destroy();
            }

            //Loop directory structure iterative style
            apkPath = new File(apkPath).getParent();
          } catch (IOException e) {
            e.printStackTrace();
            return "Input APK path '" + apkFileLocation +"' with absolute path '"+ apkPath +"' can't have its file permissions changed.";
          }
        }
      }

      // Now we should have access to the APK, proceed with the intent to initiate the installation.
      Intent promptInstall = new Intent();
      promptInstall.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      promptInstall.setAction(Intent.ACTION_VIEW);
      promptInstall.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");

      try{
        UFCMainActivity.instance.startActivity(promptInstall);
      } catch (ActivityNotFoundException e){
        e.printStackTrace();
        return "Unable to start activity application/vnd.android.package-archive";
      }
      return "";
    }
  }

  /**
   * Splits a comma-separated list, so "A,B" gives two names, and posts a single request with code
   * 0 on the UI thread. It returns true at once, before the user answers.
   */
  public static boolean requestPermissions(String permissionName) {

    final String[] permissions = permissionName.split(",");

    Runnable requestPermissionsRunnable = new Runnable() {
      @Override
      public void run() {
        UFCMainActivity instance = UFCMainActivity.instance;
        ActivityCompat.requestPermissions(instance, permissions, 0);
      }
    };

    UFCMainActivity.instance.runOnUiThread(requestPermissionsRunnable);

    return true;
  }

  public static boolean isAirplaneModeActive() {

    boolean isAirplaneModeOn = false;
    int status = 0;

    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        status = Settings.System.getInt(
                UFCMainActivity.instance.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON);
      } else {
        status = Settings.System.getInt(
                UFCMainActivity.instance.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON);
      }

      // Only a stored value of 1 counts as on; a missing setting leaves the result false.
      isAirplaneModeOn = (1 == status);

    } catch (Settings.SettingNotFoundException e) {
    }

    return isAirplaneModeOn;
  }

  public static void showSetAirplaneMode() {
    Runnable checkNetworkSettings = new Runnable() {
      public void run() {
        Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
        UFCMainActivity.instance.startActivity(intent);
      }
    };
    UFCMainActivity.instance.runOnUiThread(checkNetworkSettings);
  }

  public static void handleBackButton() {

    UFCMainActivity.instance.finish();
  }
}
