/*
 * Renders an invoice number as PNG images in the app's files directory: a caption strip and a
 * barcode drawn with a barcode font, each saved upright and turned 90 degrees. saveBarcodeImages
 * builds each bitmap and hands it to saveBitmap, which writes it under barcodePNG by name, so the
 * same four file names are overwritten on every call.
 */
package barcode;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.fennovik.einvoice.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BarcodeImageWriter {

    /**
     * Writes the bitmap at full PNG quality to barcodePNG/<name>.png, creating the folder first;
     * failures are only printed, and the stream is closed in finally whether or not the write
     * worked.
     */
    private void saveBitmap(Context context, Bitmap b, String name) {
        FileOutputStream fos = null;
        try {
            File directory = new File(context.getFilesDir() + "/barcodePNG");
            if (!directory.exists())
                directory.mkdirs();
            fos = new FileOutputStream(directory + "/" + name + ".png");
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void saveBarcodeImages(Context context, String invoice) {
        try {
            // The caption is the PET string, a space, the saved barcode name (empty if unset), the
            // date string and the invoice, joined with no further spaces.
            String PETHead = context.getResources().getString(R.string.PET) + " " +
                    context.getSharedPreferences("setting", Activity.MODE_PRIVATE).getString("barcodeNameStringString", "") +
                    context.getResources().getString(R.string.date) + invoice;
            Paint paintText = new Paint();
            paintText.setAntiAlias(true);
            paintText.setTextSize(26);
            Matrix matrixPET = new Matrix();
            matrixPET.postRotate(90);
            int widthPET = (int) paintText.measureText(PETHead);
            Rect rectPET = new Rect();
            paintText.getTextBounds(PETHead, 0, PETHead.length(), rectPET);
            int heightPET = Math.abs(rectPET.height());
            // Width is the measured advance of the caption; height is one and a half times its ink
            // height, which leaves half a text height below the baseline drawn at heightPET.
            Bitmap bitmapPET = Bitmap.createBitmap(widthPET, (int) (heightPET * 1.5), Bitmap.Config.ARGB_8888);
            Canvas tempCanvasPET = new Canvas(bitmapPET);
            tempCanvasPET.drawText(PETHead, 0f, heightPET, paintText);
            saveBitmap(context, bitmapPET, "barcode_h_t");
            saveBitmap(context, Bitmap.createBitmap(bitmapPET, 0, 0, bitmapPET.getWidth(), bitmapPET.getHeight(), matrixPET, true), "barcode_v_t");

            // Code 39 marks start and stop with an asterisk, so the invoice is wrapped in them,
            // e.g. "123" becomes "*123*".
            String barcode = "*" + invoice + "*";
            // 100 dp converted to pixels for this screen, e.g. 200 px at a density of 2.0.
            int pointSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
            Paint textPaint = new Paint();
            textPaint.setColor(ContextCompat.getColor(context, R.color.black));
            textPaint.setTextSize(pointSize);
            Typeface barcodeFont = FontLoader.loadBarcodeTypeface(context);
            textPaint.setTypeface(barcodeFont);
            int width = (int) textPaint.measureText(barcode);
            // Height is the mean glyph width: a 5-character barcode measuring 1000 px gives a 1000
            // by 200 px image.
            int height = width / barcode.length();
            Bitmap bitmapBarcode = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(bitmapBarcode);
            // The baseline sits on the bottom edge, so only the part of the glyphs above the
            // baseline lands in the bitmap.
            tempCanvas.drawText(barcode, 0f, height, textPaint);
            saveBitmap(context, bitmapBarcode, "barcode_h");
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            saveBitmap(context, Bitmap.createBitmap(bitmapBarcode, 0, 0, bitmapBarcode.getWidth(), bitmapBarcode.getHeight(), matrix, true), "barcode_v");
        } catch (Exception ex) {
            // Any failure stops the remaining steps, and images already written stay on disk.
            ex.printStackTrace();
        }
    }
}
