/*
 * Builds the content of a yes/no confirmation dialog in code: a title line, a centered blue
 * address, and a row of two buttons sharing the width. The caller's title and address become the
 * text. Each child gets an id from the ID enum's ordinals so it can be found later with
 * findViewById, as setTitleFontSize does for the title.
 */
package jp.co.bririnix.android.connect.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.bririnix.android.connect.R;

public class DialogInnerLayout extends LinearLayout {
	
	private static final float TITLE_TXT_SIZE = 17;
	private static final float ADDRESS_TXT_SIZE = 16;
	// title text color
	private static final int TITLE_COLOR = 0xFF555555;
	// address text color
	private static final int ADDRESS_COLOR = 0xFF2878BE;
	// title padding
	private static final int TITLE_PADDING_TOP = 10;
	private static final int TITLE_PADDING_BOTTOM = 0;
	private static final int TITLE_PADDING_LEFT = 5;
	private static final int TITLE_PADDING_RIGHT = 10;
	// address padding
	private static final int ADDRESS_PADDING_TOP = 15;
	private static final int ADDRESS_PADDING_BOTTOM = 20;
	private static final int ADDRESS_PADDING_LEFT = 0;
	private static final int ADDRESS_PADDING_RIGHT = 0;
	// btn margin (Yes)
	private static final int YES_BUTTON_MARGIN_TOP = 0;
	private static final int YES_BUTTON_MARGIN_BOTTOM = 10;
	private static final int YES_BUTTON_MARGIN_LEFT = 25;
	private static final int YES_BUTTON_MARGIN_RIGHT = 10;
	// btn margin (No)
	private static final int NO_BUTTON_MARGIN_TOP = 0;
	private static final int NO_BUTTON_MARGIN_BOTTOM = 10;
	private static final int NO_BUTTON_MARGIN_LEFT = 10;
	private static final int NO_BUTTON_MARGIN_RIGHT = 25;
	
	/**
	 * Ordinals become view ids: TITLE 0, ADDRESS 1, BUTTON_POSITIVE 2, BUTTON_NEGATIVE 3.
	 */
	public enum ID{
		TITLE,
		ADDRESS,
		BUTTON_POSITIVE,
		BUTTON_NEGATIVE,
		BUTTON_CANCEL
	};
	
	/**
	 * The whole view is built in the constructor, so setTitleFontSize can be called right after
	 * creation.
	 */
	public DialogInnerLayout(Activity activity, String title, String address) {
		super(activity);
		createView(activity, title, address);
	}
	
	private void createView(Activity activity, String title, String address) {
		// set orientation
		setOrientation(VERTICAL);
		// set background
		setBackgroundResource(R.drawable.base_dialog_bg);
		// set layout params
		LinearLayout.LayoutParams mainParams =	new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		// Wrap content in both directions lets the dialog size itself to its text and buttons.
		this.setLayoutParams(mainParams);
		// title
		TextView titleView = new TextView(activity);
		titleView.setText(title);
		titleView.setTextColor(TITLE_COLOR);
		titleView.setTextSize(TITLE_TXT_SIZE);
		titleView.setId(ID.TITLE.ordinal());
		titleView.setPadding(TITLE_PADDING_LEFT, TITLE_PADDING_TOP,
				TITLE_PADDING_RIGHT, TITLE_PADDING_BOTTOM);
		// address
		TextView addressView = new TextView(activity);
		addressView.setGravity(Gravity.CENTER_HORIZONTAL);
		addressView.setText(address);
		addressView.setTextColor(ADDRESS_COLOR);
		addressView.setTextSize(ADDRESS_TXT_SIZE);
		addressView.setId(ID.ADDRESS.ordinal());
		addressView.setPadding(ADDRESS_PADDING_LEFT, ADDRESS_PADDING_TOP,
				ADDRESS_PADDING_RIGHT, ADDRESS_PADDING_BOTTOM);
		// Button
		LinearLayout btnLayout = new LinearLayout(activity);
		btnLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		btnLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
		// Yes
		Button btnYes = new Button(activity);
		btnYes.setText(getResources().getString(R.string.select_googleAccount_dialog_yes));
		btnYes.setId(ID.BUTTON_POSITIVE.ordinal());
		btnYes.setBackgroundColor(Color.argb(0, 0, 0, 0));
		// setBackground replaces the transparent color set just before with a state list, so the
		// image follows the pressed, focused and enabled states. Each button gets its own drawable
		// instance so their states stay separate.
		btnYes.setBackground(createButtonStateListDrawable(activity));
		// No
		Button btnNo = new Button(activity);
		btnNo.setText(getResources().getString(R.string.select_googleAccount_dialog_no));
		btnNo.setId(ID.BUTTON_NEGATIVE.ordinal());
		btnNo.setBackgroundColor(Color.argb(0, 0, 0, 0));
		btnNo.setBackground(createButtonStateListDrawable(activity));
		// Yes btn params
		LinearLayout.LayoutParams btnYesParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.5f);
		// Both buttons fill width with weight 0.5, so they split the row equally. The margins
		// mirror each other: 25 px on the outer side and 10 px on the inner, leaving 20 px between
		// the buttons.
		btnYesParams.setMargins(YES_BUTTON_MARGIN_LEFT, YES_BUTTON_MARGIN_TOP,
				YES_BUTTON_MARGIN_RIGHT, YES_BUTTON_MARGIN_BOTTOM);
		// No btn params
		LinearLayout.LayoutParams btnNoParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.5f);
		btnNoParams.setMargins(NO_BUTTON_MARGIN_LEFT, NO_BUTTON_MARGIN_TOP,
				NO_BUTTON_MARGIN_RIGHT, NO_BUTTON_MARGIN_BOTTOM);
		btnLayout.addView(btnYes, btnYesParams);
		btnLayout.addView(btnNo, btnNoParams);
		// Added top to bottom: title, address, then the button row.
		addView(titleView);
		addView(addressView);
		addView(btnLayout);
	}
	
	/**
	 * A StateListDrawable uses the first added state set that matches, so order matters. A pressed
	 * or focused button shows base_dialog_btn_on, any other enabled button shows base_dialog_btn,
	 * and a disabled one, matched by the negative state_enabled, is transparent. For example, a
	 * pressed enabled button matches pressed_state before enabled_state and shows the pressed
	 * image.
	 */
	private StateListDrawable createButtonStateListDrawable(Context context){
        int[] pressed_state = new int[] { android.R.attr.state_pressed };
        int[] focused_state = new int[] { android.R.attr.state_focused };
        int[] enabled_state = new int[] { android.R.attr.state_enabled };
        int[] disable_state = new int[] { -android.R.attr.state_enabled };

        ColorDrawable transparent = new ColorDrawable(Color.argb(0, 0, 0, 0));
        Drawable pressed = context.getResources().getDrawable(R.drawable.base_dialog_btn_on);
        Drawable normal = context.getResources().getDrawable(R.drawable.base_dialog_btn);

        StateListDrawable sld = new StateListDrawable();
       
        sld.addState(pressed_state, pressed);
        sld.addState(focused_state, pressed);
        sld.addState(enabled_state, normal);
        sld.addState(disable_state, transparent);
        return sld;
	}
	
	/**
	 * Looks up the title by its ordinal id 0 and sets its size in scaled pixels; the constructor
	 * always adds the title, so the lookup finds it.
	 */
	public void setTitleFontSize(int size) {
		TextView title = (TextView)findViewById(ID.TITLE.ordinal());
		title.setTextSize(size);
	}
	
}
