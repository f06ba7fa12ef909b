/*
 * Builds, in code rather than XML, a vertical screen for choosing an account. A centered title bar
 * sits over a white framed panel holding a header with icon and prompt, a list and a formatted
 * footer, with dotted lines between them. The constructor does all the work, so the view is
 * complete once created. The list is the only child given an id, and this layout adds no rows to
 * it.
 */
package jp.co.bririnix.android.connect.account;

import android.content.Context;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.bririnix.android.connect.R;

/**
 * Padding and margin constants are raw pixels, as setPadding and setMargins take them, while text
 * sizes are scaled pixels through setTextSize(float).
 */
public class AccountActivityLayout extends LinearLayout {

	private static final float TITLE_TXT_SIZE = 18;
	private static final float HEADER_TXT_SIZE = 16;
	private static final float FOOTER_TXT_SIZE = 14;
	// title text color
	private static final int TITLE_TXT_COLOR = 0xFFFFFFFF;
	// content text color
	private static final int CONTENT_TXT_COLOR = 0xFF333333;
	// content margin
	private static final int CONTENT_MARGIN_TOP = 5;
	private static final int CONTENT_MARGIN_BOTTOM = 5;
	private static final int CONTENT_MARGIN_LEFT = 0;
	private static final int CONTENT_MARGIN_RIGHT = 0;
	// title text padding
	private static final int TITLE_PADDING_TOP = 0;
	private static final int TITLE_PADDING_BOTTOM = 5;
	private static final int TITLE_PADDING_LEFT = 0;
	private static final int TITLE_PADDING_RIGHT = 0;
	// header text padding
	private static final int HEADER_PADDING_TOP = 10;
	private static final int HEADER_PADDING_BOTTOM = 0;
	private static final int HEADER_PADDING_LEFT = 0;
	private static final int HEADER_PADDING_RIGHT = 0;
	// footer text padding
	private static final int FOOTER_PADDING_TOP = 0;
	private static final int FOOTER_PADDING_BOTTOM = 10;
	private static final int FOOTER_PADDING_LEFT = 5;
	private static final int FOOTER_PADDING_RIGHT = 0;

	/**
	 * ACCOUNT_LIST.ordinal() is 0 and serves as the list's view id.
	 */
	public enum ID {
		ACCOUNT_LIST
	};

	public AccountActivityLayout(Context context) {
		super(context);
		createView(context);
	}

	private void createView(Context context) {
		// set orientation
		setOrientation(LinearLayout.VERTICAL);
		// set background
		BitmapDrawable bitmap = (BitmapDrawable) getResources().getDrawable(
				R.drawable.base_bg);
		// REPEAT on both axes tiles base_bg over the whole view instead of stretching it; the cast
		// requires the resource to be a bitmap, or it throws ClassCastException.
		bitmap.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		this.setBackground(bitmap);
		// create title
		TextView title = createTitleView(context);
		// create content
		LinearLayout content = createContentLayout(context);
		// set content layout params
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Only the top and bottom margins are non-zero, 5 px each.
		params.setMargins(CONTENT_MARGIN_LEFT, CONTENT_MARGIN_TOP,
				CONTENT_MARGIN_RIGHT, CONTENT_MARGIN_BOTTOM);
		// add title and content to layout
		addView(title);
		addView(content, params);
	}

	/**
	 * The title fills the parent width so its background spans the screen, with centered text and
	 * 5 px of bottom padding.
	 */
	private TextView createTitleView(Context context) {
		// create title
		TextView title = new TextView(context);
		title.setText(getResources().getString(
				R.string.select_googleAccount_title));
		title.setTextSize(TITLE_TXT_SIZE);
		title.setTextColor(TITLE_TXT_COLOR);
		title.setPadding(TITLE_PADDING_LEFT, TITLE_PADDING_TOP,
				TITLE_PADDING_RIGHT, TITLE_PADDING_BOTTOM);
		title.setGravity(Gravity.CENTER);
		title.setBackgroundResource(R.drawable.account_title_bg);
		// set title layout params
		title.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		return title;
	}

