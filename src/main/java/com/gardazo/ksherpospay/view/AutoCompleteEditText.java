/*
 * EditText that offers a dropdown list of StringAdapter items. setList fills the adapter and shows
 * or hides the right-hand dropdown icon. The touch listener opens the ListPopupWindow only when a
 * tap lands on that icon area. Picking a row closes the popup, writes the item's text and tag into
 * the field through setItem, and notifies the listener. getSelectedItem maps the current text back
 * to an adapter item, so typed text that matches an item counts as selected.
 */
package com.gardazo.ksherpospay.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.gardazo.ksherpospay.Application;
import com.gardazo.ksherpospay.adapter.StringAdapter;
import com.solviro.ksherboss.R;

import java.util.List;

public class AutoCompleteEditText extends EditText {

    public interface AutoCompleteEditTextListener {
        void onTextSelected(StringAdapter.StringItem item);
    }

    /**
     * Passing true only records the flag; it does not reinstall a key listener removed by an
     * earlier false.
     */
    private boolean inputable = true;
    private ListPopupWindow listPopupWindow;
    private StringAdapter stringAdapter;
    private String emptyTip;
    private AutoCompleteEditTextListener autoCompleteEditTextListener;

    public AutoCompleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnTouchListener(onTouchListener);
        listPopupWindow = new ListPopupWindow(getContext());
        listPopupWindow.setAnchorView(this);
        listPopupWindow.setModal(true);
        listPopupWindow.setOnItemClickListener(onItemClickListener);
        stringAdapter = new StringAdapter(getContext());
        listPopupWindow.setAdapter(stringAdapter);
        // The popup is pushed down by the field's bottom padding, as read at construction time.
        listPopupWindow.setVerticalOffset(getPaddingBottom());
    }

    public void setAutoCompleteEditTextListener(AutoCompleteEditTextListener autoCompleteEditTextListener) {
        this.autoCompleteEditTextListener = autoCompleteEditTextListener;
    }

    public void setList(List<StringAdapter.StringItem> items) {
        // A null or empty list clears the adapter and hides the icon. Without the icon, the touch
        // listener cannot open the popup.
        if (items != null && items.size() > 0) {
            stringAdapter.setList(items);
            showDropdown(true);
        } else {
            stringAdapter.setList(null);
            showDropdown(false);
        }
        stringAdapter.notifyDataSetChanged();
    }

    public void showDropdown(boolean show) {
        if (show) {
            setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.ic_input_box_dropdown, 0);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    public void setEmptyTip(String emptyTip) {
        this.emptyTip = emptyTip;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        // Moves the cursor to the end after every text change, including after setItem.
        setSelection(getText().length());
    }

    public void setItem(StringAdapter.StringItem item) {
        setText(item.text);
        setTag(item.tag);
    }

    public StringAdapter.StringItem getSelectedItem() {
        String text = getText().toString();
        if (!TextUtils.isEmpty(text)) {
            for (int i = 0; i < stringAdapter.getCount(); i++) {
                StringAdapter.StringItem item = (StringAdapter.StringItem) stringAdapter.getItem(i);
                if (item != null) {
                    // Matches by exact text equality and returns the first match, or null if the
                    // field is empty or matches no item.
                    if (text.equals(item.text)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    public void setInputable(boolean inputable) {
        this.inputable = inputable;
        if (!inputable) {
            setKeyListener(null);
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The popup closes before the field is updated and the listener is called.
            listPopupWindow.dismiss();
            StringAdapter.StringItem item = (StringAdapter.StringItem) stringAdapter.getItem(position);
            setItem(item);
            if (autoCompleteEditTextListener != null) {
                autoCompleteEditTextListener.onTextSelected(item);
            }
        }
    };

    // A tap on the right-hand dropdown icon opens the list (or shows the empty tip)
    private OnTouchListener onTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (getCompoundDrawables()[2] != null) {
                    // The hit zone is the icon's width plus 20px, measured from the right edge.
                    // For example, with a width of 600 and a 48px icon, x must be at least 532.
                    if (event.getX() >= getWidth() - getCompoundDrawables()[2].getBounds().width() - 20) {
                        // The tip shows only when the list is empty and a tip was set; an empty
                        // list with no tip opens an empty popup.
                        if (stringAdapter.getCount() <= 0 && !TextUtils.isEmpty(emptyTip)) {
                            Toast.makeText(Application.getInstance(), emptyTip, Toast.LENGTH_SHORT).show();
                        } else {
                            listPopupWindow.show();
                        }
                        // Returning true consumes the ACTION_UP, so the EditText does not handle
                        // that tap itself.
                        return true;
                    }
                }
            }
            return false;
        }
    };
}
