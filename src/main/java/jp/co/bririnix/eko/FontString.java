/*
 * Renders text into transparent bitmaps with one shared Paint, font size and pair of colours, and
 * returns the image as a Bitmap, as a PNG file in the cache directory, or as PNG bytes. A message
 * holds up to two blocks split at the first tab, and each block is split into lines at newlines.
 * init must run first, because saveBitmapToPng needs its context. The PNG byte path is two calls
 * that share m_os: StringDrawToPngData fills it and returns the size, and GetStringPngImage copies
 * it out, so no other StringDrawToPngData call may come between them.
 */
package jp.co.bririnix.eko;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * FontString Javaメソッド
 *
 */
public class FontString {

	static public int m_fontColor = 0xffffffff;
	static public int m_fontSubColor = 0xffffffff;
	/**
	 * Also used by StringDraw as the vertical step between lines.
	 */
	static public int m_fontSize;

	static public Paint m_paint = new Paint(Paint.SUBPIXEL_TEXT_FLAG
                                       | Paint.FAKE_BOLD_TEXT_FLAG
                                       | Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * Holds the PNG from the latest StringDrawToPngData call until the next one resets it.
	 */
	static public ByteArrayOutputStream m_os = new ByteArrayOutputStream();
	
	static private Context m_context;

	/**
	 * Defaults are size 20, opaque white text and opaque black outline.
	 */
	public static void init(Context context){
		_SetFontSize(20);
		_SetFontColor(0xff,0xff,0xff,0xff);
		_SetFontSubColor(0,0,0,0xff);
		m_context = context;
	}
	
	
	public static Bitmap StringDraw(String msg, boolean isShadow)
	{
		return StringDraw(msg,isShadow,0);
	}
	
	/**
	 * Width is the widest line's summed glyph widths, cut to an int; height is one font-metrics
	 * line height per line. For "ab\ncd\tef" the blocks are "ab\ncd" and "ef", giving three lines
	 * and a bitmap three line heights tall; text after a second tab is dropped.
	 */
	public static Bitmap StringDraw(String msg, boolean isShadow,float datumPointY)
	{
		Bitmap bmp;
		float width = 0;
		int maxwidth = 0;
		int dest = 0;
		int height = 0;
		Canvas canvas;
		Vector<String> text1 = new Vector<String>();
		Vector<String> text2 = new Vector<String>();
		
		Paint.FontMetrics fm = m_paint.getFontMetrics();

		Vector<String> all_text = new Vector<String>();
		int all_cnt = 0;
		if( msg!=null)
		{
			// split always returns at least one element, so for any non-null msg the first block
			// is present.
			all_text = split(msg, "\t");
			if(all_text.size()>0)
			{
				text1 = split(all_text.elementAt(0), "\n");
				all_cnt = text1.size();
				for(int i=0; i<text1.size(); i++)
				{
					int len = text1.elementAt(i).length();
					width = 0;
					float [] widths = new float[len];
					m_paint.getTextWidths(text1.elementAt(i),widths);
					for(int s=0; s<widths.length; s++)
					{
						width = width + widths[s];
					}
					if(maxwidth < width)
					{
						maxwidth = (int)width;
					}
				}
			}
			if(all_text.size()>1)
			{
				text2 = split(all_text.elementAt(1), "\n");
				all_cnt += text2.size();
				for(int i=0; i<text2.size(); i++)
				{
					int len = text2.elementAt(i).length();
					width = 0;
					float [] widths = new float[len];
					m_paint.getTextWidths(text2.elementAt(i),widths);
					for(int s=0; s<widths.length; s++)
					{
						width = width + widths[s];
					}
					if(maxwidth < width)
					{
						maxwidth = (int)width;
					}
				}
			}
		}

		height = (int)(fm.bottom-fm.top);
		//アウトライン分のサイズ拡大
		if(isShadow)
		{
			maxwidth = maxwidth + 2;
			// The outline adds 2 pixels each way; datumPointY shifts every baseline down and is
			// added to each line's height, truncated to an int.
			height = height + (int)datumPointY + 2;
		}
		
		//サイズが不足した場合の対応
		if(all_cnt>1){
			// Rows are sized by line height (bottom minus top), while the lines below are placed
			// m_fontSize apart.
			dest = height*all_cnt;
		}
		else
		{
			dest = height;
		}
		// An empty message still gets a one-pixel-wide, transparent image.
		bmp = Bitmap.createBitmap(Math.max(maxwidth, 1),dest,Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bmp);
		canvas.drawColor(Color.argb(0, 0, 0, 0));
	
		// Lines of the first block come first; after them, index i maps to line i minus
		// text1.size() of the second block, so both blocks share one run of line positions.
		for(int i=0; i<all_cnt; i++)
		{
			if(text1.size()>i)
			{
				if(isShadow)
				{
					//アウトライン描画
m_paint.setColor(m_fontSubColor);
canvas.drawText(text1.elementAt(i), 0, -fm.ascent+datumPointY+m_fontSize*i, m_paint);
canvas.drawText(text1.elementAt(i), 2, -fm.ascent+datumPointY+m_fontSize*i, m_paint);
canvas.drawText(text1.elementAt(i), 0, -fm.ascent+datumPointY+m_fontSize*i + 2, m_paint);
canvas.drawText(text1.elementAt(i), 2, -fm.ascent+datumPointY+m_fontSize*i + 2, m_paint);
m_paint.setColor(m_fontColor);
canvas.drawText(text1.elementAt(i), 1, -fm.ascent+datumPointY+m_fontSize*i + 1, m_paint);
				}
				else
				{
m_paint.setColor(m_fontColor);
canvas.drawText(text1.elementAt(i), 0, -fm.ascent+datumPointY+m_fontSize*i, m_paint);
				}
			}
			else
			{
				if(isShadow)
				{
m_paint.setColor(m_fontSubColor);
canvas.drawText(text2.elementAt(i-text1.size()), 0, -fm.ascent+datumPointY+m_fontSize*i, m_paint);
canvas.drawText(text2.elementAt(i-text1.size()), 2, -fm.ascent+datumPointY+m_fontSize*i, m_paint);
canvas.drawText(text2.elementAt(i-text1.size()), 0, -fm.ascent+datumPointY+m_fontSize*i + 2, m_paint);
canvas.drawText(text2.elementAt(i-text1.size()), 2, -fm.ascent+datumPointY+m_fontSize*i + 2, m_paint);
m_paint.setColor(m_fontColor);
canvas.drawText(text2.elementAt(i-text1.size()), 1, -fm.ascent+datumPointY+m_fontSize*i + 1, m_paint);
				}
				else
				{
m_paint.setColor(m_fontColor);
canvas.drawText(text2.elementAt(i-text1.size()), 0, -fm.ascent+datumPointY+m_fontSize*i, m_paint);
				}
			}
		}
		return bmp;
	}

		
	
	/**
	 * 文字列をPNGファイルにし、ファイルパスを返す。
	 * @return PNGファイルのパス
	 */
	public static String StringToFile(String msg, boolean isShadow, String filename)
	{
		
		Bitmap bmp;
		String path;

		bmp = StringDraw(msg,isShadow);
		
		path = saveBitmapToPng(filename, bmp);
		
		return path;
		
	}
	
	
	/**
	 * 文字列をPNGメモリにし、必要なバッファサイズを返す。
	 * @return PNGの必要なバッファサイズ
	 */
	public static int StringDrawToPngData(String msg, boolean isShadow)
	{
		return StringDrawToPngData(msg,isShadow,0);
	}
	
	/**
	 * Returns the PNG byte count so the caller can allocate a buffer of that size before calling
	 * GetStringPngImage.
	 */
	public static int StringDrawToPngData(String msg, boolean isShadow,int datumPointY)
	{
		Bitmap bmp;
		int bytes;
		bmp = StringDraw(msg,isShadow,datumPointY);
		m_os.reset();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, m_os);
		bytes = m_os.size();
		
		return bytes;
		
	}
	
	
	
