/*
 * Tests BillingHelper, the wrapper around Google Play Billing. The first test runs on a device
 * without Google Play: setup reports BILLING_UNAVAILABLE, and later queries, purchase flow,
 * consume and acknowledge each answer SERVICE_DISCONNECTED. The second test skips the store and
 * calls onPurchasesUpdated directly with purchases signed by a fresh RSA key. It checks that only
 * the purchase whose signature matches the app's public key reaches the purchases listener.
 */
package com.ea.nimble.mtx.googleplay.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.ea.gp.easportsufc2.UFCMainActivity;

import emulator.EmulatedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Purchases through Google Play Billing. Without Google Play on the device, nothing is sold. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    /**
     * Answers arrive from different callbacks and are gathered in one list.
     */
    private final List<String> answers = new ArrayList<>();

    /**
     * Polls up to 200 times at 50 ms, about ten seconds, running the main looper each time,
     * because billing callbacks come from other threads.
     */
    private void waitForAnswers(int count) throws InterruptedException {
        for (int i = 0; i < 200 && answers.size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void withoutGooglePlayEveryRequestAnswersUnpaid() throws Exception {
        EmulatedDevice.useArm64Cpu();
        UFCMainActivity game = Robolectric.buildActivity(UFCMainActivity.class).setup().get();
        // No public key is given; this test never has a purchase to verify.
        BillingHelper billing = new BillingHelper(game, null);
        billing.startSetup(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) { answers.add("setup " + result.getResponseCode()); }
            @Override public void onBillingServiceDisconnected() { answers.add("disconnected"); }
        }, (result, purchases) -> answers.add("bought " + result.getResponseCode() + " " + purchases));
        waitForAnswers(1);
        assertEquals(List.of("setup " + BillingClient.BillingResponseCode.BILLING_UNAVAILABLE), answers);
        // Failed setup leaves billing marked unavailable.
        assertFalse(billing.isBillingAvailable());

        // products only, no subscriptions
        billing.queryProductDetailsAsync(List.of(QueryProductDetailsParams.Product.newBuilder().setProductId("fight_pass")
                .setProductType(BillingClient.ProductType.INAPP).build()), List.of(),
                (result, details) -> answers.add("products " + result.getResponseCode() + " " + details));
        billing.queryPurchasesAsync((result, purchases) -> answers.add("owned " + result.getResponseCode()));
        // a product as the store describes it
        Constructor<ProductDetails> described = ProductDetails.class.getDeclaredConstructor(String.class);
        described.setAccessible(true);
        // The purchase flow answers through the purchases listener given to startSetup, recorded
        // as "bought".
        billing.launchPurchaseFlow(game, described.newInstance("{\"productId\":\"fight_pass\",\"type\":\"inapp\",\"title\":\"Fight pass\","
                + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$0.99\"}}"));
        billing.consumeAsync("token", (result, token) -> answers.add("consumed " + result.getResponseCode()));
        billing.acknowledgeAsync("token", result -> answers.add("acknowledged " + result.getResponseCode()));
        // Five answers: the setup plus four calls. The owned-purchases query is not among them,
        // since the expected set has no "owned" entry.
        waitForAnswers(5);
        int disconnected = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
        // Compared as a set because the callbacks may arrive in any order; "setup 3" is the entry
        // recorded before, equal to BILLING_UNAVAILABLE as asserted above.
        assertEquals(Set.of("setup 3", "products " + disconnected + " []", "bought " + disconnected + " null",
                "consumed " + disconnected, "acknowledged " + disconnected), new HashSet<>(answers));
        billing.dispose();
    }

    @Test
    public void onlyPurchasesSignedWithTheAppsKeyAreDelivered() throws Exception {
        // A fresh key pair; its public key goes to BillingHelper as Base64 of the X.509 encoding.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String json = "{\"productId\":\"fight_pass\",\"purchaseToken\":\"t1\",\"purchaseState\":1}";
        // SHA1withRSA over the UTF-8 JSON, Base64 without line breaks, is the form the helper
        // checks.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        Purchase signed = new Purchase(json, signature);
        // Changing the token from t1 to t2 breaks the match with the original signature.
        Purchase forged = new Purchase(json.replace("t1", "t2"), signature);
        // An empty signature must also be rejected.
        Purchase unsigned = new Purchase(json, "");

        BillingHelper billing = new BillingHelper(RuntimeEnvironment.getApplication(),
                Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        List<Purchase> delivered = new ArrayList<>();
        billing.startSetup(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) { }
            @Override public void onBillingServiceDisconnected() { }
        }, (result, purchases) -> delivered.addAll(purchases));
        // Google Play reports the purchases
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                List.of(signed, forged, unsigned));
        // Only the correctly signed purchase passes, and the list holds just that one.
        assertEquals(List.of(signed), delivered);
        // A key string that is not a valid key makes verification return false.
        assertFalse(Security.verifyPurchase("not a key", json, signature));
    }
}
