/*
 * A borderless dialog that shows a fixed progress layout and ignores calls to show while it is
 * already on screen.
 */
package jp.co.bririnix.android.connect;

import android.app.Dialog;
import android.content.Context;

public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
        super(context, R.style.nolineDialog);
        setContentView(R.layout.custom_progress_dialog);
    }

	@Override
	public void show() {

	        if (this.isShowing()) {
	        	return;
	        }

	        super.show();
	    }


}
