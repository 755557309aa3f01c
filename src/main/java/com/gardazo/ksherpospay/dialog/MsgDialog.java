/*
 * Shows a one-button message dialog that BaseDialog builds from the coupon error layout, sized 300
 * by 200 dp and closed by a touch outside. The dlg field holds the dialog now shown, and the
 * button closes it before passing the click on.
 */
package com.gardazo.ksherpospay.dialog;

import android.content.Context;
import android.view.View;

import com.gardazo.ksherpospay.coupon.dialog.BaseDialog;
import com.solviro.ksherboss.R;

public class MsgDialog {
	private BaseDialog dlg;

	public void showMessage(Context context, String msg, String surebtn,
			final View.OnClickListener onClickListener) {
		// Each call closes a dialog shown earlier before replacing dlg.
		if (dlg != null) {
			dlg.dismiss();
		}
		dlg = new BaseDialog.Builder(context).cancelTouchout(true)
				.style(R.style.Theme_Dialog).heightdp(200).widthdp(300)
				.view(R.layout.dialog_coupon_error_code)
				.setBtnText(R.id.button, surebtn).setText(R.id.message, msg)
				.addViewOnclick(R.id.button, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.dismiss();
						// The caller's listener is optional; with null, the button only closes the
						// dialog.
						if (onClickListener != null)
							onClickListener.onClick(v);
					}
				}).build();
		dlg.show();
	}

}
