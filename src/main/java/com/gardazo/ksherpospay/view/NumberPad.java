/*
 * Turns taps on an inflated keypad into a numeric string held in mNumber, which keyClick edits one
 * key at a time and then returns. The constructor reads the np_ attributes for the digit cap, the
 * reset text, the point key and text mode. keyClick then applies the delete, point, leading-zero,
 * two-decimal and length rules, and last the ceiling from setMaxNumber. setNumber, clear and
 * isEmpty let the caller load, reset and test the same string between taps.
 */
package com.gardazo.ksherpospay.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;

import com.gardazo.ksherpospay.utils.StringUtil;
import com.solviro.ksherboss.R;

public class NumberPad extends FrameLayout {
    /**
     * Digit cap used when np_length is absent; it limits the length of mNumber, and the point
     * counts toward it.
     */
    private static final int DEFAULT_LEN = 8;
    /**
     * Text that clear() restores, which isEmpty also treats as empty; it stays "" when np_default
     * is absent.
     */
    private String mDefaultStr = "";
    private String mNumber = "";
    private int mLength;
    private boolean mShowPoint;
    private boolean mOnlyText;
    /**
     * Ceiling on the parsed value; a value of 0 or less turns the check off.
     */
    private double mMaxNumber = 0;

    public NumberPad(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NumberPad);
        mLength = typedArray.getInteger(R.styleable.NumberPad_np_length, DEFAULT_LEN);
        if (typedArray.hasValue(R.styleable.NumberPad_np_default)) {
            mDefaultStr = typedArray.getString(R.styleable.NumberPad_np_default);
        }
        addView(LayoutInflater.from(getContext()).inflate(R.layout.view_number_pad, this, false));
        mShowPoint = typedArray.getBoolean(R.styleable.NumberPad_np_showPoint, true);
        mOnlyText = typedArray.getBoolean(R.styleable.NumberPad_np_onlyText, false);
        // With np_showPoint false the point button is disabled and blanked, so a tap never sends
        // its id to keyClick.
        if(!mShowPoint) {
            Button btn = findViewById(R.id.btn_point);
            btn.setEnabled(false);
            btn.setText("");
        }
    }

    /**
     * Maps a button id to a key, applies it to mNumber and returns the new text; an unknown id
     * leaves value empty, so nothing changes before the ceiling check.
     */
    public String keyClick(int id) {
        String value = "";

        if (id == R.id.btn_num0) {
            value = "0";
        } else if (id == R.id.btn_num1) {
            value = "1";
        } else if (id == R.id.btn_num2) {
            value = "2";
        } else if (id == R.id.btn_num3) {
            value = "3";
        } else if (id == R.id.btn_num4) {
            value = "4";
        } else if (id == R.id.btn_num5) {
            value = "5";
        } else if (id == R.id.btn_num6) {
            value = "6";
        } else if (id == R.id.btn_num7) {
            value = "7";
        } else if (id == R.id.btn_num8) {
            value = "8";
        } else if (id == R.id.btn_num9) {
            value = "9";
        } else if (id == R.id.btn_del) {
            value = "del";
        } else if (id == R.id.btn_point) {
            value = ".";
        }

        if (value.equals("del")) { // 如果是 del 那么把数字的最后一位删除掉；如果数字的长度小于等于1 那么直接清空；
            if (mNumber.length() > 1) {
                mNumber = mNumber.substring(0, mNumber.length() - 1);
            } else {
                mNumber = "";
            }
        } else if (value.equals(".")) {
            // 如果没有点 那么拼接点；
            if (mNumber.indexOf(".") <= -1) {
                mNumber += ".";
                // A point typed first becomes "0.", so the string never starts with a bare point.
                if (".".equals(mNumber)) {
                    mNumber = "0" + ".";
                }
            }
        } else if (value.length() > 0) {
            if(!mOnlyText) {
                // When mNumber is "0", another zero is ignored, which keeps a single leading zero.
                if (!mNumber.equals("0") || !(value.equals("0") || value.equals("00"))) {
                    // At the cap the key is emptied instead of returning early, so the append
                    // below adds nothing.
                    if (mNumber.length() >= mLength) {
                        value = "";
                    }
                    // A nonzero digit replaces a lone "0": "0" then "5" gives "5", not "05".
                    if (mNumber.equals("0")) {
                        if (!(value.equals("0") || value.equals("00"))) {
                            mNumber = "";
                        }
                    }
                    // at most two digits after the decimal point
                    int point = mNumber.indexOf(".");
                    // Example: "12." has its point at 2 and length 3, and 2 >= 1, so the digit is
                    // added to give "12.3"; then 2 >= 2 gives "12.34"; then 2 >= 3 fails and
                    // further digits are dropped.
                    if (point == -1 || point >= mNumber.length() - 2) {
                        mNumber += value;
                    }
                }
            } else {
                // Text mode only caps the length; zeros and decimals get no special handling.
                if (mNumber.length() >= mLength) {
                    value = "";
                }
                mNumber += value;
            }
        }
        // Drops one character when the value passes the ceiling: with a max of 100, "10" plus "5"
        // gives "105", which is trimmed back to "10".
        if(mMaxNumber > 0 && StringUtil.getDouble(mNumber) > mMaxNumber) {
            mNumber = mNumber.substring(0, mNumber.length() - 1);
        }
        return mNumber;
    }


    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public void clear() {
        mNumber = mDefaultStr;
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(mNumber) || mNumber.equals(mDefaultStr);
    }

    public void setMaxNumber(double maxNumber) {
        mMaxNumber = maxNumber;
    }
}
