/*
 * Adapts a list of maps into purchase rows, reading each row's "price", "point" and "bonus" values
 * directly from the map rather than through SimpleAdapter's from/to binding. getView reuses
 * convertView when given, picks the icon and bonus images from ICON_TBL by row position, and sets
 * visibility and text per row. When the price is missing it hides the price button and moves the
 * point texts up; when the bonus is not positive it hides the bonus images, button and label.
 */
package jp.co.bririnix.android.connect.pointpurchase_v3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import jp.co.bririnix.android.connect.R;

public class PointPurchaseListView extends SimpleAdapter{

	private LayoutInflater mInflater;
	/**
	 * Kept because getView reads the row maps itself instead of letting SimpleAdapter bind them.
	 */
	private List<? extends Map<String, Object>> list_data;

	// アイコンやボーナス画像リソースの保持設定
	// →画像を変える場合は数値変更すればおｋ
	private final int[][] ICON_TBL = {
		// 			アイコン					ボーナス
		{	R.drawable.ui_point_icon_001 	,	R.drawable.ui_point_bonus_001	},		
		{	R.drawable.ui_point_icon_002 	,	R.drawable.ui_point_bonus_002	},		
		{	R.drawable.ui_point_icon_003 	,	R.drawable.ui_point_bonus_003	},		
		{	R.drawable.ui_point_icon_004 	,	R.drawable.ui_point_bonus_004	},		
		{	R.drawable.ui_point_icon_005 	,	R.drawable.ui_point_bonus_005	},		
		{	R.drawable.ui_point_icon_006 	,	R.drawable.ui_point_bonus_006	},		
		{	R.drawable.ui_point_icon_007 	,	R.drawable.ui_point_bonus_007	}		
		};
	
	/*********************************
	 * main
	 *********************************/	
	/**
	 * Constructor 
	 * @param context
	 * @param data
	 * @param resource
	 * @param from
	 * @param to
	 */	
    public PointPurchaseListView(Context context, 
    						List<? extends Map<String, Object>> data,
    						int resource, 
    						String[] from, 
    						int[] to) {
    	
        super(context, data, resource, from, to);
        list_data = data;
        // inflater
        mInflater = LayoutInflater.from(context);
    }


	/*********************************
	 * main
	 *********************************/           
    /*
     * Viewコンポーネント設定
     * @see android.widget.SimpleAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		int image_index = 0;
		
		// 初回のみViewインスタンスを生成
		// 以後、使い回し
		if( convertView == null){
			// 再利用できない場合
			// Viewを変更する場合はこのxmlファイルを変更するといいかも
	        view = mInflater.inflate(R.layout.purchase_listview, parent, false);
	    }else{
	    	view = convertView;
	    }
		
		// リストデータの対象行を取得
		Map<String,Object> map_data = list_data.get(position);
		
		// アイコン切り替え(ICON_TBL番地設定)
		image_index = position;
		// Positions past the table reuse the last row. For example, position 9 with 7 rows uses
		// index 6.
		if(image_index >= ICON_TBL.length){
			image_index = ICON_TBL.length - 1;
		}
		
		/*-----------------------------------------------
		 *  アイコン設定
		 *-----------------------------------------------*/
		{
			// [purchase_icon]の参照だけ取得
			ImageView iv = (ImageView)view.findViewById(R.id.purchase_icon);
			iv.setImageResource(ICON_TBL[image_index][0]);
		}

		/*-----------------------------------------------
		 * 購入ボタン部分
		 *-----------------------------------------------*/
		// レイアウト位置変更利用
		ViewGroup.MarginLayoutParams  lp = null;
		// 値代入
		boolean beViewPriceButton = true;
		{
			// [purchase_price]の参照だけ取得
			String price = map_data.get("price").toString();
			Button btn = (Button)view.findViewById(R.id.purchase_price);
			
			// An empty price or "---" hides the button instead of showing placeholder text, and
			// the flag below triggers the layout shift for the point texts.
			if( price == null || price.length() == 0 || price.equals("---") ){
				// 表示部分として、Buttonを使っているのでTextで変更しても中身は変わらない
				btn.setVisibility(android.view.View.INVISIBLE);
				beViewPriceButton = false;
			}else{
				btn.setVisibility(android.view.View.VISIBLE);
				btn.setText(price);
			}
		}
		
		
		/*-----------------------------------------------
		 * 中央数字設定
		 *-----------------------------------------------*/
		// 値代入
		int point=0;
		{
			// [purchase_point]テキスト部分取得
			String tmp_point_char = map_data.get("point").toString();
			// Empty, unparsable or non-positive points all display "---". For example, "abc"
			// parses to 0, so "---" is shown.
			if( tmp_point_char == null || tmp_point_char.length() == 0){
				tmp_point_char = "---";
			}else{
				try{
					point = Integer.parseInt(tmp_point_char);
				}catch (Exception e) {
					point = 0;
				}
			}
			if(point <=0){
				// 数値の設定がないので
				tmp_point_char = "---";
			}
			TextView tv = (TextView)view.findViewById(R.id.purchase_point);
			tv.setText(tmp_point_char);
			
			if( beViewPriceButton==false){
				// 購入ボタン非表示(購入ポイントの詳細なし)の場合
				// 場所を上目にする
				int top_max = 40;
				
				// [purchase_point]の位置だけ勝手に移動
				lp = (ViewGroup.MarginLayoutParams)tv.getLayoutParams();
				lp.setMargins(lp.leftMargin, top_max, lp.rightMargin, lp.bottomMargin);
				tv.setLayoutParams(lp);											// 位置変更設定
				
				// [purchase_point_name]の位置だけ勝手に移動
				TextView tv_base = (TextView)view.findViewById(R.id.purchase_point_name);
				lp = (ViewGroup.MarginLayoutParams)tv_base.getLayoutParams();
				lp.setMargins(lp.leftMargin, top_max, lp.rightMargin, lp.bottomMargin);
				tv_base.setLayoutParams(lp);									// 設定
			}
		}


		/*-----------------------------------------------
		 * ボーナス部分
		 *-----------------------------------------------*/
		{
			// bonus変数の数値処理
			String tmp_bonus = map_data.get("bonus").toString();
			int bonus = 0;
			if( tmp_bonus == null || tmp_bonus.length() == 0){
				bonus = 0;
			}else{
				try{
					bonus = Integer.parseInt(tmp_bonus);
				}catch (Exception e) {
					bonus = 0;
				}
			}

			// ボーナス画像表示可否
			int view_status = 0;
			// A bonus that is zero, negative or unparsable hides the bonus image, button and label
			// together.
			if(bonus<=0){
				view_status = android.view.View.INVISIBLE;
			}else{
				view_status = android.view.View.VISIBLE;
			}
			
			// 上の"ボーナス!"みたいなやつ		
			ImageView iv_base = (ImageView)view.findViewById(R.id.purchase_base_bonus);
			iv_base.setVisibility(view_status);
			// 中央のボーナス数値表示領域
			Button btn = (Button)view.findViewById(R.id.purchase_bonus);
			btn.setVisibility(view_status);
			TextView tv = (TextView)view.findViewById(R.id.purchase_bonus_label);
			tv.setVisibility(view_status);
			
			// ボーナス画像変更
			iv_base.setImageResource(ICON_TBL[image_index][1]);
		
			// The raw bonus string is set even when hidden, so the text is refreshed whenever a
			// reused view is bound to a new row.
			btn.setText(tmp_bonus);
		}
		
	    return view;
	}
}
