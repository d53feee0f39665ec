// Stand-in for Google Play's in-app billing service, which is not rebuilt here. It answers the
// billing library from its own state and answers unpaid: nothing is owned until a test adds it.
package com.android.vending;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.anjlab.android.iab.v3.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends IInAppBillingService.Stub {

    private static final int OK = Constants.BILLING_RESPONSE_RESULT_OK;
    private static final int UNAVAILABLE = Constants.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;

    /** Owned purchases' data, by type, then product id. */
    private final Map<String, Map<String, JSONObject>> mOwned = new HashMap<>();
    /** Listed products' details, by type, then product id. */
    private final Map<String, Map<String, JSONObject>> mListed = new HashMap<>();

    private static Map<String, JSONObject> of(Map<String, Map<String, JSONObject>> byType, String type) {
        return byType.computeIfAbsent(type, t -> new LinkedHashMap<>());
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt(Constants.RESPONSE_CODE, code);
        return bundle;
    }

    /** Test use only: the user owns productId, of type inapp or subs. */
    public synchronized void addPurchase(String type, String productId, String purchaseToken)
            throws JSONException {
        JSONObject data = new JSONObject()
                .put(Constants.RESPONSE_ORDER_ID, "order." + purchaseToken)
                .put(Constants.RESPONSE_PRODUCT_ID, productId)
                .put(Constants.RESPONSE_PURCHASE_TIME, System.currentTimeMillis())
                .put(Constants.RESPONSE_PURCHASE_STATE, 0)
                .put(Constants.RESPONSE_PURCHASE_TOKEN, purchaseToken);
        of(mOwned, type).put(productId, data);
    }

    /** Test use only: lists a product of the given type with its details. */
    public synchronized void addProduct(String type, JSONObject details) throws JSONException {
        details.put(Constants.RESPONSE_TYPE, type);
        of(mListed, type).put(details.getString(Constants.RESPONSE_PRODUCT_ID), details);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return Constants.PRODUCT_TYPE_MANAGED.equals(type)
                || Constants.PRODUCT_TYPE_SUBSCRIPTION.equals(type) ? OK : UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
                                             Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String id : skusBundle.getStringArrayList(Constants.PRODUCTS_LIST)) {
            JSONObject listed = of(mListed, type).get(id);
            if (listed != null)
                details.add(listed.toString());
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList(Constants.DETAILS_LIST, details);
        return bundle;
    }

    /** Unpaid: every purchase flow ends as if the user canceled it. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        // Google Play answers with OK and a BUY_INTENT PendingIntent that opens its purchase
        // screen; this stub puts no intent in the bundle, so no screen ever opens.
        return response(Constants.BILLING_RESPONSE_RESULT_USER_CANCELED);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
                                            String continuationToken) {
        // The continuationToken is ignored and all purchases come in one bundle with no
        // INAPP_PURCHASE_ITEM_LIST, unlike Google Play, which also lists product ids and pages
        // long lists.
        Map<String, JSONObject> owned = of(mOwned, type);
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            data.add(purchase.toString());
            // Every signature is empty, while Google Play signs each purchase's data.
            signatures.add("");
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList(Constants.INAPP_PURCHASE_DATA_LIST, data);
        bundle.putStringArrayList(Constants.INAPP_DATA_SIGNATURE_LIST, signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        Map<String, JSONObject> owned = of(mOwned, Constants.PRODUCT_TYPE_MANAGED);
        for (JSONObject purchase : owned.values()) {
            if (purchaseToken.equals(purchase.optString(Constants.RESPONSE_PURCHASE_TOKEN))) {
                owned.remove(purchase.optString(Constants.RESPONSE_PRODUCT_ID));
                return OK;
            }
        }
        return Constants.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus,
                                            String newSku, String type, String developerPayload) {
        return response(UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku,
                                          String type, String developerPayload, Bundle extraParams) {
        return response(UNAVAILABLE);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type,
                                     String continuationToken, Bundle extraParams) {
        // Always unavailable, unlike Google Play, which returns past purchases.
        return response(UNAVAILABLE);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type,
                                             Bundle extraParams) {
        return UNAVAILABLE;
    }
}
