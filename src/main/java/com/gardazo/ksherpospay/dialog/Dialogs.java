/*
 * Shows preset yes/no and confirm/cancel prompts for orders, printing, coupons, Bluetooth, the
 * camera, pay channels and pre-authorisation, all through one static Dialog slot. Each preset
 * calls initDlg, which dismisses the dialog now showing and creates a new one. The preset then
 * sets a title (mostly empty), a message, the button texts and the caller's click listener, calls
 * show, and returns the dialog so the caller can add a cancel listener. HideDlg and setCancelable
 * act on whichever dialog was created last. showModifyPasswordDialog instead uses an AppCompat
 * AlertDialog that is kept outside the slot.
 */
package com.gardazo.ksherpospay.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import com.gardazo.ksherpospay.Language;
import com.gardazo.ksherpospay.coupon.data.CouponCheckOUT;
import com.gardazo.ksherpospay.network.PayChannel;
import com.solviro.ksherboss.R;

public class Dialogs {
	/**
	 * The last dialog built by initDlg; it stays set after dismissal and is replaced only by the
	 * next initDlg.
	 */
	private static Dialog currentDlg = null;
	/**
	 * Dismisses only a showing dialog; throwables from dismiss are swallowed, and currentDlg is
	 * kept.
	 */
	public static void HideDlg(){
		if (null!=currentDlg && currentDlg.isShowing())
		{
			try {
				currentDlg.dismiss();
			}catch( Throwable ex)
			{
			}
		}
	}
	/**
	 * Must run before each preset fills currentDlg; any earlier dialog still showing is closed
	 * first, so the new prompt replaces it.
	 */
	private static void initDlg(Context context)
	{
		if (null!=currentDlg && currentDlg.isShowing())
		{
			try {
				currentDlg.dismiss();
			}catch( Throwable ex)
			{
			}
		}
		currentDlg = null;
		currentDlg = new Dialog(context);
		if (null != currentDlg)
		{
			// Starts with no cancel listener. A caller adds one on the returned dialog, and the
			// key listener below reads it through currentDlg at the time of the key press.
			currentDlg.setOnCancelListener(null);
			currentDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Runs once a back press, as the key comes up, and returns false, so the
					// framework's own back handling still follows.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
						if (null != currentDlg.mCalcellistener) {
							currentDlg.mCalcellistener.onCancel(currentDlg);
						}
					}
					return false;
				}
			});
		}

	}
	/**
	 * Does the same replacement with a given theme, but it adds no back-key listener and does not
	 * catch errors from dismiss.
	 */
	private static void initDlg(Context context,int themeResId)
	{
		if (null!=currentDlg && currentDlg.isShowing())
		{
			currentDlg.dismiss();
		}
		currentDlg = null;
		if ( null == currentDlg)
		currentDlg = new Dialog(context,themeResId);
	}

	public static Dialog showCloseOrderDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        initDlg(context);
        // An empty title hides the title area in Dialog.onCreateTitleView, leaving only the
        // message and the buttons.
        currentDlg.setTitle("");
        currentDlg.setMessage(context.getString(R.string.close_this_order));
        currentDlg.setButton(Dialog.BUTTON_POSITIVE,context.getString(R.string.yes));
        currentDlg.setButton(Dialog.BUTTON_NEGATIVE,context.getString(R.string.no));
		// Both buttons report to this listener as BUTTON_POSITIVE or BUTTON_NEGATIVE, and the
		// listener has to dismiss the dialog itself.
		currentDlg.setOnClickListener(onClickListener);
		currentDlg.show();
		return currentDlg;
	}
	public static Dialog showCloseScanPayDialog(Context context, DialogInterface.OnClickListener onClickListener) {
		initDlg(context);
		currentDlg.setTitle("");
		currentDlg.setMessage(context.getString(R.string.pay_time_out_close));
        currentDlg.setButton(Dialog.BUTTON_POSITIVE,context.getString(R.string.yes));
        currentDlg.setButton(Dialog.BUTTON_NEGATIVE,context.getString(R.string.no));
		currentDlg.setOnClickListener(onClickListener);
		currentDlg.show();
		return currentDlg;
	}

	public static Dialog showPrintNextDialog(Context context, DialogInterface.OnClickListener onClickListener){
		initDlg(context);
		currentDlg.setTitle("");
        currentDlg.setMessage(context.getString(R.string.print_next_message));
        currentDlg.setButton(Dialog.BUTTON_POSITIVE,context.getString(R.string.print_next));
        currentDlg.setButton(Dialog.BUTTON_NEGATIVE,context.getString(R.string.cancel));
        currentDlg.setOnClickListener(onClickListener);
        currentDlg.show();
		return currentDlg;
    }

    public static Dialog showUseCouponDialog(Context context, DialogInterface.OnClickListener onClickListener){
        initDlg(context);
        currentDlg.setTitle("");
        currentDlg.setMessage(context.getString(R.string.use_coupon_what));
        currentDlg.setButton(Dialog.BUTTON_POSITIVE,context.getString(R.string.yes));
        currentDlg.setButton(Dialog.BUTTON_NEGATIVE,context.getString(R.string.no));
        currentDlg.setOnClickListener(onClickListener);
        currentDlg.show();
		return currentDlg;
    }

    public static Dialog showCheckCouponDialog(Context context, CouponCheckOUT checkOut, DialogInterface.OnClickListener onClickListener){
        initDlg(context);

        // to_money is a long, so the division by 100 drops any fraction: 1999 gives 19.
        String title = String.format(context.getString(R.string.less_than_coupon_tip), Language.getString(Language.StringID.FEE_CHAR),checkOut.data.to_money/100);
        // Here the title carries the amount text, so unlike the other presets the title area is
        // shown.
        currentDlg.setTitle(title);
        currentDlg.setMessage(context.getString(R.string.continue_to_pay_tip));
        // The resource ids resolve through setButton(int, int), which has the same result as
        // passing context.getString.
        currentDlg.setButton(Dialog.BUTTON_POSITIVE,R.string.continue_);
        currentDlg.setButton(Dialog.BUTTON_NEGATIVE,R.string.not);
        currentDlg.setOnClickListener(onClickListener);
        currentDlg.show();
		return currentDlg;
    }

    public static Dialog showCouponError(Context context, DialogInterface.OnClickListener onClickListener){
		initDlg(context);
		currentDlg.setTitle("");
		currentDlg.setMessage(context.getString(R.string.this_coupon_can_not_be_used));
		// With no negative text, Dialog shows the positive button alone in its full-width,
		// white-text style.
		currentDlg.setButton(Dialog.BUTTON_POSITIVE,context.getString(R.string.ok));
		currentDlg.setOnClickListener(onClickListener);
		currentDlg.show();
		return currentDlg;
	}

    public static Dialog showPrintNextOrderDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        initDlg(context);
		currentDlg.setTitle("");
		currentDlg.setMessage(context.getString(R.string.print_next_order_message));
        currentDlg.setButton(Dialog.BUTTON_POSITIVE,context.getString(R.string.print_next));
        currentDlg.setButton(Dialog.BUTTON_NEGATIVE,context.getString(R.string.cancel));
        currentDlg.setOnClickListener(onClickListener);
		currentDlg.show();
		return currentDlg;
    }

    public static Dialog showConnectBluetoothDialog(Context context, String address, DialogInterface.OnClickListener onClickListener){
        initDlg(context);
		currentDlg.setTitle("");
        // The address is appended after a space rather than formatted into the string.
        currentDlg.setMessage(context.getString(R.string.bluetooth_connect_to)+" "+address);
        currentDlg.setButton(Dialog.BUTTON_POSITIVE,context.getString(R.string.bluetooth_connect));
        currentDlg.setButton(Dialog.BUTTON_NEGATIVE,context.getString(R.string.cancel));
		currentDlg.setOnClickListener(onClickListener);
		currentDlg.show();
		return currentDlg;
    }

	public static Dialog showCameraPermissionDialog(Context context, DialogInterface.OnClickListener onClickListener) {
		initDlg(context);
		currentDlg.setTitle("");
		currentDlg.setMessage(context.getString(R.string.camera_permission_enable_tip));
		currentDlg.setButton(Dialog.BUTTON_POSITIVE,context.getString(R.string.ok));
		currentDlg.setButton(Dialog.BUTTON_NEGATIVE,context.getString(R.string.cancel));
		currentDlg.setOnClickListener(onClickListener);
		currentDlg.show();
		return currentDlg;
	}

	public static Dialog showConnectPrinterDialog(Context context, DialogInterface.OnClickListener onClickListener){
		initDlg(context);
		currentDlg.setTitle("");
		currentDlg.setMessage(context.getString(R.string.bluetooth_connect_tip));
		currentDlg.setButton(Dialog.BUTTON_POSITIVE,context.getString(R.string.bluetooth_connect));
		currentDlg.setButton(Dialog.BUTTON_NEGATIVE,context.getString(R.string.cancel));
		currentDlg.setOnClickListener(onClickListener);
		currentDlg.show();

		return currentDlg;
	}

	public static Dialog showPayChannelChangeDialog(Context context, PayChannel channel, DialogInterface.OnClickListener onClickListener){
		initDlg(context);
		currentDlg.setTitle("");
		// The channel's display text fills the placeholder in are_you_sure_change_to.
		currentDlg.setMessage(String.format(context.getString(R.string.are_you_sure_change_to),channel.toDisplayString()));
		currentDlg.setButton(Dialog.BUTTON_POSITIVE,context.getString(R.string.yes));
		currentDlg.setButton(Dialog.BUTTON_NEGATIVE,context.getString(R.string.no));
		currentDlg.setOnClickListener(onClickListener);
		currentDlg.show();

		return currentDlg;
	}

	public static Dialog showOneQrcodeDialog(Context context, DialogInterface.OnClickListener onClickListener) {
		initDlg(context);
		currentDlg.setTitle("");
		currentDlg.setMessage(context.getString(R.string.setting_qrcode_in_one_auto_close_tip));
		currentDlg.setButton(Dialog.BUTTON_POSITIVE,context.getString(R.string.ok));
		currentDlg.setButton(Dialog.BUTTON_NEGATIVE,context.getString(R.string.cancel));
		currentDlg.setOnClickListener(onClickListener);
		currentDlg.show();
		return currentDlg;
	}

	/**
	 * Not stored in currentDlg, so HideDlg and later presets do not close it. Because it is not
	 * cancelable, back presses and outside touches leave it open, and the method returns nothing.
	 */
	public static void showModifyPasswordDialog(Context context, DialogInterface.OnClickListener onClickListener) {
		new AlertDialog.Builder(context)
				.setMessage(context.getString(R.string.modify_password_tip))
				.setCancelable(false)
				.setPositiveButton(context.getString(R.string.change_password), onClickListener)
				.show();
	}

	public static Dialog showCaptureFundsDialog(Context context, DialogInterface.OnClickListener onClickListener) {
		initDlg(context);
		currentDlg.setTitle("");
		// setMessage(int) resolves the string resource through the dialog's own context.
		currentDlg.setMessage(R.string.pre_auth_capture_dialog_tip);
		currentDlg.setButton(Dialog.BUTTON_POSITIVE,context.getString(R.string.confirm));
		currentDlg.setButton(Dialog.BUTTON_NEGATIVE,context.getString(R.string.cancel));
		currentDlg.setOnClickListener(onClickListener);
		currentDlg.show();
		return currentDlg;

	}

	public static Dialog showReleaseFundsDialog(Context context, DialogInterface.OnClickListener onClickListener) {
		initDlg(context);
		currentDlg.setTitle("");
		currentDlg.setMessage(R.string.pre_auth_release_dialog_tip);
		currentDlg.setButton(Dialog.BUTTON_POSITIVE,context.getString(R.string.confirm));
		currentDlg.setButton(Dialog.BUTTON_NEGATIVE,context.getString(R.string.cancel));
		currentDlg.setOnClickListener(onClickListener);
		currentDlg.show();
		return currentDlg;

	}

	/**
	 * Applies to the dialog from the most recent preset and returns it; a preset must have run
	 * first, since currentDlg starts as null.
	 */
	public static Dialog setCancelable(boolean flag){
	    currentDlg.setCancelable(flag);
	    return currentDlg;
    }

}
