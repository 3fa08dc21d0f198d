/*
 * Keeps Google Play in-app purchase receipts in a local SQLite store and moves each one through
 * two stages until an inAppPurchaseValidated event reports it valid or a duplicate. trackRevenue
 * saves a receipt under a fresh nonce in the unverified table. queryUnverifiedStoreItems then asks
 * the billing client for the price of each stored product id. Each matching row moves into the
 * unvalidated table with that price and currency, and validateInAppPurchase publishes it through
 * the callback given to init. The matching event-bus result deletes the row, and onResume and
 * setUserID rerun both stages for rows left behind.
 */
package csdk.gluapptracking.revenue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import csdk.gluapptracking.IRevenueReportingImpl;
import csdk.gluapptracking.eventbus.GluEventBus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;
import csdk.gluapptracking.util.JsonUtil;
import csdk.gluapptracking.util.SqlHelper;
import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;

/**
 * The iap reporting implementation for Google Play billing.
 */

public class GoogleRevenueReportingImpl implements IRevenueReportingImpl {
    /**
     * Event channel and handler id used when subscribing in handleIAPEvents; handleEvent only
     * reacts to events on this channel.
     */
    private static final String CHANNEL_SINGULAR_EVT = "#csdk.gluAppTracking.singular.evt";
    private static final String ID_HANDLER = "@csdk.gluAppTracking.singular.iapValidationStatus";
    /**
     * Prefix of the validation request's baseUrl; validateInAppPurchase appends the Google Play
     * receipt path to it.
     */
    private final String mIapValidationEndpoint;
    private final String mIapReceiptEnvironment;
    private Activity mActivity;
    /**
     * Replaced by connect whenever it is null or not ready, so other methods must read it after
     * calling connect rather than caching it.
     */
    private BillingClient mBillingClient;
    /**
     * Assigned by the setup task on the background executor, so tasks queued after the constructor
     * see it already set because the executor has a single thread.
     */
    private SqlHelper mDB;
    /**
     * Stage one: receipts whose product price and currency are not yet known. Rows are keyed by
     * nonce.
     */
    private static final String TABLE_IAP_UNVERIFIED_REPORT = "unverified";
    /**
     * Stage two: receipts with a price, awaiting a validation result. Rows stay here until
     * handleEvent deletes them, so every resume sends them again.
     */
    private static final String TABLE_IAP_UNVALIDATED_REPORT = "unvalidatedgvs";
    /**
     * Column names double as the keys of the row maps returned by SqlHelper.query and read back
     * through ConfigUtil.
     */
    private static final String COLUMN_NONCE = "n";
    private static final String COLUMN_PRODUCT_ID = "pI";
    private static final String COLUMN_RECEIPT = "r";
    private static final String COLUMN_PRODUCT_PRICE = "pP";
    private static final String COLUMN_PRODUCT_PRICE_CURRENCY = "pPC";
    private static final String COLUMN_EXTRA = "e";
    /**
     * Subscription token from handleIAPEvents; destroy passes it back to unsubscribe.
     */
    private Object mToken;
    /**
     * Single worker thread that serialises all database reads and writes except the insert in
     * trackRevenue.
     */
    private ScheduledExecutorService mBackgroundExecutor;

    private YLogger mLog = YLoggerFactory.getLogger(this.getClass());
    private IAppTrackingInternalCallback mCallback = null;
    private GluEventBus mEventBus = null;


