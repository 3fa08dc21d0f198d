/*
 * Gathers integrity and environment data for native code through static methods that return short
 * strings. Startup stores the Context and calls NativeStartup, and each data method returns a
 * compact error code when that context is null or an exception occurs. getIData reports the app's
 * installer and getSData hashes its signing certificates, while checkWP reports whether a debugger
 * is attached. getPData scores installed packages by weighted permissions and builds a JSON-like
 * list, which getPDataAsync passes to native code from a new thread through NativeCallback.
 */
package com.ea.fuel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FuelMetrics {

    /**
     * The error codes match the shape of each method's success value: plain text for the string
     * methods, and a brace-wrapped object for getPData.
     */
    private static final String ERR_EXCEPTION      = "er:ex";
    private static final String ERR_EXCEPTION_JSON = "{er:\"ex\"}";
    private static final String ERR_NULL_CONTEXT   = "er:nlcx";
    private static final String ERR_NULL_CONTEXT_JSON = "{er:\"nlcx\"}";
    private static final String ERR_NULL_SIGNING_INFO = "er:nlsi";

    private native static void NativeStartup();
    private native static void NativeShutdown();
    private native static void NativeCallback(long callbackHandle, String pData, long duration);

    private static Context context = null;

    /**
     * Must run before the data methods. Shutdown does not clear the context, so isReady stays true
     * after it.
     */
    public static void Startup(Context ctx) {
        context = ctx;
        NativeStartup();
    }

    public static void Shutdown() {
        NativeShutdown();
    }

    public static boolean isReady() {
        return null != context;
    }

    /**
     * Reports only whether a Java debugger is attached at the moment of the call.
     */
    public static boolean checkWP() {
        return Debug.isDebuggerConnected();
    }

    public static String getIData() {
        if (null == context) {
            return ERR_NULL_CONTEXT;
        }

        try {
            return installer(context.getPackageName());
        } catch (Exception x) {
            return ERR_EXCEPTION;
        }
    }

    public static String getPData(int threshold, String perms, String pkgALlow, String dirAllow) {
        if (null == context) {
            return ERR_NULL_CONTEXT_JSON;
        }

        try {
            Pattern commonInstallersRegex = Pattern.compile("(com\\.android\\..*|com\\.google\\..*|com\\.sec\\.android\\..*|com\\.samsung\\..*|com\\.huawei\\..*|com\\.facebook\\..*)");
            List<String> results = new ArrayList<String>();
            // Empty allow-list items, such as the single item produced by splitting an empty
            // string, are ignored by the isEmpty checks below.
            String[] allowPkgs = pkgALlow.split(";");
            String[] allowDirs = dirAllow.split(";");

            // build permissions and weights map
            Map<String, Object[]> perm = new HashMap<>();
            // perms is a semicolon list of name[:weight[:label]] items. A missing weight counts as
            // 1, and a missing label becomes the item's 1-based position, so a:5;b gives a weight
            // 5 with label 1 and b weight 1 with label 2.
            List<String> pplist = Arrays.asList(perms.split(";"));
            int score_idx = 0;
            for(String pl : pplist)
            {
                String[] plk = pl.split(":");
                score_idx++;
                // A non-numeric weight throws, so the whole call returns the exception code. When
                // a name appears twice, the later entry replaces the earlier one.
                Object[] value = {(plk.length > 1) ? Integer.parseInt(plk[1]) : 1, (plk.length > 2) ? plk[2] : Integer.toString(score_idx)};
                perm.put(plk[0], value);
            }

            PackageManager pm = context.getPackageManager();
            List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);

            // Packages whose source path starts with an allowed directory, or whose name starts
            // with an allowed prefix, are never scored, but they still count in pc.
            for (PackageInfo info : packages) {
                boolean skip = false;
                // dirs
                for (String dir : allowDirs) {
                    if (!dir.isEmpty() && info.applicationInfo.sourceDir.startsWith(dir)) {
                        skip = true;
                        break;
                    }
                }

                if (skip) continue;

                // packages
                for (String pkg : allowPkgs) {
                    if (!pkg.isEmpty() && info.packageName.startsWith(pkg)) {
                        skip = true;
                        break;
                    }
                }

                if (skip) continue;

                int scaryscore = 0;
                String scaryperms = "";
                // Each requested permission found in the map adds its weight and appends its
                // label, so requesting a and b from the example above gives score 6 with labels
                // 1,2.
                String[] permissions = info.requestedPermissions;
                if (permissions != null) {
                    for (String permission : permissions)
                    {
                        Object[] value = perm.get(permission);
                        if(value != null) {
                            Integer weight = (Integer)value[0];
                            String weightdescription = (String)value[1];
                            scaryscore += weight;
                            scaryperms += (scaryperms.length() > 0 ? "," : "") + weightdescription;
                        }
                    }
                }

                // A threshold of 0 reports every package that was not skipped, even one with no
                // matching permissions.
                if (scaryscore >= threshold) {
                    long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                                       info.getLongVersionCode() :
                                       info.versionCode;
                    String entry =  "{pk:\"" + info.packageName +
                                    "\",vc:" + Long.toString(versionCode) +
                                    ",la:\"" + info.applicationInfo.loadLabel(pm).toString() + "\"";

                    // sd is added only when the APK lives outside /data/app/<package>. in is added
                    // only when the installer does not match the common pattern, and since a
                    // missing installer reads as -, it is always listed.
                    if (!info.applicationInfo.sourceDir.startsWith("/data/app/" + info.packageName)) {
                        entry += ",sd:\"" + info.applicationInfo.sourceDir + "\"";
                    }

                    String installerName = installer(info.packageName);
                    Matcher commonInstallerMatch = commonInstallersRegex.matcher(installerName);
                    if(!commonInstallerMatch.matches()) {
                        entry +=  ",in:\"" + installer(info.packageName) + "\"";
                    }

                    // The result uses unquoted keys, for example {pk:"x",vc:3,la:"X",sc:"6:1,2"}.
                    entry += ",sc:\"" + scaryscore + ":" + scaryperms + "\"";
                    entry += "}";
                    results.add(entry);
                }
            }

            // pc counts every installed package, while sp holds only the packages that reached the
            // threshold.
            return "{pc:" + packages.size() + ",sp:[" + TextUtils.join(",", results) + "]}";
        } catch (Exception x) {
            return ERR_EXCEPTION_JSON;
        }
    }

    public static void getPDataAsync(final int threshold,
                                     final String perms,
                                     final String pkgALlow,
                                     final String dirAllow,
                                     final long listener) {
        // Each call starts a new thread and reports the elapsed milliseconds, measured with
        // elapsedRealtime, so the listener handle must stay valid until the callback runs.
        new Thread(new Runnable() {
            public void run() {
                long start = SystemClock.elapsedRealtime();
                String result = getPData(threshold,perms,pkgALlow,dirAllow);
                NativeCallback(listener, result, SystemClock.elapsedRealtime() - start);
            }
        }).start();
    }

    public static String getSData(String hashAlgorithm) {
        if (null == context) {
            return ERR_NULL_CONTEXT;
        }

        String result = "";
        try {
            Signature[] signatures;
            PackageManager pm = context.getPackageManager();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(),PackageManager.GET_SIGNING_CERTIFICATES);

                if (null == info || null == info.signingInfo){
                    return ERR_NULL_SIGNING_INFO;
                }

                // With several signers the current APK signers are hashed; otherwise the whole
                // signing certificate history is hashed.
                if (info.signingInfo.hasMultipleSigners()) {
                    signatures = info.signingInfo.getApkContentsSigners();
                } else {
                    signatures = info.signingInfo.getSigningCertificateHistory();
                }
            } else {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(),PackageManager.GET_SIGNATURES);
                signatures = info.signatures;
            }

            if (null != signatures) {
                for (Signature signature : signatures) {
                    // A fresh digest is made for each certificate, encoded as Base64 with no line
                    // breaks and joined by commas. An unknown algorithm name throws and yields the
                    // exception code, and having no signatures yields an empty string.
                    MessageDigest md = MessageDigest.getInstance(hashAlgorithm);
                    md.update(signature.toByteArray());
                    result += (result.length() > 0 ? "," : "") + Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                }
            }
        } catch (Exception x) {
            return ERR_EXCEPTION;
        }

        return result;
    }

    /**
     * Uses the static context, so callers check it for null first; a null installer name comes
     * back as -.
     */
    private static String installer(String pkg) {
        PackageManager pm = context.getPackageManager();
        String name = pm.getInstallerPackageName(pkg);
        return (null != name) ? name : "-";
    }
}
