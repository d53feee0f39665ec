/*
 * Bridges an in-app billing library to the native engine. load takes the engine's Activity, and
 * __create builds and initializes one BillingProcessor and routes activity results to it. The
 * double-underscore methods forward purchase, consume, ownership and subscription queries to that
 * processor. The library's handler callbacks are reposted to the UI thread and reported through
 * Native.doNativeStringCallback under "inapp.billing.*" names. isReady is set only by
 * onBillingInitialized and gates every query: until it is set, each query shows a toast, retries
 * initialize on the UI thread and returns its default. Calls need load first, then __create,
 * before any query.
 */
package com.dranemex.engine.InAppBilling;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.dranemex.engine.ActivityResultHandler;
import com.dranemex.engine.INativeComponent;
import com.dranemex.engine.Native;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingPlugin implements INativeComponent, BillingProcessor.IBillingHandler {

    /**
     * Used for UI-thread posting, toasts and launching purchase flows. It stays null until load
     * runs, so every callback and query depends on load having been called first.
     */
    protected Activity mUnityPlayerActivity;
    /**
     * Created at most once by __create and null until then; unload releases it.
     */
    BillingProcessor mBillingProcessor;
    /**
     * Set true only by onBillingInitialized and never cleared here. While it is false, every query
     * returns its default value.
     */
    private boolean isReady;

    @Override
    public void load() {
        // The engine context is cast to Activity, so load requires Native.getContext() to be an
        // Activity instance or the cast throws ClassCastException.
        mUnityPlayerActivity = (Activity)Native.getContext();
    }

    @Override
    public void unload() {
        // The guard covers unload being called without a prior __create.
        if (mBillingProcessor != null)
            mBillingProcessor.release();
    }

    @Override
    public void onProductPurchased(final String pid, TransactionDetails details) {
        // The engine receives the product id as the string argument and 1 as the integer argument,
        // posted on the UI thread.
        mUnityPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Native.doNativeStringCallback("inapp.billing.onProductPurchased", pid, 1);
            }
        });
    }

    @Override
    public void onPurchaseHistoryRestored() {
        mUnityPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Returns silently if __create never ran, so in that case no restore callback
                // reaches the engine.
                if (mBillingProcessor == null)
                    return;
                List<String> ownPurchases = mBillingProcessor.listOwnedProducts();
                List<String> ownSubscriptions = mBillingProcessor.listOwnedSubscriptions();
                JSONObject data = new JSONObject();
                try {
                    // If a put throws, the stack trace is printed and whatever keys were already
                    // added are still sent, e.g. only ownProducts when the second put fails.
                    data.put("ownProducts", new JSONArray(ownPurchases));
                    data.put("ownSubscriptions", new JSONArray(ownSubscriptions));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The org.json object is serialized with its own toString.
                Native.doNativeStringCallback("inapp.billing.onPurchaseHistoryRestored",
                        data.toString(), 1);
            }
        });
    }

    @Override
    public void onBillingError(final int errorCode, final Throwable error) {
        mUnityPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The error code travels as the integer argument. A null Throwable is sent as a
                // null string rather than being skipped.
                Native.doNativeStringCallback("inapp.billing.onBillingError", error != null ? error.toString() : null, errorCode);
            }
        });
    }

    @Override
    public void onBillingInitialized() {
        // This is the only place isReady becomes true; queries reach the processor only after this
        // has run.
        isReady = true;
    }

    private void showToast(String msg) {
        // The not-ready branches post to the UI thread before calling this, while __create calls
        // it on whatever thread __create runs on.
        Toast.makeText(mUnityPlayerActivity, msg, Toast.LENGTH_LONG).show();
    }

    public void __create(String licenseKey) {
        // Repeated calls are ignored, so the first license key stays in use and only one
        // activity-result handler is ever registered.
        if (mBillingProcessor != null)
            return;
        // The toast is only a warning: the processor is still created and initialized, and
        // readiness then depends on onBillingInitialized being called.
        if (!BillingProcessor.isIabServiceAvailable(Native.getContext())) {
            showToast("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16");
        }
        mBillingProcessor = new BillingProcessor(Native.getContext(), licenseKey, this);
        // handleActivityResult is how the library receives the outcome of a purchase dialog
        // started from the activity. Without this handler, purchases could not complete into
        // onProductPurchased.
        Native.registerActivityResultHandler(new ActivityResultHandler() {
            @Override
            public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
                mBillingProcessor.handleActivityResult(requestCode, resultCode, data);
                Log.v("Unity", "OnActivityResult");
            }
        });
        // Initialization runs after the handler is registered. Readiness is reported through
        // onBillingInitialized, not by a return value, so callers must not assume isReady right
        // after __create.
        mBillingProcessor.initialize();
    }

    /**
     * Returns false before readiness, otherwise the library's return value. The purchase result
     * itself arrives separately through onProductPurchased or onBillingError.
     */
    public boolean __purchase(String identifier) {
        boolean ret = false;
        if (!isReady) {
            // This retry pattern is repeated in every query below. The toast and re-initialize run
            // later on the UI thread while false returns at once, so the caller has to ask again
            // once ready.
            mUnityPlayerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast("In-app billing service is not ready");
                    mBillingProcessor.initialize();
                }
            });
        } else {
            ret = mBillingProcessor.purchase(mUnityPlayerActivity, identifier);
        }
        return ret;
    }

    public boolean __consumedPurchase(String productId) {
        boolean ret = false;
        if (!isReady) {
            mUnityPlayerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast("In-app billing service is not ready");
                    mBillingProcessor.initialize();
                }
            });
        } else {
            // Consumption is keyed by product id; the boolean is the library's own result.
            ret = mBillingProcessor.consumePurchase(productId);
        }
        return ret;
    }

    public boolean __isPurchased(String productId) {
        boolean ret = false;
        if (!isReady) {
            mUnityPlayerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast("In-app billing service is not ready");
                    mBillingProcessor.initialize();
                }
            });
        } else {
            ret = mBillingProcessor.isPurchased(productId);
        }
        return ret;
    }

    public boolean __isSubscribed(String subscriptionId) {
        boolean ret = false;
        if (!isReady) {
            mUnityPlayerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast("In-app billing service is not ready");
                    mBillingProcessor.initialize();
                }
            });
        } else {
            ret = mBillingProcessor.isSubscribed(subscriptionId);
        }
        return ret;
    }

    public boolean __subscribe(String productId) {
        boolean ret = false;
        if (!isReady) {
            mUnityPlayerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast("In-app billing service is not ready");
                    mBillingProcessor.initialize();
                }
            });
        } else {
            ret = mBillingProcessor.subscribe(mUnityPlayerActivity, productId);
        }
        return ret;
    }

    /**
     * Returns false before readiness; otherwise it returns the library's result for reloading
     * owned purchases.
     */
    public boolean __loadOwnedPurchasesFromGoogle() {
        boolean ret = false;
        if (!isReady) {
            mUnityPlayerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast("In-app billing service is not ready");
                    mBillingProcessor.initialize();
                }
            });
        } else {
            ret = mBillingProcessor.loadOwnedPurchasesFromGoogle();
        }
        return ret;
    }

    /**
     * Returns "" rather than null before readiness. Once ready, the library's listing-details
     * object is turned into text with its own toString, so the format is whatever that class
     * produces.
     */
    public String __getSubscriptionListingDetails(String productId) {
        String ret = "";
        if (!isReady) {
            mUnityPlayerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast("In-app billing service is not ready");
                    mBillingProcessor.initialize();
                }
            });
        } else {
            ret = mBillingProcessor.getSubscriptionListingDetails(productId).toString();
        }
        return ret;
    }
}
