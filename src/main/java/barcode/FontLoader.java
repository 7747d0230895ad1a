/*
 * Loads the barcode typeface from the assets font folder, falling back to the asset font/default
 * when that load throws.
 */
package barcode;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public abstract class FontLoader {
    public static Typeface loadBarcodeTypeface(Context context) {
        try {
            // The table is created on each call, so it never holds the font yet and every call
            // reads the asset again.
            Hashtable<String, Typeface> typefaces = new Hashtable<>(1);
            String fontName = "39Barcode";

            // noinspection SpellCheckingInspection
            if (!typefaces.containsKey(fontName)) {
                Typeface t = Typeface.createFromAsset(context.getAssets(), "font/" + fontName);
                typefaces.put(fontName, t);
            }
            return typefaces.get(fontName);
        } catch (Exception ex) {
            ex.printStackTrace();
            return Typeface.createFromAsset(context.getAssets(), "font/default");
        }
    }
}
