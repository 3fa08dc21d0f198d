/*
 * Drives the tracking plug-in through the shared bus and a Robolectric activity, then checks two
 * revenue paths. Ad-impression reports are either dropped or written to Singular's log. Store
 * purchases kept in a database table are sent out as validation requests and removed only when a
 * reply marks them valid. Each test builds the plug-in with host.create and stores it in tracking,
 * which destroy releases after the test. The purchase test seeds the table before it creates the
 * plug-in.
 */
package csdk.gluapptracking;

import static org.junit.Assert.*;

import csdk.gluapptracking.util.SqlHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Ad revenue reports reach Singular; store purchases wait for the validation service's answer. */
@RunWith(RobolectricTestRunner.class)
public class RevenueTest {
    /**
     * The validation request takes its purchaseToken, token-1, from this receipt.
     */
    private static final String RECEIPT = "{\"packageName\":\"com.ea.gp.easportsufc2\",\"purchaseToken\":\"token-1\"}";
    /**
     * Channel and action joined by one space, the form in which host.count and host.data match
     * published events.
     */
    private static final String VALIDATE = "#csdk.gluAppTracking.evt validateInAppPurchase";
    private final TrackingHost host = new TrackingHost();
    private IGluAppTracking tracking;

    @After
    public void destroy() {
        tracking.destroy();
    }

    /**
     * Map.of rejects null values, so platform is put in separately and only when given; the
     * HashMap copy is what allows that put. The fields are nested under "extra".
     */
    private static Map<String, Object> impression(String platform, double revenue) {
        Map<String, Object> extra = new HashMap<>(Map.of("ad_currency", "USD", "ad_revenue", revenue,
                "withAdUnitId", "unit-1", "withNetworkName", "ironSource"));
        if (platform != null) {
            extra.put("ad_platform", platform);
        }
        return Map.of("extra", extra);
    }

    @Test
    public void adRevenueReportsReachSingularUnlessZeroOrIncomplete() {
        // trackAdRevenue is false inside the disabled section, and the ad reports below are
        // expected to reach Singular.
        tracking = host.create(TrackingHost.config("", "\"trackAdRevenue\":false"), null);

        // Of these three reports only the third reaches Singular: the first has zero revenue and
        // the second has no platform.
        host.command("singularAdRevenueReport", impression("AppLovin", 0.0));
        host.command("singularAdRevenueReport", impression(null, 0.02));
        host.command("singularAdRevenueReport", impression("AppLovin", 0.02));
        host.command("logAdRevenueInUSD", Map.of("rev", 0.5));

        // subList(1, size) skips the first entry logged under Singular's tag. logAdRevenueInUSD
        // becomes a glu_ad_revenue revenue entry in USD.
        assertEquals(List.of("ad revenue {platform=AppLovin, currency=USD, revenue=0.02, adUnitId=unit-1, networkName=ironSource}",
                "revenue glu_ad_revenue 0.5 USD"), TrackingHost.singular().subList(1, TrackingHost.singular().size()));
    }

    @Test
    public void aPricedPurchaseIsSentForValidationUntilTheServiceAcceptsIt() {
        // Left by an earlier session: one purchase the store has priced, one whose receipt lacks its package.
        SqlHelper db = new SqlHelper(RuntimeEnvironment.getApplication());
        // For nonce-1, the row's first value, the receipt's token and the last value reappear in
        // the validation request as nonce, purchaseToken and localizedPrice.
        db.createTable("unvalidatedgvs", new String[]{"n", "pI", "r", "e", "pPC", "pP"},
                new String[]{"TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "DOUBLE"});
        db.add("unvalidatedgvs", new Object[]{"nonce-1", "gems_100", RECEIPT, "{}", "EUR", 4.99});
        db.add("unvalidatedgvs", new Object[]{"nonce-2", "gems_500", "{\"purchaseToken\":\"token-2\"}", "{}", "EUR", 9.99});
        tracking = host.create(TrackingHost.config("", "\"trackIapRevenue\":false"), null);
        // The status event is published asynchronously, so the test waits for it before comparing;
        // trackIapRevenue false under disabled yields purchase tracking on and the web store and
        // offer wall kinds off.
        TrackingHost.await(() -> host.data("#csdk.gluAppTracking.evt revenueReportingStatusUpdated") != null);
        assertEquals(Map.of("trackIapRevenue", true, "trackWebStoreRevenue", false, "trackOfferWallRevenue", false),
                host.data("#csdk.gluAppTracking.evt revenueReportingStatusUpdated"));

        // A new purchase waits for the store's price: Google Play is not on this phone.
        tracking.trackRevenue("coins_50", RECEIPT, null);
        // The game goes to the background and comes back.
        host.game.pause().stop().restart().start().resume();
        // After the game returns there is one request, for nonce-1: the new purchase has no price
        // yet, and nonce-2's receipt has no packageName.
        TrackingHost.await(() -> host.count(VALIDATE) == 1);
        Map<String, Object> request = host.data(VALIDATE);
        assertEquals("nonce-1", request.get("nonce"));
        assertEquals("token-1", request.get("purchaseToken"));
        assertEquals("https://iap-validation.example/gvs/v2/receipt/store-receipt/googleplay", request.get("baseUrl"));
        assertEquals(4.99, request.get("localizedPrice"));
        // A reply with receiptValid false and an error code leaves the row in place, so it can be
        // sent again.
        host.command("inAppPurchaseValidated", Map.of("nonce", "nonce-1", "receiptValid", false, "errorCode", "TIMEOUT"));
        assertTrue(db.has("unvalidatedgvs", "nonce-1"));

        // A deep link re-initializes Singular; the next time the game comes back, the purchase is sent again.
        host.openDeepLink("easportsufc2://store");
        host.game.pause().stop().restart().start().resume();
        // The second request goes out only after the deep link and another return, and it carries
        // the same nonce.
        TrackingHost.await(() -> host.count(VALIDATE) == 2);
        host.command("inAppPurchaseValidated", Map.of("nonce", "nonce-1", "receiptValid", true));
        // A valid reply deletes the row; nonce-2, never answered, remains.
        assertFalse(db.has("unvalidatedgvs", "nonce-1"));
        assertTrue(db.has("unvalidatedgvs", "nonce-2"));
        // The rows already in the table survive this call: the unpriced coins_50 purchase is the
        // first row of unverified.
        db.createTable("unverified", new String[]{"n", "pI", "r", "e"}, new String[]{"TEXT", "TEXT", "TEXT", "TEXT"});
        assertEquals("coins_50", db.query("unverified", null).get(0).get("pI"));
    }
}
