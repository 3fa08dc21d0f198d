/*
 * Wraps a Google Play BillingClient that reports back to this object, then passes merged or
 * filtered results on to listeners supplied by the caller. startSetup must connect the client
 * before queries, purchase flows, consumes or acknowledgements are issued, and it also records the
 * listener that receives purchase updates. Product-detail and purchase queries each issue up to
 * two requests, and counters track the responses still outstanding. The shared result lists are
 * cleared at the start of each query, filled by the callbacks, then handed on in a single call.
 * When a public key is given, purchases whose signature fails the check are dropped.
 */
package com.ea.nimble.mtx.googleplay.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.ea.nimble.Log;
import com.ea.nimble.LogSource;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Services provided by Google Play Billing.
 */
public class BillingHelper implements LogSource, PurchasesUpdatedListener, ProductDetailsResponseListener, PurchasesResponseListener {

    /**
     * Set to null by dispose, so the other methods are expected to be called before it.
     */
    private BillingClient m_billingClient;

    /**
     * Product-detail responses still expected: raised by one or two per queryProductDetailsAsync
     * and lowered by one per callback; the merged list is delivered when it reaches zero.
     */
    private int m_catalogQueryRequests = 0;
    /**
     * Purchase-query responses still expected: two per queryPurchasesAsync, one for subscriptions
     * and one for in-app items.
     */
    private int m_purchaseHistoryRequests = 0;

    /**
     * Caller listeners held between a request and its callbacks; the purchase-query listener is
     * cleared after its one delivery, while the other two are kept.
     */
    ProductDetailsResponseListener m_productDetailsClientListener;
    PurchasesResponseListener m_purchaseResponseListener;
    PurchasesUpdatedListener m_purchasesUpdatedListener;


    /**
     * These lists gather results across the responses of one query. The same list instances are
     * handed to the caller, so the next query's clear empties what the caller received before.
     */
    List<ProductDetails> m_CatalogItemsList = new LinkedList<>();
    List<Purchase> m_PurchasesList = new LinkedList<>();

    /**
     * When null, isSignatureValid accepts every purchase.
     */
    private String m_base64PublicKey;

    /**
     * Billing Helper Constructor
     */
    public BillingHelper(Context context, String base64PublicKey) {
        // Registering this object as the purchases listener routes purchase-flow results through
        // onPurchasesUpdated before they reach the caller.
        m_billingClient = BillingClient.newBuilder(context).enablePendingPurchases()
                .setListener(this).build();
        m_base64PublicKey = base64PublicKey;
    }

    public boolean isBillingAvailable() {
        return m_billingClient.isReady();
    }

    public void startSetup(final BillingClientStateListener listener, PurchasesUpdatedListener updateListener) {
        // Stored before the readiness check, so it is replaced even when the exception below is
        // thrown. Connection results go straight to the given state listener, not through this
        // class.
        m_purchasesUpdatedListener = updateListener;
        Log.Helper.LOGFUNC(this);

        if (m_billingClient.isReady()) {
            throw new IllegalStateException("Billing Client is already setup");
        }

        Log.Helper.LOGV(this, "Starting Billing Setup");
        m_billingClient.startConnection(listener);
    }


    /**
     * Ends the connection of the Billing Client and releases it.
     */
    public void dispose() {
        Log.Helper.LOGFUNC(this);

        Log.Helper.LOGV(this, "Disposing Billing Client Service");

        // The null check means a second dispose call only logs.
        if (m_billingClient != null) {
            m_billingClient.endConnection();
            m_billingClient = null;
        }
    }

    /**
     * Either list may be empty, but not both. With both empty the call returns before the listener
     * is stored, so nothing is delivered for that request. Example: 3 products and 0 subscriptions
     * raise the pending count by 1 and issue one query.
     */
    public void queryProductDetailsAsync(List<QueryProductDetailsParams.Product> storeCatalogProducts ,List<QueryProductDetailsParams.Product> storeCatalogSubscriptions, final ProductDetailsResponseListener listener)
    {
        Log.Helper.LOGFUNC(this);
        // Cleared even on the early return below, which also empties a list handed out by an
        // earlier query.
        m_CatalogItemsList.clear();

        if(storeCatalogProducts.size() == 0 && storeCatalogSubscriptions.size() == 0)
        {
            Log.Helper.LOGW(this, "Empty Product List passed to queryProductDetails");
            return;
        }

        m_productDetailsClientListener = listener;
        // Billing refuses an empty product list, so only the lists that hold products are queried.
        // Both are counted first: without a connection the answer comes inside the query call.
        m_catalogQueryRequests += (storeCatalogProducts.size() > 0 ? 1 : 0) + (storeCatalogSubscriptions.size() > 0 ? 1 : 0);
        if (storeCatalogProducts.size() > 0) {
            m_billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(storeCatalogProducts).build(),this);
        }

