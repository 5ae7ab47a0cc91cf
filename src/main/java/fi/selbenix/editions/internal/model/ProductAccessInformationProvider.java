/*
 * A process-wide singleton that caches product access information in memory and keeps its JSON in
 * shared preferences. configure must run first, because every getter and setter uses the
 * preferences without a null check. Reads parse the stored JSON lazily under the instance lock.
 * Each setter stores or removes the JSON, updates or clears the cache, and then posts a
 * notification to the registered listener on the main thread.
 */
package fi.selbenix.editions.internal.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Log;
import fi.selbenix.common.utils.AndroidVersionUtils;

public enum ProductAccessInformationProvider {
    INSTANCE;

    public interface UpdateListener {
        void onProductAccessUpdated();
    }

    private static final String KEY_PREFIX = "fi.selbenix.editions.internal.model.ProductAccessInformationProvider.";
    private static final String KEY_PRODUCT_ACCESS = KEY_PREFIX + "PRODUCT_ACCESS";

    private SharedPreferences mPreferences = null;
    private ProductAccessInformation mProductAccessInformation = null;
    private UpdateListener mUpdateListener = null;

    public void configure(@NonNull Context context) {
        if (mPreferences == null) {
            // Only the first Context is used; later calls keep the preferences that are already
            // set.
            mPreferences = AndroidVersionUtils.legacyPreferences(context);
        }
    }

    @Nullable
    public ProductAccessInformation getProductAccessInformation() {
        synchronized (this) {
            if (mProductAccessInformation != null) {
                return mProductAccessInformation;
            }

            // On a cache miss the stored JSON is parsed, and any validation exception from the
            // constructor reaches the caller.
            String productAccessString = mPreferences.getString(KEY_PRODUCT_ACCESS, null);
            if (productAccessString == null) {
                return null;
            }

            mProductAccessInformation = new ProductAccessInformation(productAccessString);

            return mProductAccessInformation;
        }
    }

    public void setProductAccessInformation(@Nullable String json) {
        if (json != null) {
            // Parsing first means JSON that fails validation is never stored; the stored value is
            // removed instead, as for null.
            try {
                new ProductAccessInformation(json);
                mPreferences.edit().putString(KEY_PRODUCT_ACCESS, json).apply();
            } catch (RuntimeException e) {
                Log.warn("Invalid product access information: " + e);
                mPreferences.edit().remove(KEY_PRODUCT_ACCESS).apply();
            }
        } else {
            mPreferences.edit().remove(KEY_PRODUCT_ACCESS).apply();
        }

        synchronized (this) {
            // Clearing the cache, rather than filling it, makes the next read re-parse what was
            // just stored, or return null after a removal.
            mProductAccessInformation = null;
        }

        postUpdate();
    }

    public void setProductAccessInformation(@NonNull ProductAccessInformation information) {
        String json = information.getJsonRepresentation();

        // The write with apply does not wait for the disk, and the cache is set directly so reads
        // see the new object at once.
        mPreferences.edit().putString(KEY_PRODUCT_ACCESS, json).apply();
        synchronized (this) {
            mProductAccessInformation = information;
        }

        postUpdate();
    }

    private void postUpdate() {
        // The listener field is read when the posted task runs, not when it is posted, so a
        // listener set in between gets the call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mUpdateListener != null) {
                    mUpdateListener.onProductAccessUpdated();
                }
            }
        });
    }

    public void setUpdateListener(UpdateListener updateListener) {
        mUpdateListener = updateListener;
    }

}
