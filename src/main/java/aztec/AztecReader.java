/*
 * Decodes an Aztec symbol from a binarized image and wraps the decoded text in a Result. One
 * Detector over the image's black matrix gets up to two detect-and-decode passes, first with
 * detect(false), then with detect(true) if the first throws. The corner points of the pass that
 * succeeded go to an optional point callback from the hints and into the Result, along with
 * optional metadata. The reader keeps no state between calls.
 */
package aztec;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

import com.google.zxing.aztec.AztecDetectorResult;
import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.aztec.detector.Detector;

import com.google.zxing.common.DecoderResult;

import java.util.List;
import java.util.Map;

public final class AztecReader implements Reader {
  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, FormatException {
    // Passing null hints means no point callback is invoked.
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map hints) throws NotFoundException, FormatException {
    ResultPoint[] points = null;
    // The detector is shared by both passes; getBlackMatrix is outside the try, so a
    // NotFoundException it throws skips the second pass.
    Detector detector = new Detector(image.getBlackMatrix());
    FormatException formatException = null;
    NotFoundException notFoundException = null;
    DecoderResult decoderResult = null;
    try {
      // Errors are kept rather than thrown so the second pass still runs; points is assigned
      // before decoding, so a decode failure here leaves first-pass corners that the second pass
      // overwrites.
      AztecDetectorResult detectorResult = detector.detect(false);
      points = detectorResult.getPoints();
      decoderResult = new Decoder().decode(detectorResult);
    } catch (NotFoundException e) {
      notFoundException = e;
    } catch (FormatException e) {
      formatException = e;
    }

    // Still null exactly when the first pass threw.
    if (decoderResult == null) {
      // retry the detection with the second detector mode
      try {
        AztecDetectorResult detectorResult = detector.detect(true);
        points = detectorResult.getPoints();
        decoderResult = new Decoder().decode(detectorResult);
      } catch (FormatException|NotFoundException e) {
        // Precedence when both passes fail: a NotFoundException from the first pass wins, then a
        // FormatException from the first pass, then the second pass's own error.
        if (notFoundException != null) {
          throw notFoundException;
        }
        if (formatException != null) {
          throw formatException;
        }
        throw e;
      }
    }

    if (hints != null) {
      ResultPointCallback pointCallback = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
      if (pointCallback != null) {
        // These are the corners from whichever pass produced decoderResult, reported in array
        // order.
        for (ResultPoint point : points) {
          pointCallback.foundPossibleResultPoint(point);
        }
      }
    }

    // The timestamp is the current wall-clock time in milliseconds.
    Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), decoderResult.getNumBits(), points, BarcodeFormat.AZTEC, System.currentTimeMillis());

    // Byte segments and EC level are attached only when the decoder supplied them.
    List byteSegments = decoderResult.getByteSegments();
    if (byteSegments != null) {
      result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.getECLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }

    // The symbology identifier is "]z" followed by the decoder's getSymbologyModifier() value.
    result.putMetadata(ResultMetadataType.SYMBOLOGY_IDENTIFIER, "]z" + decoderResult.getSymbologyModifier());

    return result;
  }

  /**
   * Nothing to clear, since no field holds state.
   */
  @Override
  public void reset() {

  }

}
