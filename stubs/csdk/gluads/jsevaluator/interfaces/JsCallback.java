// Stand-in for the small JavaScript-evaluator library vendored into csdk.gluads.jsevaluator:
// the callback that receives a function's result or the script's error.
package csdk.gluads.jsevaluator.interfaces;

public interface JsCallback {
    void onResult(String result);

    void onError(String errorMessage);
}
