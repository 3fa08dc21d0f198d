package csdk.gluapptracking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Android starts this screen for a deep link (the manifest's VIEW filter). It keeps the link's intent
 * for GluSingular, which takes it on its next init (when the game's activity resumes), and brings
 * the game forward.
 */
public class DeepLinkActivity extends Activity {
    public static volatile Intent mDeepLinkIntent;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeepLinkIntent = getIntent();
        final Intent game = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (game != null) {
            startActivity(game);
        }
        finish();
    }
}
