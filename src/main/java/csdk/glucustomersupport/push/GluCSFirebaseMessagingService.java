/*
 * Receives cloud-messaging events for the app. Creating the service installs the support SDK
 * through GluHelpshift, so incoming pushes can be handled even when no game activity started it.
 * Each non-null message has its data checked for a support origin and is then offered to an
 * optional push handler that is located by reflection.
 */
package csdk.glucustomersupport.push;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.Helpshift;

import csdk.glucustomersupport.impl.GluHelpshift;

import java.lang.reflect.Method;
import java.util.Map;

public class GluCSFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onCreate() {
        super.onCreate();
        GluHelpshift.internal_Install(getApplication());
    }

    @Override
    public void onNewToken(String newToken) {
        // NOP
    }

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        super.onMessageReceived(message);

        if (message != null) {
            Map<String, String> data = message.getData();
            String origin = data.get("origin");
            // Only data messages whose "origin" is exactly "helpshift" go to the support SDK;
            // others are ignored by it but still forwarded below.
            if (origin != null && origin.equals("helpshift")) {
                Helpshift.handlePush(data);
            }

            // Forward the message to Braze, if it is present at runtime
            try {
                Class<?> cls = Class.forName("com.braze.push.BrazeFirebaseMessagingService");
                Method method = cls.getMethod("handleBrazeRemoteMessage", Context.class, RemoteMessage.class);
                // A null receiver invokes the method statically; an absent class or method is only
                // logged at debug level.
                method.invoke(null, this, message);
            } catch (ClassNotFoundException e) {
                Log.d("CS", "BrazeFirebaseMessagingService not found");
            } catch (NoSuchMethodException e) {
                Log.d("CS", "handleBrazeRemoteMessage not found");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
