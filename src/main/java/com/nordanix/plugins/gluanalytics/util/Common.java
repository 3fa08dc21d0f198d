/*
 * Shared helpers for argument checks, exception propagation and cause searching, string and byte
 * formatting, looper creation and the app's version code. Work is posted to the main thread
 * through one static Handler bound to the main looper.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.net.UnknownHostException;
import java.util.concurrent.Callable;

public class Common {
	public static void require(boolean x) {
		if (!x) {
			throw new IllegalArgumentException();
		}
	}

	public static void require(boolean x, String msg) {
		if (!x) {
			throw (msg != null) ? new IllegalArgumentException(msg) : new IllegalArgumentException();
		}
	}

	/**
	 * This always throws. The RuntimeException return type lets callers write throw
	 * Common.propagate(ex), so the compiler treats that path as ended. Errors and runtime
	 * exceptions are rethrown as they are; checked exceptions are wrapped.
	 */
	public static RuntimeException propagate(Throwable t) {
		if (t instanceof Error) {
			throw (Error) t;
		} else if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		} else {
			throw new RuntimeException(t);
		}
	}

	/**
	 * Walks the cause chain from t itself and returns the first UnknownHostException, or null if
	 * there is none; a null t gives null.
	 */
	public static UnknownHostException unknownHostCause(Throwable t) {
		for (Throwable t2 = t; t2 != null; t2 = t2.getCause()) {
			if (t2 instanceof UnknownHostException) {
				return (UnknownHostException) t2;
			}
		}

		return null;
	}

	public static String emptyToNull(String v) {
		return ((v != null) && (v.length() <= 0)) ? null : v;
	}

	/**
	 * Writes two lowercase hex digits per byte for indexes from ofs up to, but not including, len.
	 * For example, {0x0a, 0x1f} with ofs 0 and len 2 gives "0a1f".
	 */
	public static String printBytes(final byte[] bytes, int ofs, int len) {
		StringBuilder sb = new StringBuilder();

		for (int i = ofs; i < len; ++i) {
			String s = String.format("%02x", bytes[i]);
			sb.append(s);
		}

		return sb.toString();
	}

	public static <T> T or(T v1, T v2) {
		return (v1 != null) ? v1 : v2;
	}

	public static Looper createLooper() {
		return createLooper("looper");
	}

	/**
	 * getLooper waits until the new thread's looper exists, and the thread keeps running until
	 * whoever holds the looper quits it.
	 */
	public static Looper createLooper(String name) {
		HandlerThread t = new HandlerThread(name);
		t.start();
		return t.getLooper();
	}

	public static <T> T call(Callable<T> callable) {
		try {
			return callable.call();
		} catch (Exception ex) {
			throw Common.propagate(ex);
		}
	}

	public static long packageVersionCode(Context context) {
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}

		// From API 28 the long code also carries the major version in its high 32 bits; earlier
		// releases only have the int field.
		if (Build.VERSION.SDK_INT >= 28) {
			return packageInfo.getLongVersionCode();
		} else {
			return packageInfo.versionCode;
		}
	}

	public static void runOnUIThread(Runnable runnable) {
		require(runnable != null, "runnable == null");

		// post returns false when the main looper is quitting, and that is reported as an
		// IllegalStateException.
		if (!mainHandler.post(runnable)) {
			throw new IllegalStateException("Failed to post runnable");
		}
	}

	public static void runOnUIThreadDelayed(Runnable runnable, long delayMS) {
		require(runnable != null, "runnable == null");

		if (!mainHandler.postDelayed(runnable, delayMS)) {
			throw new IllegalStateException("Failed to post runnable");
		}
	}

	private static Handler mainHandler = new Handler(Looper.getMainLooper());
}
