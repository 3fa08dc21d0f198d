/*
 * Checks that calls on the plug-in's interface come out twice: as entries in Singular's log, each
 * ending with the global properties, and as Firebase events published on the bus, which
 * host.firebase reads back. The config excludes tutorial_step from Firebase only. The second test
 * feeds privacy flags through setCustomProperties and reads Singular's limit-data-sharing and
 * stop-tracking states. It waits on the main looper between steps because those states change
 * asynchronously.
 */
package csdk.gluapptracking;

import static org.junit.Assert.*;

import com.singular.sdk.Singular;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's tracking calls reach Singular and, as Firebase events, the bus; privacy flags rule Singular. */
@RunWith(RobolectricTestRunner.class)
public class TrackingApiTest {
    private final TrackingHost host = new TrackingHost();
    /**
     * JUnit makes a new instance for each test method, so every test gets its own plug-in,
     * released in destroy.
     */
    private final IGluAppTracking tracking = host.create(TrackingHost.config(
            "\"firebase\":{\"eventExclusionList\":[\"tutorial_step\"]}"), null);

    @After
    public void destroy() {
        tracking.destroy();
    }

    /**
     * Builds the seven flags together; the HashMap copy lets a test remove one, as the partial
     * case does.
     */
    private static Map<String, Object> privacy(boolean gdprApplies, boolean hasConsent, boolean underAgeUser) {
        Map<String, Object> flags = new HashMap<>(Map.of("gdprApplies", gdprApplies, "hasConsent", hasConsent,
                "ccpaApplies", false, "ccpaOptOut", false, "underAgeUser", underAgeUser, "teen", false));
        flags.put("eaTargetedMarketing", true);
        return flags;
    }

    @Test
    public void eventsRevenueTokenAndPropertiesGoToSingularAndFirebase() {
        // The property is appended as {league=gold} to every Singular entry that follows.
        tracking.setGlobalProperty("league", "gold", true);
        tracking.logEvent("fight_won", Map.of("round", 3L));
        tracking.logEvent("tutorial_step");
        tracking.logEvent("earn_virtual_currency");
        tracking.trackRevenue("EUR", 1.99, null);
        tracking.trackRevenueInUsd("gems_100", 4.99, new HashMap<>(Map.of("amt", 100L)));
        tracking.setPushToken("fcm-token");

        // Waits for the last call's entry, then reads entries 1 to 5, skipping the first line
        // logged under Singular's tag.
        TrackingHost.await(() -> TrackingHost.singular().contains("fcm token fcm-token {league=gold}"));
        // earn_virtual_currency has no Singular entry among these. trackRevenueInUsd adds the sku
        // as iap_pack and prefixes each extra key with p_, so amt becomes p_amt.
        assertEquals(List.of("event fight_won {\"round\":3} {league=gold}", "event tutorial_step {league=gold}",
                "revenue 1.99 EUR {} {league=gold}", "revenue 4.99 USD {iap_pack=gems_100, p_amt=100} {league=gold}",
                "fcm token fcm-token {league=gold}"), TrackingHost.singular().subList(1, 6));
        assertEquals(Map.of("eventName", "fight_won", "round", 3L), host.firebase("fight_won"));
        // Excluded by eventExclusionList: it reached Singular, but no Firebase event of that name
        // was published.
        assertNull(host.firebase("tutorial_step"));
        assertNotNull(host.firebase("earn_virtual_currency"));
        // trackRevenue with a currency becomes Firebase's purchase event with currency and value.
        // The USD variant becomes a trackRevenue event with price, sku and the extras under their
        // plain keys.
        assertEquals(Map.of("eventName", "purchase", "currency", "EUR", "value", 1.99), host.firebase("purchase"));
        assertEquals(Map.of("eventName", "trackRevenue", "price", 4.99, "sku", "gems_100", "amt", 100L),
                host.firebase("trackRevenue"));
    }

    @Test
    public void privacyFlagsInCustomPropertiesLimitOrStopSingular() {
        tracking.setCustomProperties(privacy(true, false, false));
        // GDPR applying without consent limits data sharing but leaves tracking running.
        TrackingHost.await(Singular::getLimitDataSharing);
        assertFalse(Singular.isAllTrackingStopped());

        // Without all seven flags the properties change nothing.
        Map<String, Object> partial = privacy(false, true, true);
        partial.remove("teen");
        tracking.setCustomProperties(partial);
        tracking.setCustomProperties(privacy(true, true, false));
        TrackingHost.await(() -> !Singular.getLimitDataSharing());
        assertFalse(Singular.isAllTrackingStopped());

        // An under-age user stops all tracking, until a later full set of flags without it
        // restarts it.
        tracking.setCustomProperties(privacy(false, true, true));
        TrackingHost.await(Singular::isAllTrackingStopped);
        tracking.logEvent("not_sent");
        tracking.setCustomProperties(privacy(true, true, false));
        TrackingHost.await(() -> !Singular.isAllTrackingStopped());
        assertFalse(TrackingHost.singular().contains("event not_sent"));
    }
}
