/*
 * Feeds ListItem objects into a list, showing each as an account_item_row with a checkbox image
 * and the item's address.
 */
package jp.co.bririnix.android.connect.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.bririnix.android.connect.R;

public class ListItemAdapter extends ArrayAdapter<ListItem> {
	/**
	 * Obtained once from the context in the constructor and shared by every getView call.
	 */
	private LayoutInflater mInflater = null;

	public ListItemAdapter(Context context, int viewID, List<ListItem> items) {
		super(context, viewID, items);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Each call inflates account_item_row without a parent, sets the checkbox background on the
	 * image view and puts item.address into the text view.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItem item = getItem(position);

		// カスタムビューを設定
		View rowView = mInflater.inflate(R.layout.account_item_row, null);

		ImageView img = (ImageView) rowView.findViewById(R.id.row_imageview1);
		// チェックボックスの背景画像設定
		img.setBackgroundResource(R.drawable.checkbox);

		TextView tv = (TextView) rowView.findViewById(R.id.row_textview1);
		tv.setText(item.address);

		return rowView;
	}
}