	/**
	 * Assembles the panel in the order header, dotted line, list, dotted line, footer. Each
	 * createDotLineView call makes a new view, because one view cannot be added to two parents.
	 */
	private LinearLayout createContentLayout(Context context) {
		// create content
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER_HORIZONTAL);
		content.setBackgroundResource(R.drawable.base_frame_white);
		// create header
		LinearLayout header = new LinearLayout(context);
		header.setGravity(Gravity.LEFT | Gravity.CENTER);
		header.setPadding(HEADER_PADDING_LEFT, HEADER_PADDING_TOP,
				HEADER_PADDING_RIGHT, HEADER_PADDING_BOTTOM);
		// create logo
		ImageView logo = new ImageView(context);
		logo.setImageDrawable(getResources().getDrawable(
				R.drawable.account_title_icon));
		logo.setScaleType(ImageView.ScaleType.CENTER);
		// create text
		TextView header_txt = new TextView(context);
		header_txt.setText(getResources().getString(
				R.string.dialog_select_account_msg));
		header_txt.setTextSize(HEADER_TXT_SIZE);
		header_txt.setTextColor(CONTENT_TXT_COLOR);
		// add logo and text to header
		header.addView(logo);
		header.addView(header_txt);
		// create list
		ListView list = new ListView(context);
		// Gives the list id 0 so code holding this layout can find it with
		// findViewById(ID.ACCOUNT_LIST.ordinal()).
		list.setId(ID.ACCOUNT_LIST.ordinal());
		// Weight 1.0 with full width makes the list the child that takes any spare height in the
		// panel; the header, lines and footer carry no weight.
		LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		list.setLayoutParams(listParams);
		// No fading edges, no scrolling cache and no row divider, so rows draw straight onto the
		// white frame.
		list.setFadingEdgeLength(0);
		list.setScrollingCacheEnabled(false);
		list.setDivider(null);
		// create footer
		TextView footer = new TextView(context);
		footer.setGravity(Gravity.LEFT);
		footer.setTextSize(FOOTER_TXT_SIZE);
		footer.setTextColor(CONTENT_TXT_COLOR);
		footer.setPadding(FOOTER_PADDING_LEFT, FOOTER_PADDING_TOP,
				FOOTER_PADDING_RIGHT, FOOTER_PADDING_BOTTOM);
		// The first footer string is substituted into the select_googleAccount_footer template by
		// String.format; the second is added after a "<br>".
		String fromText = getResources().getString(
				R.string.select_googleAccount_footer_content1);
		String toText = getResources().getString(
				R.string.select_googleAccount_footer_content2);
		// set text format
		String msg = String.format(context.getText(
				R.string.select_googleAccount_footer).toString(), fromText);
		msg += "<br>";
		msg += toText;
		// Html.fromHtml renders the joined text, so "<br>" becomes a line break and markup inside
		// the resource strings takes effect.
		footer.setText(Html.fromHtml(msg));
		// set layout params
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// add header, list and footer to content
		content.addView(header);
		content.addView(createDotLineView(context));
		content.addView(list);
		content.addView(createDotLineView(context));
		content.addView(footer, params);
		return content;
	}

	/**
	 * A background-only separator; with no text, its height comes from the dot_line drawable's own
	 * size.
	 */
	private TextView createDotLineView(Context context) {
		TextView line = new TextView(context);
		line.setBackgroundResource(R.drawable.dot_line);
		return line;
	}

	/**
	 * Returns the default display's height in pixels via the WindowManager service; getWindowWidth
	 * below does the same for width.
	 */
	private int getWindowHeight(Context context) {
		return ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getHeight();
	}

	private int getWindowWidth(Context context) {
		return ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getWidth();
	}
}
