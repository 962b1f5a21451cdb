/*
 * Stateless static helpers used across the game. They convert dp to pixels, load, scale and rotate
 * bitmaps, and place a view inside a RelativeLayout through margins and optional rules. They also
 * read big- or little-endian ints and length-prefixed strings from a byte array. The byte readers
 * share a cursor kept as decimal text in a StringBuffer, which each read advances. Reads made one
 * after another on the same buffer therefore walk forward through it in sequence.
 */
package com.cybelio.gamemaker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Static helpers for bitmaps, view bounds, sizes and reading numbers and text out of byte buffers.
 */
public class BitmapUtils
{
    // 外部文件目录，末尾带 /，由 dexSetContext 设置
    public static String externalDirPath;

    static public int dpToPx(Context context, float dp)
    {
        // applyDimension multiplies by the display density before rounding, so 10 dp is 20 px on a
        // density of 2.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * A length in density-independent units, in pixels on this display.
     */
    static public int scaleToScreen(Activity activity, int length)
    {
        // Gives the same result as dpToPx; the int length is used as dp.
        return dpToPx(activity, length);
    }

    /**
     * Returns null when the asset cannot be opened or decoded.
     */
    static public Bitmap loadAssetBitmap(Context context, String fileName)
    {
        try {
            InputStream ins = context.getAssets().open(fileName);
            Bitmap bitmap = BitmapFactory.decodeStream(ins);
            ins.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    static public Bitmap scaleBitmap(Bitmap bitmap, float factor)
    {
        // Each side is rounded on its own: a width of 101 at factor 0.5 gives Math.round(50.5) =
        // 51. Filtering is on.
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * factor), Math.round(bitmap.getHeight() * factor), true);
    }

    static public Bitmap rotateBitmap(Bitmap bitmap, int degrees)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The matrix rotates around the origin, and createBitmap sizes the result to fit the
        // rotated content, so a 90-degree turn swaps width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Places the view at x, y with size w x h inside its RelativeLayout parent.
     */
    static public void setBounds(View view, int x, int y, int w, int h)
    {
        setBoundsGravity(view, -1, -1, x, y, w, h);
    }

    /**
     * The same as setBounds, with two RelativeLayout rules such as CENTER_HORIZONTAL; -1 adds none.
     */
    static public void setBoundsGravity(View view, int rule1, int rule2, int x, int y, int w, int h)
    {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.leftMargin = x;
        params.topMargin = y;
        // Only a rule of 0 or more is added, so -1 means no rule. The margins apply whatever rules
        // are set.
        if (rule1 >= 0)
            params.addRule(rule1);
        if (rule2 >= 0)
            params.addRule(rule2);
        view.setLayoutParams(params);
    }

    static public void createDirectory(String path)
    {
        // mkdirs also creates any missing parent folders, and leaves an existing folder as it is.
        // Its boolean result is not checked.
        new File(path).mkdirs();
    }

    /**
     * Reads 4 bytes at the position held in offset, as decimal text, and moves offset past them.
     * Big-endian unless littleEndian is true.
     */
    static public int readInt(byte[] buffer, StringBuffer offset, boolean littleEndian)
    {
        // The offset is a mutable StringBuffer holding a decimal position, so the caller sees the
        // advanced cursor once this returns.
        int pos = Integer.parseInt(offset.toString());
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // The mask removes sign extension from the byte. For little-endian, the last byte is
            // read first, so it ends up most significant. Example: bytes 02 01 00 00 read
            // little-endian give 0x102 = 258, as do 00 00 01 02 read big-endian. A top byte of
            // 0x80 or more gives a negative result.
            int b = buffer[pos + (littleEndian ? 3 - i : i)] & 0xff;
            value = (value << 8) | b;
        }
        offset.replace(0, offset.length(), String.valueOf(pos + 4));
        return value;
    }

    /**
     * An int byte length, read as readInt does, followed by that many bytes in the charset.
     */
    static public String readString(byte[] buffer, StringBuffer offset, String charset, boolean littleEndian)
    {
        int length = readInt(buffer, offset, littleEndian);
        int pos = Integer.parseInt(offset.toString());
        // The cursor moves past the text before the bytes are decoded, so the next read starts
        // right after the string.
        offset.replace(0, offset.length(), String.valueOf(pos + length));
        return new String(buffer, pos, length, Charset.forName(charset));
    }

    static public int argbColor(int argb)
    {
        // Splits the value into alpha, red, green and blue and packs them again, which yields the
        // same int.
        return Color.argb(Color.alpha(argb), Color.red(argb), Color.green(argb), Color.blue(argb));
    }
}
