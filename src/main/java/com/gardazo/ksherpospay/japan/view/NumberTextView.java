package com.gardazo.ksherpospay.japan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the POS number typed on the number pad. The host sets the whole number with setText after
 * each key.
 */
public class NumberTextView extends TextView {

    public NumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