    public GoogleRevenueReportingImpl(final Activity activity, final String iapReceiptEnvironment, final String iapValidationEndpoint) {
        this.mActivity = activity;
        this.mIapReceiptEnvironment = iapReceiptEnvironment;
        this.mIapValidationEndpoint = iapValidationEndpoint;

        // A single-thread executor runs queued tasks in the order they were submitted, so the
        // table setup finishes before any later query or move task touches mDB.
        mBackgroundExecutor = Executors.newSingleThreadScheduledExecutor();
        // create the tables on the background thread; run inline if the executor rejects the task
        Runnable tableSetup = new Runnable() {
            @Override
            public void run() {
                mDB = new SqlHelper(activity.getApplicationContext());
                // Every column is stored as text except the price, which is DOUBLE in the
                // unvalidated table. Column order here must match the Object arrays passed to
                // mDB.add.
                mDB.createTable(TABLE_IAP_UNVERIFIED_REPORT, new String[]{COLUMN_NONCE, COLUMN_PRODUCT_ID, COLUMN_RECEIPT, COLUMN_EXTRA}, new String[]{"TEXT", "TEXT", "TEXT", "TEXT"});
                mDB.createTable(TABLE_IAP_UNVALIDATED_REPORT, new String[]{COLUMN_NONCE, COLUMN_PRODUCT_ID, COLUMN_RECEIPT, COLUMN_EXTRA, COLUMN_PRODUCT_PRICE_CURRENCY, COLUMN_PRODUCT_PRICE}, new String[]{"TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "DOUBLE"});
                // Debug builds dump both tables at start-up to show receipts left over from
                // earlier sessions.
                if (mLog.isDebugEnabled()) {
                    List<Map<String, Object>> list;
                    list = mDB.query(TABLE_IAP_UNVERIFIED_REPORT, null);
                    for (int i = 0; i < list.size(); i++) {
                        mLog.d("UNVERIFIED PRODUCTS", null, null, "nonce", list.get(i).get(COLUMN_NONCE), "productId", list.get(i).get(COLUMN_PRODUCT_ID), "receipt", list.get(i).get(COLUMN_RECEIPT));
                    }
                    list = mDB.query(TABLE_IAP_UNVALIDATED_REPORT, null);
                    for (int i = 0; i < list.size(); i++) {
                        mLog.d("UNVALIDATED PURCHASES", null, null, "nonce", list.get(i).get(COLUMN_NONCE), "productId", list.get(i).get(COLUMN_PRODUCT_ID), "receipt", list.get(i).get(COLUMN_RECEIPT), "currency", list.get(i).get(COLUMN_PRODUCT_PRICE_CURRENCY), "price", list.get(i).get(COLUMN_PRODUCT_PRICE));
                    }
                }
            }
        };
        // If the executor rejects the task, setup runs on the calling thread so that mDB is still
        // assigned before the constructor returns.
        try {
            mBackgroundExecutor.execute(tableSetup);
        } catch (RejectedExecutionException e) {
            mLog.d("THREAD", "Exception", e.getMessage());
            tableSetup.run();
        }
    }

    /**
     * {@inheritDoc}
     **/
    public void init(IAppTrackingInternalCallback iAppTrackingInternalCallback) {
        // The callback must be set before any receipt can be published; validateInAppPurchase
        // returns early while it is null, leaving rows in the unvalidated table.
        this.mCallback = iAppTrackingInternalCallback;
        connect();
    }

    /**
     * {@inheritDoc}
     **/
    public void destroy() {
        // Both guards cover destroy being called before handleIAPEvents or before init created a
        // billing client.
        if (mEventBus != null) {
            mEventBus.unsubscribe(mToken);
        }
        if (mBillingClient != null) {
            mBillingClient.endConnection();
        }
    }

    /**
     * {@inheritDoc}
     **/
    public void onResume() {
        // Retries both stages: unverified rows get another price lookup, and every unvalidated row
        // is published again.
        queryUnverifiedStoreItems();
        validateInAppPurchases();
    }

    /**
     * {@inheritDoc}
     **/
    public void setUserID(String userID) {
        // Reruns the same two stages as onResume; the user id itself is not used here.
        queryUnverifiedStoreItems();
        validateInAppPurchases();
    }

    /**
     * {@inheritDoc}
     **/
    public void trackRevenue(String productId, String receipt, Map<String, Object> extra) {
        // extra is serialised to JSON so it fits the TEXT column and can be passed on unchanged in
        // the validation request.
        String stringExtra;
        if (extra == null) {
            stringExtra = "{}"; // in case of extra is null, just store an empty JSON object
        } else {
            stringExtra = JsonUtil.toJson(extra);
        }

        // The nonce is the row key in both tables and the value echoed back in the validation
        // event that deletes the row.
        String nonce = Common.uuid();
        mLog.d("ADD", "TABLE", TABLE_IAP_UNVERIFIED_REPORT, "nonce", nonce, "productId", productId, "receipt", receipt, "extra", stringExtra);

        // This insert runs on the caller's thread, not the executor, so it relies on the
        // constructor's setup task having already assigned mDB.
        mDB.add(TABLE_IAP_UNVERIFIED_REPORT, new Object[]{nonce, productId, receipt, stringExtra});
        // Starts the price lookup straight away. If the billing client is not ready yet, the row
        // simply waits in the unverified table for the next trigger.
        queryUnverifiedStoreItems();
    }

    /**
     * {@inheritDoc}
     **/
    public void handleIAPEvents(GluEventBus gluEventBus) {
        mLog.d("Register IAP event listener", null, null, null, null);
        mEventBus = gluEventBus;
        // Registers this object for the channel, and handleEvent receives the events.
        mToken = gluEventBus.subscribe(GluEventBus.GLOBAL_TOKEN, ID_HANDLER, Arrays.asList(CHANNEL_SINGULAR_EVT), this);
    }

    /**
     * A row leaves the unvalidated table only when the event carries its nonce and either
     * receiptValid is true or errorCode is DUPLICATE_RECEIPT. Any other outcome keeps the row, so
     * it is published again on the next resume.
     */
    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String id, GluEventBus.Event evt) {
        Map<String, ?> d = evt.data;
        if (CHANNEL_SINGULAR_EVT.equals(evt.channel)) {
            if (evt.action.equals("inAppPurchaseValidated")) {
                String nonce = ConfigUtil.getString(d, "nonce");
                String errorCode = ConfigUtil.getString(d, "errorCode");
                boolean receiptValid = ConfigUtil.getBoolean(d, "receiptValid");
                mLog.d("handleEvent", "V", "event = " + evt.action + " nonce = " + nonce + " receiptValid =  errorCode = " + errorCode);
                if (!Common.isNullOrEmpty(nonce)) {
                    // A duplicate receipt has already been accepted by the server, so it is
                    // treated as done just like a valid one.
                    if (receiptValid || errorCode.equals("DUPLICATE_RECEIPT")) {
                        if (mDB.has(TABLE_IAP_UNVALIDATED_REPORT, nonce)) {
                            mLog.d("DELETE", "TABLE", TABLE_IAP_UNVALIDATED_REPORT, "nonce", nonce);
                            mDB.delete(TABLE_IAP_UNVALIDATED_REPORT, nonce);
                        }
                    }
                }
            } else {
                // Any action other than inAppPurchaseValidated on this channel throws rather than
                // being ignored.
                throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * Collects the distinct product ids of all unverified rows on the executor and passes them to
     * queryStoreItems. An empty table ends the task without contacting the billing client.
     */
    private void queryUnverifiedStoreItems() {
        try {
            mBackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    List<String> skuList = new ArrayList<>();
                    List<Map<String, Object>> list = mDB.query(TABLE_IAP_UNVERIFIED_REPORT, null);
                    if (list == null || list.size() == 0) {
                        return;
                    }
                    // The isShutdown check lets a queued task stop early once the executor has
                    // been shut down.
                    for (int i = 0; i < list.size(); i++) {
                        if (mBackgroundExecutor.isShutdown()) {
                            return;
                        }
                        String productID = ConfigUtil.getString(list.get(i), COLUMN_PRODUCT_ID);
                        // The list is de-duplicated, so two receipts for the same product produce
                        // one store lookup. For example, rows for "a", "b", "a" give the list [a,
                        // b].
                        if (!skuList.contains(productID)) {
                            skuList.add(productID);
                        }
                    }
                    queryStoreItems(skuList);
                }
            });
        } catch (RejectedExecutionException e) {
            mLog.d("THREAD", "Exception", e.getMessage());
        }
    }

    /**
     * Asks the billing client for in-app product details for the given ids. For each product
     * returned, a task copies every unverified row with that id into the unvalidated table with
     * the store's price and currency.
     */
    private void queryStoreItems(final List<String> skuList) {
        connect();
        // connect only starts an asynchronous connection, so a freshly built client is usually not
        // ready yet. In that case the lookup is logged and dropped, and the rows stay unverified
        // for a later trigger.
        if (!mBillingClient.isReady()) {
            mLog.e("QUERY.STORE.ITEMS", "V", "BILLING SERVICE is not connected");
        } else {
            try {
                // Only the INAPP type is queried, so rows for products the store does not return
                // under that type are never moved.
                String[] mProductType = {BillingClient.SkuType.INAPP};
                for (String billingType : mProductType) {
                    SkuDetailsParams params = SkuDetailsParams.newBuilder()
                            .setSkusList(skuList)
                            .setType(billingType)
                            .build();

                    mLog.d("QUERY.STORE.ITEMS", "v", skuList.toString());
                    mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            int responseCode = billingResult.getResponseCode();
                            // A non-OK response only logs, and the unverified rows remain for the
                            // next attempt.
                            if (responseCode == BillingClient.BillingResponseCode.OK) {
                                for (final SkuDetails skuDetails : skuDetailsList) {
                                    final String productId = skuDetails.getSku();
                                    final String localizedCurrencyCode = skuDetails.getPriceCurrencyCode();
                                    // The price is derived from the original amount in micros, not
                                    // from the formatted price string.
                                    final double localizedPrice = getProductPrice(skuDetails);

                                    mLog.d("QUERY.STORE.ITEMS", "V", "onSkuDetailsResponse productId = " + productId + " currencyCode = " + localizedCurrencyCode + " price = " + localizedPrice);
                                    try {
                                        // The listener runs on a billing client thread, so the
                                        // table move is queued on the executor to keep database
                                        // access serialised.
                                        mBackgroundExecutor.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mBackgroundExecutor.isShutdown()) {
                                                    return;
                                                }
                                                // The table is re-read inside the task because rows
                                                // may have been added or moved since the ids were
                                                // collected.
                                                List<Map<String, Object>> list = mDB.query(TABLE_IAP_UNVERIFIED_REPORT, null);
                                                for (int i = 0; list != null && i < list.size(); i++) {
                                                    // Every unverified row for this product moves, so
                                                    // several receipts for one product all get the same
                                                    // price.
                                                    if (productId.equals(ConfigUtil.getString(list.get(i), COLUMN_PRODUCT_ID))) {
                                                        String nonce = ConfigUtil.getString(list.get(i), COLUMN_NONCE);
                                                        String receipt = ConfigUtil.getString(list.get(i), COLUMN_RECEIPT);
                                                        String extra = ConfigUtil.getString(list.get(i), COLUMN_EXTRA);
                                                        mLog.d("ADD", "TABLE", TABLE_IAP_UNVALIDATED_REPORT, "nonce", nonce, "productId", productId, "receipt", receipt, "extra", extra, "localizedCurrencyCode", localizedCurrencyCode, "localizedPrice", localizedPrice);

                                                        // The row is added to the new table before it is
                                                        // deleted from the old one, so a failure between the
                                                        // two steps leaves a copy behind rather than losing
                                                        // the receipt.
                                                        mDB.add(TABLE_IAP_UNVALIDATED_REPORT, new Object[]{nonce, productId, receipt, extra, localizedCurrencyCode, localizedPrice});

                                                        mLog.d("DELETE", "TABLE", TABLE_IAP_UNVERIFIED_REPORT, "nonce", nonce, "productId", productId, "receipt", receipt, "extra", extra);
                                                        mDB.delete(TABLE_IAP_UNVERIFIED_REPORT, nonce);

                                                        // Runs on the executor thread, so the callback's
                                                        // publish happens off the caller's thread.
                                                        validateInAppPurchase(nonce, productId, receipt, extra, localizedCurrencyCode, localizedPrice);
                                                    }
                                                }
                                            }
                                        });
                                    } catch (RejectedExecutionException e) {
                                        mLog.d("THREAD", "Exception", e.getMessage());
                                    }
                                }
                            } else {
                                mLog.e("QUERY.STORE.ITEMS", "V", "onSkuDetailsResponse ResponseCode = " + responseCode + "Message = " + billingResult.getDebugMessage());
                            }
                        }
                    });
                }
            } catch (Throwable ex) {
                mLog.e("QUERY.STORE.ITEMS", "Exception", ex.getMessage());
            }
        }
    }

    /**
     * Rebuilds the billing client whenever there is none or the current one is not ready. An
     * already connected client is left alone.
     */
    private void connect() {
        if (mBillingClient == null || !mBillingClient.isReady()) {
            try {
                // show the version in debug logs
                final String BILLING_CLIENT_FQDN = "com.android.billingclient.BuildConfig";
                // The library version is read by reflection only for the debug log. Any failure
                // logs "Unknown" instead.
                final String CLIENT_VERSION_FIELD = "VERSION_NAME";
                Class<?> buildConfigClientClass = Class.forName(BILLING_CLIENT_FQDN);
                Object versionName = buildConfigClientClass.getField(CLIENT_VERSION_FIELD).get(null);
                mLog.d("CONNECT", "V", null, versionName);
            } catch (Exception ex) {
                mLog.d("CONNECT", "V", "Unknown");
            }

            // The old client is ended before it is replaced so that its connection is released.
            // Errors are logged and do not stop the rebuild.
            try {
                if (mBillingClient != null) {
                    mBillingClient.endConnection();
                }
            } catch (Exception ex) {
                mLog.e("CONNECT", "Exception", ex.getMessage());
            }

            // Purchase updates are ignored here; receipts reach this class only through
            // trackRevenue.
            mBillingClient = BillingClient.newBuilder(mActivity)
                    .enablePendingPurchases()
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                            // Do nothing: purchase events are not distributed from here.
                        }
                    })
                    .build();

            try {
                // The setup and disconnect callbacks only log. Readiness is checked later through
                // isReady, not signalled to waiting code.
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        mLog.d("ON.BILLING.SETUP.FINISHED", "Result", getBillingResult(billingResult));
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        mLog.d("ON.BILLING.SERVICE.DISCONNECTED", null, null);
                    }
                });
            } catch (Throwable ex) {
                mLog.e("CONNECT", "Exception", ex.getMessage());
            }
        }
    }

    /**
     * Converts the store's micro-units to a decimal amount, for example 1990000 micros becomes
     * 1.99. Returns null if reading the amount throws.
     */
    private Double getProductPrice(SkuDetails productDetails) {
        try {
            return ((double) productDetails.getOriginalPriceAmountMicros()) * 0.000001;
        } catch (Throwable ex) {
            mLog.d("GET.PRODUCT.PRICE", productDetails.getSku() + ": " + productDetails.getPrice(), ex.getMessage());
            return null;
        }
    }

    /**
     * Publishes every row in the unvalidated table again on the executor. A row remains until the
     * event for its nonce arrives, so the same nonce can be published more than once.
     */
    private void validateInAppPurchases() {
        try {
            mBackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    List<Map<String, Object>> list = mDB.query(TABLE_IAP_UNVALIDATED_REPORT, null);
                    if (list == null) {
                        return;
                    }

                    for (int i = 0; i < list.size(); i++) {
                        if (mBackgroundExecutor.isShutdown()) {
                            return;
                        }
                        String nonce = ConfigUtil.getString(list.get(i), COLUMN_NONCE);
                        String productID = ConfigUtil.getString(list.get(i), COLUMN_PRODUCT_ID);
                        String receipt = ConfigUtil.getString(list.get(i), COLUMN_RECEIPT);
                        String extra = ConfigUtil.getString(list.get(i), COLUMN_EXTRA);
                        String localizedCurrencyCode = ConfigUtil.getString(list.get(i), COLUMN_PRODUCT_PRICE_CURRENCY);
                        // The price comes back as the Double stored in the DOUBLE column when the
                        // row was moved.
                        Double localizedPrice = ConfigUtil.getDouble(list.get(i), COLUMN_PRODUCT_PRICE);
                        validateInAppPurchase(nonce, productID, receipt, extra, localizedCurrencyCode, localizedPrice);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            mLog.d("THREAD", "Exception", e.getMessage());
        }
    }

    /**
     * Builds a validation request from a stored receipt and publishes it through the callback. The
     * receipt must be a JSON object with a packageName. A missing purchaseToken leaves it as an
     * empty string, while a missing packageName or invalid JSON drops the request. Any of these
     * early returns leaves the row in the unvalidated table for later retries.
     */
    private void validateInAppPurchase(String nonce, String productId, String receipt, String extra, String localizedCurrencyCode, Double localizedPrice) {
        if (mCallback == null) {
            return;
        }
        String purchaseToken = "";
        String packageName;
        try {
            Map<String, Object> originalReceipt = JsonUtil.parseJsonObject(receipt);
            if (originalReceipt.containsKey("purchaseToken")) {
                purchaseToken = originalReceipt.get("purchaseToken").toString();
            }

            // Only packageName is required here, even though the log text mentions purchaseToken.
            if (!originalReceipt.containsKey("packageName")) {
                mLog.d("VALIDATE.INAPP.PURCHASE", "Error", "missing purchaseToken, original receipt: " + receipt);
                return;
            }

            packageName = originalReceipt.get("packageName").toString();
        } catch (JSONException ex) {
            mLog.d("VALIDATE.INAPP.PURCHASE", "Exception", ex.getMessage());
            return;
        }

        // These keys form the request the callback publishes; the nonce is echoed back in the
        // inAppPurchaseValidated event that handleEvent uses to delete the row.
        final Map<String, Object> data = Common.createMap();
        data.put("nonce", nonce);
        data.put("productId", productId);
        data.put("localizedPrice", localizedPrice);
        data.put("localizedCurrencyCode", localizedCurrencyCode);
        data.put("purchaseToken", purchaseToken);
        data.put("packageName", packageName);
        data.put("receiptEnvironment", mIapReceiptEnvironment);
        // The Google Play receipt path is appended to the configured endpoint, so the endpoint
        // should not end with a slash.
        data.put("baseUrl", mIapValidationEndpoint + "/v2/receipt/store-receipt/googleplay");
        data.put("autoConsume", Boolean.TRUE);
        data.put("enableReporting", Boolean.TRUE);
        data.put("extra", extra);
        data.put("store", "google");

        mLog.d("VALIDATE.INAPP.PURCHASE", "V", "nonce = " + nonce + " productId = " + productId + " purchaseToken = " + purchaseToken);
        // Publishing does not remove the row; only the validation event handled in handleEvent
        // does.
        mCallback.publishValidateInAppPurchase(data);
    }

    /**
     * Turns a billing response code into a readable name for the setup log. For example, OK gives
     * BILLING_RESPONSE_RESULT_OK, and an unmapped code gives BILLING_RESPONSE_RESULT_Unknown.
     */
    private String getBillingResult(BillingResult billingResult) {
        String responseCode;
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.ERROR:
                responseCode = "ERROR";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                responseCode = "ITEM_ALREADY_OWNED";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                responseCode = "ITEM_NOT_OWNED";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                responseCode = "ITEM_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                responseCode = "BILLING_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                responseCode = "DEVELOPER_ERROR";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                responseCode = "FEATURE_NOT_SUPPORTED";
                break;
            case BillingClient.BillingResponseCode.OK:
                responseCode = "OK";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                responseCode = "SERVICE_DISCONNECTED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                responseCode = "SERVICE_TIMEOUT";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                responseCode = "SERVICE_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                responseCode = "USER_CANCELED";
                break;
            default:
                responseCode = "Unknown";
        }
        return "BILLING_RESPONSE_RESULT_" + responseCode;
    }
}
