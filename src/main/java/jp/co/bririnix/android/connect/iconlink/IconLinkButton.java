/*
 * An ImageButton subclass that carries a link URL (empty by default) and an enable flag (true by
 * default) as public fields, with constructors that only delegate.
 */
package jp.co.bririnix.android.connect.iconlink;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * リンク先のURLを持つアイコンボタン
 */
public class IconLinkButton extends ImageButton {
	/** リンク先のURL */ public String linkURL = "";
	/** 有効かどうか */ public boolean isEnable = true;
	
	public IconLinkButton(Context context) {
		super(context);
	}
	public IconLinkButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
