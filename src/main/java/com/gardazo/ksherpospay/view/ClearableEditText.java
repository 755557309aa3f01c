/*
 * Keeps a right-hand clear icon in step with the field's text and clears the text when a touch is
 * released over that icon. The TextWatcher adds or removes the icon on each text change, and the
 * touch listener acts only while the icon is in the right-hand slot. Until the first text change
 * the field has no icon.
 */
package com.gardazo.ksherpospay.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * EditText with a clear icon on the right. The icon is shown only while the field holds text, and
 * a tap on it empties the field.
 */
public class ClearableEditText extends EditText {

    private Drawable mClearDrawable;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mClearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // setCompoundDrawables draws the drawable with its own bounds, so without these the icon
        // would have zero size.
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        setOnTouchListener(onTouchListener);
        addTextChangedListener(textWatcher);
    }

    private void showClearIcon(boolean show) {
        setCompoundDrawables(null, null, show ? mClearDrawable : null, null);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            showClearIcon(s.length() > 0);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    // A tap on the right-hand clear icon empties the field
    private OnTouchListener onTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (getCompoundDrawables()[2] != null) {
                    // Example: a 400-pixel-wide field with a 48-pixel icon clears on releases at x
                    // ≥ 332; the extra 20 pixels widen the target to the left of the icon.
                    if (event.getX() >= getWidth() - getCompoundDrawables()[2].getBounds().width() - 20) {
                        setText("");
                        return true;
                    }
                }
            }
            // Returning false lets the EditText's own touch handling run, so placing the cursor
            // and focusing keep working.
            return false;
        }
    };
}
