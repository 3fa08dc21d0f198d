/*
 * Builds an IGluCustomerSupport whose real implementation may arrive later. createCustomerSupport
 * returns a GluImplWrapper at once and passes an init callback to GluConfigEventHandler.request.
 * That request invokes the callback with either the app's JSON or a config delivered over the
 * event bus. The callback parses the JSON and installs the result of createInternal into the
 * wrapper. createInternal picks a dummy or provider implementation and subscribes it to the event
 * bus before calling init.
 */
package csdk.glucustomersupport;

import android.app.Activity;

import csdk.glucustomersupport.eventbus.GluConfigEventHandler;
import csdk.glucustomersupport.eventbus.GluEventBus;
import csdk.glucustomersupport.eventbus.GluEventHandler;
import csdk.glucustomersupport.impl.GluDummyImpl;
import csdk.glucustomersupport.impl.GluHelpshift;
import csdk.glucustomersupport.impl.GluImplWrapper;
import csdk.glucustomersupport.util.ConfigUtil;
import csdk.glucustomersupport.util.GluUtil;
import csdk.glucustomersupport.util.IAction2;
import csdk.glucustomersupport.util.JsonUtil;
import csdk.glucustomersupport.util.StringStore;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;

public class GluFactory {
    //region PUBLIC.METHOD
    public IGluCustomerSupport createCustomerSupport(
            final Callable<Activity> activityGetter,
            String jsonConfig,
            Map<String,Object> runtimeConfig) {
        GluImplWrapper ret = new GluImplWrapper();
        runtimeConfig = GluUtil.shallowClone(runtimeConfig);

        // Final copy captured by initFn, which may run after this method has returned, for example
        // when a bus reply or timeout arrives later.
        final Map<String,Object> _runtimeConfig = runtimeConfig;
        IAction2<String,String> initFn = new IAction2<String,String>() {
            @Override
            public void apply(String jsonConfig, String source) {
                Map<String, Object> config;
                try {
                    config = JsonUtil.parseJsonObject(jsonConfig);
                } catch (JSONException e) {
                    // A malformed config delivered later is rethrown as whatever GluUtil.propagate
                    // returns, inside whichever caller invoked the callback.
                    throw GluUtil.propagate(e);
                }

                boolean isDebug = ConfigUtil.getBoolean(config, "csdk.gluCustomerSupport.debug.all", false);

                GluUtil.log(isDebug,
                        "CONFIG.RECONFIGURE",
                        "sdk", "gluCustomerSupport",
                        "source", source != null ? source.toUpperCase(Locale.US) : null);

                ret.setImpl(GluFactory.this.createInternal(activityGetter, config, _runtimeConfig, isDebug));
            }
        };

        Map<String,Object> config;
        try {
            // Parsed up front because request reads its disabled and timeout flags from this map;
            // a malformed jsonConfig therefore fails here, synchronously.
            config = JsonUtil.parseJsonObject(jsonConfig);
        } catch (JSONException e) {
            throw GluUtil.propagate(e);
        }

        GluConfigEventHandler.request(jsonConfig, config, initFn);

        return ret;
    }
    //endregion

    //region INTERNAL.METHOD
    private IGluCustomerSupport createInternal(
            Callable<Activity> activityGetter,
            Map<String,Object> config,
            Map<String,Object> runtimeConfig,
            boolean isDebug) {
        GluUtil.log(isDebug, "SDK.VERSION", "n", "gluCustomerSupport", "v", "2.2.0-e4b89bc");

        // The kill switch returns GluDummyImpl before StringStore.init and before any event bus
        // subscription.
        if (ConfigUtil.getBoolean(config, "csdk.disabled.gluCustomerSupport", false)) {
            return new GluDummyImpl();
        }

        StringStore.init();

        String provider = ConfigUtil.getString(config, "csdk.gluCustomerSupport.provider", "helpshift");

        IGluCustomerSupport ret = null;
        // One provider value is excluded and leaves ret null, which falls through to GluDummyImpl;
        // every other value, including the default, builds the provider implementation.
        if (!provider.equals("kustomer")) {
            ret = new GluHelpshift(activityGetter, config, runtimeConfig);
        }

        if (ret == null) {
            return new GluDummyImpl();
        }

        GluEventBus gluEventBus;
        // Uses the same disabled.eventBus flag that GluConfigEventHandler reads, so config
        // requests and the implementation use the same bus.
        boolean eventBusDisabled = ConfigUtil.getBoolean(config, "csdk.gluCustomerSupport.disabled.eventBus", false);
        if (eventBusDisabled) {
            gluEventBus = GluEventBus.DISCONNECTED;
        } else {
            gluEventBus = GluEventBus.SHARED;
        }

        // Subscribed before init, so init receives a handler that is already attached to the bus.
        GluEventHandler eh = GluEventHandler.subscribe(
                gluEventBus,
                GluEventBus.GLOBAL_TOKEN,
                ret);
        ret.init(eh);

        return ret;
    }
    //endregion
}
