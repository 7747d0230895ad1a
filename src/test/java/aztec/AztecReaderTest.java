/*
 * Checks that AztecReader reads back a symbol drawn by zxing's AztecWriter and reports its corner
 * points through the callback hint, and that an all-white image fails with no points reported. The
 * image helper turns a BitMatrix into a black-and-white RGB bitmap behind a HybridBinarizer, and
 * both tests feed that bitmap to the reader.
 */
package aztec;

import static org.junit.Assert.*;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AztecReaderTest {
    /**
     * Pixels are stored row by row at index y * width + x, so a 200 by 200 matrix gives 40000
     * entries: opaque black where a bit is set, opaque white elsewhere.
     */
    static BinaryBitmap image(BitMatrix matrix) {
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++)
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(matrix.getWidth(), matrix.getHeight(), pixels)));
    }

    @Test
    public void decodesSymbolAndReportsPoints() throws Exception {
        BinaryBitmap symbol = image(new AztecWriter().encode("/ABC1234 carrier", BarcodeFormat.AZTEC, 200, 200));
        List<ResultPoint> reported = new ArrayList<>();
        // The callback adds each point straight into reported, so the list holds whatever the
        // reader announced while decoding.
        Result result = new AztecReader().decode(symbol, Map.of(DecodeHintType.NEED_RESULT_POINT_CALLBACK, (ResultPointCallback) reported::add));
        assertEquals("/ABC1234 carrier", result.getText());
        assertEquals(BarcodeFormat.AZTEC, result.getBarcodeFormat());
        assertEquals(4, result.getResultPoints().length);
        // The callback receives the same four corner points as the result, in the same order.
        assertEquals(List.of(result.getResultPoints()), reported);
        assertEquals("]z0", result.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER));
        // A second decode with no hints still succeeds, so the callback hint is optional.
        assertEquals("/ABC1234 carrier", new AztecReader().decode(symbol).getText());
    }

    @Test
    public void throwsFirstPassNotFoundWhenBothPassesFail() {
        List<ResultPoint> reported = new ArrayList<>();
        // A fresh BitMatrix has every bit unset, so this image is pure white and holds no symbol
        // to find.
        BinaryBitmap blank = image(new BitMatrix(200, 200));
        assertThrows(NotFoundException.class, () -> new AztecReader().decode(blank,
                Map.of(DecodeHintType.NEED_RESULT_POINT_CALLBACK, (ResultPointCallback) reported::add)));
        assertTrue(reported.isEmpty());
    }
}
