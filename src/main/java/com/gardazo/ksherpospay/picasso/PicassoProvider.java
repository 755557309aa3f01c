/*
 * Hands out one Picasso image loader shared across the app, built lazily from the Application
 * context. The volatile field with double-checked locking lets concurrent first calls create only
 * one instance, and a missing Application context at that point throws IllegalStateException.
 */
package com.gardazo.ksherpospay.picasso;

import android.content.Context;

import com.gardazo.ksherpospay.Application;
import com.squareup.picasso.Picasso;

/**
 * Picasso Provider
 */

public final class PicassoProvider {
    private static volatile Picasso instance;

    /**
     * Returns the shared Picasso instance, creating it on first use.
     */
    public static Picasso get() {
        // The context is read on every call, but it is only checked and used while the instance is
        // still null.
        final Context context = Application.getInstance();
        if (PicassoProvider.instance == null) {
            synchronized (PicassoProvider.class) {
                if (PicassoProvider.instance == null) {
                    if (context == null)
                        throw new IllegalStateException("context == null");
                    PicassoProvider.instance = (new Picasso.Builder(context).build());
                }
            }
        }
        return PicassoProvider.instance;
    }
}
