package aztec;

import b1.c_2;
import b1.f_2;
import b1.j_2;
import b1.l_2;
import b1.n_2;
import b1.o_2;
import b1.p_2;
import b1.q_2;

import aztec.a_2;

import h1.e_2;

import java.util.List;
import java.util.Map;

/**
 * Runs the detector twice, first with false then with true, and reports the first attempt's
 * failure when both fail.
 */
public final class AztecReader implements l_2 {
  @Override
  public n_2 a(c_2 image) throws j_2, f_2 {
    return b(image, null);
  }

  @Override
  public n_2 b(c_2 image, Map hints) throws j_2, f_2 {
    p_2[] points = null;
    e1.a_2 detector = new e1.a_2(image.a());
    f_2 exception = null;
    j_2 exception2 = null;
    e_2 decoderResult = null;
    try {
      a_2 detectorResult = detector.a(false);
      points = detectorResult.b();
      decoderResult = new d1.a_2().c(detectorResult);
    } catch (j_2 e) {
      exception2 = e;
    } catch (f_2 e) {
      exception = e;
    }

    // The second pass runs only when the first produced no decoder result, and its points replace
    // any from the first pass.
    if (decoderResult == null) {
      // retry the detection with the second detector mode
      try {
        a_2 detectorResult = detector.a(true);
        points = detectorResult.b();
        decoderResult = new d1.a_2().c(detectorResult);
      } catch (f_2|j_2 e) {
        // Precedence when both passes fail: a j_2 from the first pass wins, then an f_2 from the
        // first pass, then the second pass's own error.
        if (exception2 != null) {
          throw exception2;
        }
        if (exception != null) {
          throw exception;
        }
        throw e;
      }
    }

    if (hints != null) {
      // Every result point goes to the callback only after decoding succeeded, so a failed read
      // reports none.
      q_2 rpcb = (q_2) hints.get(b1.e_2.NEED_RESULT_POINT_CALLBACK);
      if (rpcb != null) {
        for (p_2 point : points) {
          rpcb.a(point);
        }
      }
    }

    n_2 result = new n_2(decoderResult.i(), decoderResult.e(), decoderResult.c(), points, b1.a_2.AZTEC, System.currentTimeMillis());

    List byteSegments = decoderResult.a();
    if (byteSegments != null) {
      result.h(o_2.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.b();
    if (ecLevel != null) {
      result.h(o_2.ERROR_CORRECTION_LEVEL, ecLevel);
    }

    // The symbology identifier is "]z" followed by the decoder's h() value.
    result.h(o_2.SYMBOLOGY_IDENTIFIER, "]z" + decoderResult.h());

    return result;
  }

  @Override
  public void c() {

  }

}