        if (storeCatalogSubscriptions.size() > 0) {
            m_billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(storeCatalogSubscriptions).build(),this);
        }
    }

    /**
     * Issues one query per product type, and both responses arrive at onQueryPurchasesResponse.
     * When the client is not ready, the method only logs, and this listener is never called for
     * the request.
     */
    public void queryPurchasesAsync(final PurchasesResponseListener listener)
    {
        Log.Helper.LOGFUNC(this);
        m_PurchasesList.clear();

        m_purchaseResponseListener = listener;
        if(isBillingAvailable()) {
            m_billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.SUBS).build(), this);
            m_purchaseHistoryRequests++;

            m_billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build(), this);
            m_purchaseHistoryRequests++;
        }
        else {
            Log.Helper.LOGE(this, "Billing not available");
        }
    }


    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list){
        Log.Helper.LOGFUNC(this);
        m_purchaseHistoryRequests--;

        // Only successful responses add purchases. A purchase whose signature is rejected is
        // logged with its raw data and skipped.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : list) {
                if (isSignatureValid(purchase)) {
                    m_PurchasesList.add(purchase);
                } else {
                    Log.Helper.LOGW(this, "Purchase signature verification **FAILED**. Not adding item.");
                    Log.Helper.LOGD(this, "   Purchase data: " + purchase.getOriginalJson());
                    Log.Helper.LOGD(this, "   Signature: " + purchase.getSignature());
                }
            }
        }

        // Sends Purchase List Back Once its Complete
        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || m_purchaseHistoryRequests == 0){
            // A failed response ends the whole query at once: the counter is reset and the
            // listener gets the failing result with whatever was gathered so far. Example:
            // subscriptions succeed with 2 purchases and in-app fails, so the listener gets the
            // failure and those 2 purchases. Clearing the listener afterwards means a later
            // response to the same query delivers nothing.
            m_purchaseHistoryRequests = 0;
            if (m_purchaseResponseListener != null) {
                m_purchaseResponseListener.onQueryPurchasesResponse(billingResult, m_PurchasesList);
                m_purchaseResponseListener = null;
            }
        }
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
        Log.Helper.LOGFUNC(this);
        // Unlike the purchase path, a failed response does not end the query early. The listener
        // receives the result of whichever response arrived last, along with the items from all
        // successful ones.
        m_catalogQueryRequests--;

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for(ProductDetails item : list){
                Log.Helper.LOGV(this, "onProductDetailsResponse: " + item);
                m_CatalogItemsList.add(item);
            }
        }

        // Sends Product Detail List Back Once its Complete
        if(m_catalogQueryRequests == 0) {
            m_productDetailsClientListener.onProductDetailsResponse(billingResult, m_CatalogItemsList);
        }
    }


    /**
     * Subscriptions pass the offer token of the first listed subscription offer, and other types
     * pass the details alone. The outcome arrives later through onPurchasesUpdated, not from this
     * call.
     */
    public void launchPurchaseFlow(final Activity activity, final ProductDetails productDetails) {
        Log.Helper.LOGFUNC(this);

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        if(BillingClient.SkuType.SUBS.equals(productDetails.getProductType())){
            // ProductDetails objects of the subscriptions are queried from queryProductDetailsAsync;
            // the offerToken of the first subscription offer is passed into the ProductDetailsParams
            // as an input parameter to launchBillingFlow
           productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                            .build());
        }
        else {
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build());
        }

        // Each flow carries exactly one product.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Now we can launch the billing flow
        m_billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        Log.Helper.LOGFUNC(this);
        // A null list is passed on as null. Otherwise a new list keeps only purchases whose
        // signatures verify, so a successful flow can still reach the caller with an empty list.
        List<Purchase> verifiedPurchases = list;
        if (list != null) {
            verifiedPurchases = new ArrayList<>();
            for (Purchase purchase : list) {
                if (isSignatureValid(purchase)) {
                    verifiedPurchases.add(purchase);
                } else {
                    Log.Helper.LOGW(this, "Purchase signature verification **FAILED**. Not adding item.");
                    Log.Helper.LOGD(this, "   Purchase data: " + purchase.getOriginalJson());
                    Log.Helper.LOGD(this, "   Signature: " + purchase.getSignature());
                }
            }
        }
        // Relies on startSetup having stored this listener.
        m_purchasesUpdatedListener.onPurchasesUpdated(billingResult, verifiedPurchases);
    }

    /**
     * Consume async.
     *
     * @param token     the purchase token
     * @param listener the consume listener
     */
    public void consumeAsync(String token, ConsumeResponseListener listener) {
        Log.Helper.LOGFUNC(this);
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(token)
                        .build();
        // The result goes straight to the given listener and does not pass through this class or
        // change its lists.
        m_billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Acknowledge the Purchase async
     *
     * @param token the purchase token
     * @param acknowledgePurchaseResponseListener the listener to acknowledge purchase token
     */
    public void acknowledgeAsync(String token, AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
        Log.Helper.LOGFUNC(this);
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(token)
                        .build();
        // As with consumeAsync, the result goes directly to the given listener.
        m_billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }

    /**
     * used for descriptive info in logcat
     */
    @Override
    public String getLogSourceTitle() {
        return "MTX Google BillingHelper";
    }
    
    /**
     * Delegates to Security.verifyPurchase with the purchase's raw JSON and signature. With no key
     * configured, every purchase is accepted.
     */
    private boolean isSignatureValid(Purchase purchase) {
        if (m_base64PublicKey != null) {
            return Security.verifyPurchase(m_base64PublicKey, purchase.getOriginalJson(), purchase.getSignature());
        } else {
            return true;
        }
    }

}