	/**
	 * buf must hold at least as many bytes as the last StringDrawToPngData returned, or the copy
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static void GetStringPngImage(byte [] buf)
	{
		byte [] addr = m_os.toByteArray();
		for(int i = 0; i < addr.length; i++)
			buf[i] = addr[i];
	}
	
	
	
	/**
	 * 利用したならPNGファイルを削除してください。
	 * @param name	Pngファイル名
	 * @param bitmap	Bitmapイメージ
	 * @return　保存先ファイルのFullパス
	 */
	static public String saveBitmapToPng(String name, Bitmap bitmap) {
	// Writes name plus ".png" in the cache directory, replacing any file of that name; an
	// IOException is only logged, and the path is returned either way.
	File f = new File(m_context.getCacheDir(), name + ".png");
	try {
		FileOutputStream out = new FileOutputStream(f);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.flush();
		out.close();
	} catch (IOException e) {
		Log.i("FontString", "ERROR :"+name+e.toString());
	}
	return f.getPath();
	}
	
	/**
	 * フォント名を設定する。
	 */
	public static void _SetFontName()
	{
		m_paint.setTypeface(Typeface.SANS_SERIF);
	}

	
	/**
	 * 文字サイズを設定する。
	 * @param in 文字サイズ
	 */
	public static void _SetFontSize(int in)
	{
		m_fontSize = in;
		m_paint.setTextSize(in);
	}
		
	/**
	 * フォントサイズを返す。
	 */
	public static int _GetFontSize()
	{
		return m_fontSize;
	}
	
	/**
	 * 色を設定する。
	 * @param r 0-255 赤
	 * @param g 0-255 緑
	 * @param b 0-255 青
	 * @param a 0-255 不透明度
	 */
	public static void _SetFontColor( int r ,int g ,int b ,int a )
	{
		m_fontColor = Color.argb(a,r,g,b);
	}

	/**
	 * 縁取りの色を設定する。
	 * @param r 0-255 赤
	 * @param g 0-255 緑
	 * @param b 0-255 青
	 * @param a 0-255 不透明度
	 */
	public static void _SetFontSubColor( int r ,int g ,int b ,int a )
	{
		m_fontSubColor = Color.argb(a,r,g,b);
	}
	
	
	/**
	 * アセンダーの大きさを返す。
	 * @return アセンダーの大きさ
	 */
	public static float _GetAscenderSize()
	{
		Paint.FontMetrics fm = m_paint.getFontMetrics();
		// ascent is negative in font metrics, so negating it gives a positive height.
		return fm.ascent*-1;
	}
	
	/**
	 * ディセンダーの大きさを返す。
	 * @return ディセンダーの大きさ
	 */
	public static float _GetDescenderSize()
	{
		Paint.FontMetrics fm = m_paint.getFontMetrics();
		return fm.descent;
	}
	
	
	public static void printf(String msg)
	{
	}
	
	/**
	 * Each separator ends one element, so "a\t\tb" gives "a", "" and "b", and a trailing separator
	 * adds a final empty element. separator must be non-empty: with "" indexOf keeps matching at
	 * cur and the loop never ends.
	 */
	public static  Vector split(String string, String separator) {
	    Vector  returnArray = new Vector();
	    int     cur         = 0;
	    int     next        = 0;

	    while ((next = string.indexOf(separator, cur)) != -1) {
	        returnArray.addElement(string.substring(cur, next));
	        cur = next + separator.length();
	    }

	    returnArray.addElement(string.substring(cur));

	    return returnArray;
	}
}
