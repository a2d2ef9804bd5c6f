/*
 * Renders a string as a QR code bitmap with ZXing, removing the blank border the encoder adds
 * around the code. Create2DCode encodes into a BitMatrix at the requested size and scans for the
 * first dark module to measure the margin. It assumes that margin is the same on all four sides,
 * then copies the inner region into an ARGB pixel array that becomes the returned Bitmap.
 */
package com.talletia.share.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.talletia.share.log.ASlog;

public class ASqrcodeUtils
{
    private final static String TAG = "ASqrcodeUtils";
    
    private static final int WHITE = 0xFFFFFFFF;
    
    private static final int BLACK = 0xFF000000;
    
    public static Bitmap Create2DCode(String str, int width, int height)
        throws WriterException
    {
        ASlog.i(TAG, "Create2DCode");
        
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix matrix = writer.encode(str, BarcodeFormat.QR_CODE, width, height);
        
        int without0width = matrix.getWidth();
        int without0height = matrix.getHeight();
        // If the matrix has no dark module, both offsets stay 0 and the whole matrix is kept.
        int xOffset = 0;
        int yOffset = 0;
        // Find the first dark module to measure the quiet zone around the code
        bflag: {
            for (int y = 0; y < without0height; y++)
            {
                for (int x = 0; x < without0width; x++)
                {
                    if (matrix.get(x, y))
                    {
                        xOffset = x;
                        yOffset = y;
                        
                        // The labeled break leaves both loops at once, so the offsets come from
                        // the first dark module in row-major order.
                        break bflag;
                    }
                }
            }
        }
        
        // The margin is removed from both sides. For example, a 200x200 matrix whose first dark
        // module is at (16,16) gives a 168x168 bitmap, smaller than requested.
        without0width = without0width - 2*xOffset;
        without0height = without0height - 2*yOffset;
        
        Log.i("kincean", "width" + matrix.getWidth() + "height" + matrix.getHeight() + "xOffset" + xOffset + "yOffset" + yOffset);
        
        
        // Java zero-fills the array, so light modules stay 0, which is fully transparent in
        // ARGB_8888; only dark modules are set.
        int[] pixels = new int[without0width * without0height];
        
        for (int y = 0; y < without0height; y++)
        {
            for (int x = 0; x < without0width; x++)
            {
                if (matrix.get(x + xOffset, y + yOffset))
                {
                    pixels[y * without0width + x] = BLACK;
                }
            }
        }
        
        Bitmap bitmap = Bitmap.createBitmap(without0width, without0height, Bitmap.Config.ARGB_8888);
        
        bitmap.setPixels(pixels, 0, without0width, 0, 0, without0width, without0height);
        
        return bitmap;
    }
}
