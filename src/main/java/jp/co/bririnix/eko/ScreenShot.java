/*
 * Puts an image into the device's shared image store through MediaStore.Images.Media.insertImage
 * and returns whether that worked. savePicture reads a raw RGBA pixel file, flips it vertically
 * and repacks it into ARGB ints to build a Bitmap. copyPicture instead decodes an encoded image
 * file with BitmapFactory. Both title the image with a local-time stamp, keep no shared state, and
 * report failures as false after printing the stack trace rather than throwing.
 */
package jp.co.bririnix.eko;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

public class ScreenShot {

    /**
     * Returns true only when the file is read, the bitmap is built and insertImage gives a
     * non-null URI. The file must hold at least width*height*4 bytes in R,G,B,A order; a shorter
     * buffer throws ArrayIndexOutOfBoundsException in the loop, which the catch below turns into
     * false.
     */
    public static boolean savePicture(Context context, String filename, final int width, final int height)
    {
        boolean result = true;
        byte[] sbuf = null;
        // バッファ精製
        try (FileInputStream fin = new FileInputStream(filename))
        {
            // The buffer is sized from available() and filled by a single read call.
            int size = fin.available();
            sbuf = new byte[size];
            fin.read(sbuf);
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
            result = false;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            result = false;
        }
        if(!result)
        {
            return result;
        }

        Bitmap bitmap = null;
        try
        {
            // One packed ARGB int per pixel, in the row order Bitmap.setPixels expects.
            int[] pix = new int[width * height];
            int w = width, h = height;
            int dst, src;
            // 上下反転しながらRGBAをARGBへ詰め替え
            int y = h - 1;
            // Each source row lands in destination row h-1-row. With w=2, h=2, bytes 0..7 fill
            // pix[2] and pix[3].
            for( int row = 0; row < h; row++ )
            {
                for( int col = 0; col < w; col++ ) 
                {
                    dst = y * w + col;
                    // Four bytes per source pixel, so pixel (row, col) starts at byte
                    // (row*w+col)*4.
                    src = ((row * w + col) * 4);
                    // Cleared first because the lines below only OR bits in.
                    pix[dst] = 0;
                    // The & 0xFF stops a byte of 0x80 or more from sign-extending and filling the
                    // high bits. Bytes R=0x11, G=0x22, B=0x33, A=0x44 pack to 0x44112233.
                    pix[dst] |= ((sbuf[src+3] & 0xFF) << 24);
                    pix[dst] |= ((sbuf[src+0] & 0xFF) << 16);
                    pix[dst] |= ((sbuf[src+1] & 0xFF) << 8);
                    pix[dst] |= ((sbuf[src+2] & 0xFF) << 0);
                }
                y--;
            }
            
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Offset 0 and stride w read pix as contiguous rows starting at the top-left corner.
            bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = false;
        }
        if(!result)
        {
            return result;
        }

        try {
            final Date date = new Date();
            String name = "";
            
            // Date counts years from 1900 and months from 0, so both are shifted back. The stamp
            // is yyyyMMddHHmmss, each part below 10 padded with one zero; a month value of 3
            // becomes "03".
            name += date.getYear() + 1900;
            if(date.getMonth() + 1 < 10)
            {
                //for合わせ
                name += "0";
            }
            name += date.getMonth() + 1;
            
            if(date.getDate() < 10)
            {
                //for合わせ
                name += "0";
            }
            name += date.getDate();
            
            if(date.getHours() < 10)
            {
                //for合わせ
                name += "0";
            }
            name += date.getHours();
            if(date.getMinutes() < 10)
            {
                //for合わせ
                name += "0";
            }
            name += date.getMinutes();
            if(date.getSeconds() < 10)
            {
                //for合わせ
                name += "0";
            }
            name += date.getSeconds();
            // Only this method adds the prefix; copyPicture uses the bare digits.
            name = "EkoImage"+name;
            
            // A null return from insertImage means the store rejected the image and is treated as
            // failure below.
            String insertImageUri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, name, "");
            Log.i("ScreenShot", "File Write Success " + insertImageUri);

            if(insertImageUri == null)
            {
                result = false;
            }
        }
        catch (UnsupportedOperationException e)
        {
            e.printStackTrace();
            result = false;
        }
        catch (Exception e)
        {
            e.printStackTrace();        
            result = false;
        }

        Log.i("ScreenShot", "Complete savePicture : " + result);
        return result;
    }

    /**
     * Returns false when the file cannot be opened or read, when inserting throws, or when
     * insertImage returns null.
     */
    public static boolean copyPicture(Context context, String fromFilePath)
    {
        boolean result = true;

        Bitmap bitmap = null;
        try (FileInputStream input = new FileInputStream(fromFilePath))
        {
            // Decodes the whole stream at full size in any format BitmapFactory reads.
            bitmap = BitmapFactory.decodeStream(input);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            result = false;
        }

        if(!result)
        {
            return result;
        }

        try
        {
            final Date date = new Date();
            String name = "";
            
            name += date.getYear()+1900;
            
            if(date.getMonth() + 1 < 10)
            {
                //for合わせ
                name += "0";
            }
            name += date.getMonth() + 1;
            
            if(date.getDate() < 10)
            {
                //for合わせ
                name += "0";
            }
            name += date.getDate();
            
            if(date.getHours() < 10)
            {
                //for合わせ
                name += "0";
            }
            name += date.getHours();

            if(date.getMinutes() < 10)
            {
                //for合わせ
                name += "0";
            }
            name += date.getMinutes();

            if(date.getSeconds() < 10)
            {
                //for合わせ
                name += "0";
            }
            name += date.getSeconds();
            
            // Two calls within the same second get the same title.
            String insertImageUri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, name, "");

            if(insertImageUri == null)
            {
                Log.i("ScreenShot", "File Write failed " + insertImageUri);
                return false;
            }
        }
        catch(UnsupportedOperationException e)
        {
            e.printStackTrace();
            result = false;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            result = false;
        }

        Log.i("ScreenShot", "File Write Success ");
        return result;
    }
}
