/*
 * Wraps the billing client for one-time in-app products. start connects, then queries details for
 * the given product ids and hands a JSON list of id, currency code, formatted price and name to
 * the AddCoins screen; after every details reply it re-queries owned purchases so unconsumed ones
 * are reported again. Every client call goes through executeRequest, which runs it at once when
 * the connected flag is set and otherwise reconnects first and runs it from the setup callback.
 * Purchases arriving through onPurchasesUpdated are kept in listPurchases and sent to the screen;
 * finish(orderId) later consumes the matching one and reports revenue. The casts expect
 * currentContext to be an AddCoins activity.
 */
package com.pelmelin.loto;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.Revenue;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager implements PurchasesUpdatedListener {
    private BillingClient client;
    /**
     * Set only from the connection listener callbacks; executeRequest reads it to decide whether
     * to reconnect before a call.
     */
    private boolean isConnected;
    /**
     * Replaced by each successful details query; getProductById searches only this list, so buy
     * and finish find only products returned by the last request.
     */
    private List<ProductDetails> productsDetailsList;
    /**
     * Purchases reported through onPurchasesUpdated, searched by order id in finish; request
     * clears it just before checkNotFinished refills it.
     */
    private List<Purchase> listPurchases = new ArrayList<>();
    /**
     * Purchase tokens whose consume has been sent and not yet answered OK; created on the first
     * finish call, and a token already present makes finish return early.
     */
    private Set<String> listToConsume;
    private Context currentContext;
    public BillingManager(Context context) {
        super();
        currentContext=context;
        // Automatic reconnection and pending one-time purchases are enabled, and this object
        // receives purchase results through onPurchasesUpdated.
        client = BillingClient.newBuilder(context)
                .enableAutoServiceReconnection()
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(this).build();
    }

    /**
     * Ends the connection and drops the client only when it reports ready; otherwise the client is
     * kept as it is.
     */
    public void dispose(){
        if(client != null && client.isReady()){
            client.endConnection();
            client = null;
        }
    }

    /**
     * The request runs from the setup callback, so it starts only after an OK connection; on a
     * failed setup only an error toast is shown and request is never called.
     */
    public void start(final JSONArray data){
        Log.d("PELMELIN","billing start");
        Runnable runAfterInit=new Runnable() {
            @Override
            public void run() {
                request(data);
            }
        };
        initClient(runAfterInit);
    }

    /**
     * Builds one INAPP product entry per element of data, in order; null or empty data returns
     * before any connection or query.
     */
    public void request(JSONArray data){
        Log.d("PELMELIN","billing request");
        if (data == null || data.length() ==0){
            Log.d("PELMELIN","billing empty data");
            return;
        }

        final ArrayList<String> ids = new ArrayList<>();
        final List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        for (int i = 0; i < data.length(); i++) {
            Log.d("PELMELIN","billing data("+i+"): "+data.optString(i));
            ids.add(data.optString(i));
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(data.optString(i))
                    .setProductType(BillingClient.ProductType.INAPP).build();
            productList.add(product);
        }
        // Going through executeRequest means a dropped connection is re-established before the
        // query is sent.
        executeRequest(new Runnable() {
            @Override
            public void run() {
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
                client.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                        List<ProductDetails> Products = queryProductDetailsResult.getProductDetailsList();
                        // On success the returned list replaces the cache wholesale, so a product
                        // missing from this reply can no longer be bought or finished.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && Products != null) {
                            productsDetailsList = Products;
                            JSONArray result = new JSONArray();
                            // Output follows the order of the requested ids, not the reply; ids
                            // without details are skipped, and an exception while reading one
                            // product is printed and skips only that entry. For ids ["a","b"] with
                            // a reply holding only "a", the result has one object.
                            for (int i = 0; i < ids.size(); i++) {
                                try {
                                    ProductDetails product = getProductById(ids.get(i));

                                    Log.d("PELMELIN","product from reg: "+ product.toString());
                                    if (product != null) {
                                        JSONObject  object = new JSONObject();
                                        object.put("productId", product.getProductId());
                                        object.put("price_currency_code", product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                                        object.put("price", product.getOneTimePurchaseOfferDetails().getFormattedPrice());
                                        object.put("title", product.getName());
                                        result.put(object);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            updateContent(result);
                        } else {
                            showToast(R.string.error_try_later);
                        }

                        // Runs after both success and failure: the local purchase list is emptied
                        // and owned purchases are queried again, so unconsumed purchases come back
                        // through onPurchasesUpdated.
                        listPurchases.clear();
                        checkNotFinished();
                    }
                });
            }
        });

    }

    /**
     * Posts the list to the AddCoins screen's UI thread; a failed cast is caught and printed here,
     * and a JSONException from updateCoinsList is caught inside the posted runnable.
     */
    private void updateContent(final JSONArray content) {
        try{

            ((AddCoins)currentContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        ((AddCoins)currentContext).updateCoinsList(content);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Uses the cached details for productId and opens the purchase flow on the current activity;
     * the outcome arrives later in onPurchasesUpdated, not here.
     */
    public void buy(final String productId) {
        executeRequest(new Runnable() {
            @Override
            public void run() {
                ProductDetails productDetails = getProductById(productId);
                ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                        new ArrayList<>();
                productDetailsParamsList.add(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(productDetails)
                                .build()
                );
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();
                client.launchBillingFlow((Activity)currentContext,billingFlowParams);
            }
        });
    }

    /**
     * Linear search by exact id; returns the first match or null.
     */
    private ProductDetails getProductById(String productId){
        for (ProductDetails product : productsDetailsList) {
            if (product.getProductId().equals(productId)) {
                return product;
            }
        }
        return null;
    }

    /**
     * Called by the library after a purchase flow and also by checkNotFinished with the
     * owned-purchases result, so both paths share this handling.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // The success toast appears only when at least one purchase is present, so an
                // empty owned-purchases reply stays silent.
                if (purchases != null && purchases.size() > 0) {
                    showToast(R.string.completion_purchase);
                }

                // Each purchase is stored for finish and sent for verification; the list is not
                // de-duplicated here, as only request clears it.
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        listPurchases.add(purchase);
                        sendTransactionReceipt(purchase);
                    }
                }

                return;
            // Every non-OK code only shows a toast: these four codes have their own messages and
            // any other code gets the generic system error.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                showToast(R.string.error_billing_user_canceled);
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                showToast(R.string.unable_to_connect);
                break;
            case BillingClient.BillingResponseCode.ERROR:
                showToast(R.string.error_try_later);
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                showToast(R.string.error_billing_unavailible);
                break;
            default:
                showToast(R.string.error_system);;
        }
    }

    /**
     * Finds the purchase by order id, consumes its token unless a consume for that token is
     * already pending, and reports revenue for each of its products.
     */
    public void finish(String orderId){
        Purchase purchase = null;
        String purchaseToken = null;

        // purchase ends up pointing at the last element examined, but purchaseToken is set only on
        // a match, and the null check below returns before purchase is used.
        for (int i=0; i < listPurchases.size(); i++) {
            purchase = listPurchases.get(i);
            if (purchase.getOrderId().equals(orderId)) {
                purchaseToken = purchase.getPurchaseToken();
                break;
            }
        }

        // An order id not in listPurchases, which includes every id when the list is empty, shows
        // a system error and stops.
        if (purchaseToken == null) {
            showToast(R.string.error_system);
            return;
        }

        // A second call for the same token returns here while its consume is pending; a token
        // leaves the set only on an OK consume response.
        if (listToConsume == null) {
            listToConsume = new HashSet<>();
        } else if (listToConsume.contains(purchaseToken)) {
            return;
        }

        listToConsume.add(purchaseToken);

        final ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        executeRequest(new Runnable() {
            @Override
            public void run() {
                client.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            listToConsume.remove(purchaseToken);
                        }
                    }
                });
            }
        });
        // Revenue is reported right after the consume is issued, without waiting for its response.
        // Each product of the purchase is sent with quantity 1, the price in micros and currency
        // from its cached one-time offer, and the original JSON as receipt; a price of 99.00
        // arrives as 99000000. Products without cached details are skipped.
        for (String productId : purchase.getProducts()) {
            ProductDetails product = getProductById(productId);
            Revenue.Receipt yandexReceipt = Revenue.Receipt.newBuilder().withData(purchase.getOriginalJson()).build();
            if(product != null){
                Revenue revenue = Revenue.newBuilder(product.getOneTimePurchaseOfferDetails().getPriceAmountMicros(), Currency.getInstance(product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode()))
                        .withProductID(productId)
                        .withReceipt(yandexReceipt)
                        .withQuantity(1)
                        .build();
                AppMetrica.reportRevenue(revenue);
            }
        }
    }

    /**
     * Packs the purchase's original JSON and signature into one object for the AddCoins screen;
     * only JSONException is caught here.
     */
    private void sendTransactionReceipt(Purchase purchase){
        JSONObject object = new JSONObject();
        try {
            object.put("purchase_data", purchase.getOriginalJson());
            object.put("signature", purchase.getSignature());

            ((AddCoins)currentContext).verefyPurchase(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs callback only after an OK setup; on failure the callback is dropped and a toast shown,
     * so work queued through executeRequest does not run.
     */
    public void initClient(final Runnable callback){
        Log.d("PELMELIN","billing initClient");
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int code = billingResult.getResponseCode();
                if (code == BillingClient.BillingResponseCode.OK) {
                    isConnected = true;
                    if(callback!=null){
                        callback.run();
                    }
                } else {
                    isConnected = false;
                    showToast(R.string.error_system);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag; the next executeRequest call reconnects.
                isConnected = false;
            }
        });
    }

    /**
     * Queries owned INAPP purchases and routes the reply through onPurchasesUpdated, so unconsumed
     * purchases are stored and sent for verification like new ones.
     */
    private void checkNotFinished(){
        executeRequest(new Runnable() {
            @Override
            public void run() {
                client.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                        new PurchasesResponseListener() {
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                onPurchasesUpdated(billingResult, purchases);
                            }
                        }
                );
            }
        });
    }

        /**
         * Runs the request now when the flag says connected, otherwise passes it to initClient as
         * the setup callback.
         */
        private void executeRequest(final Runnable runnable){
        if (isConnected){
            runnable.run();
        } else {
            initClient(runnable);
        }
    }

    /**
     * The runnable is run directly, not posted, so the toast is built on whatever thread called
     * this; any exception is caught and printed.
     */
    protected void showToast(final int id) {
        try {
            Runnable showToast=new Runnable() {
                @Override
                public void run() {
                    Toast msg = Toast.makeText(currentContext, currentContext.getResources().getString(id), Toast.LENGTH_SHORT);
                    msg.setGravity(Gravity.CENTER, 0, 0);
                    msg.show();
                }
            };
            showToast.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
