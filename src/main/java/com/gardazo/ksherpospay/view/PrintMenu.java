/*
 * Shows a two-button popup menu under an anchor view and reports which button was picked through a
 * Callback. The constructor builds the popup, and showPopupWindow toggles it. Each button closes
 * the popup before calling the callback, which may be set at any time before a tap.
 */
package com.gardazo.ksherpospay.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.gardazo.ksherpospay.utils.Util;
import com.solviro.ksherboss.R;

public class PrintMenu extends PopupWindow {
    private Context mContext;
    private View mNavMenuView;
    private Callback mCallback;
    public PrintMenu(Context context) {
        super(context);
        this.mContext = context;
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mNavMenuView = mInflater.inflate(R.layout.menu_print, null);
        mNavMenuView.findViewById(R.id.btn_summary).setOnClickListener(onClickListener);
        mNavMenuView.findViewById(R.id.btn_report).setOnClickListener(onClickListener);
        this.setContentView(mNavMenuView);
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable, so the popup takes key events and a tap outside closes
        // it.
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.update();
        // Fully transparent background, so only the inflated layout is seen.
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);
        this.setAnimationStyle(R.style.NavMenuAnimation);
    }
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dismisses first in every case; when no callback is set, the tap only closes the
            // menu.
            dismiss();
            if(PrintMenu.this.mCallback != null) {
                int id = v.getId();
                if (id == R.id.btn_summary) {
                    PrintMenu.this.mCallback.onSummary();
                } else if (id == R.id.btn_report) {
                    PrintMenu.this.mCallback.onReport();
                }
            }
        }
    };

    /**
     * Shows the menu if it is hidden and otherwise closes it, so a second tap on the anchor acts
     * as a close.
     */
    public void showPopupWindow(View parent) {
        if (!this.isShowing()) {
             // The x offset is minus navbar_menu_width, plus navbar_height, minus 13 dp, which
             // moves the menu left of the anchor's left edge; the y offset is 0.
             showAsDropDown(parent,
                    (int)(-mContext.getResources().getDimension(R.dimen.navbar_menu_width) + mContext.getResources().getDimension(R.dimen.navbar_height) - Util.dp2px(mContext, 13)), 0);
        } else {
            this.dismiss();
        }
    }
    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }
    public interface Callback {
        void onSummary();
        void onReport();
    }
}
