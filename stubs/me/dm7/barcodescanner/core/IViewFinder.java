/*
 * Stand-in for the viewfinder interface of the camera barcode scanner library
 * (me.dm7.barcodescanner:core), because no package registry serves that library. It holds only
 * what the app's FinderView and the stand-in ZXingScannerView need.
 */
package me.dm7.barcodescanner.core;

import android.graphics.Rect;

/**
 * A view drawn over the camera preview. Only the part of the preview under its framing rect is
 * decoded.
 */
public interface IViewFinder {

    /**
     * The scan frame in this view's coordinates, or null while the view has no size yet.
     */
    Rect getFramingRect();

    int getWidth();

    int getHeight();
}
