// Stand-in for the small JavaScript-evaluator library vendored into csdk.gluads.jsevaluator, which
// runs scripts in a hidden WebView. Here Mozilla Rhino (interpreted mode) evaluates the script, calls
// the named function with the arguments as JavaScript strings, and posts the result, as a string,
// or the error to the main looper.
package csdk.gluads.jsevaluator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import csdk.gluads.jsevaluator.interfaces.JsCallback;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

public class JsEvaluator {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public JsEvaluator(Context context) {
    }

    public void callFunction(String jsCode, final JsCallback callback, String name, Object... args) {
        String result = null;
        String error = null;
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            Scriptable scope = cx.initStandardObjects();
            cx.evaluateString(scope, jsCode, "script", 1, null);
            Object function = scope.get(name, scope);
            if (!(function instanceof Function)) {
                error = name + " is not a function";
            } else {
                Object[] jsArgs = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    jsArgs[i] = args[i] == null ? null : String.valueOf(args[i]);
                }
                Object value = ((Function) function).call(cx, scope, scope, jsArgs);
                result = org.mozilla.javascript.Context.toString(value);
            }
        } catch (RhinoException e) {
            error = e.getMessage();
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        final String finalResult = result;
        final String finalError = error;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (finalError != null) {
                    callback.onError(finalError);
                } else {
                    callback.onResult(finalResult);
                }
            }
        });
    }

    public void destroy() {
    }
}
