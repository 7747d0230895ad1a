/*
 * Builds ZXing decode hints from an Intent's extras, keyed by each hint type's name. It returns
 * null when there are no extras, and otherwise a map that may be empty.
 */
package scanner;

import android.content.Intent;
import android.os.BaseBundle;
import android.util.Log;

import com.google.zxing.DecodeHintType;

import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class IntentHintParser {

    private static final String TAG = "IntentHintParser";

    private static final Pattern commaPattern = Pattern.compile(",");

    public static Map parseHints(Intent intent) {
        BaseBundle intentExtras = intent.getExtras();
        if ((intentExtras == null) || (intentExtras.isEmpty())) {
            return null;
        }
        Map hints = new EnumMap(DecodeHintType.class);

        for (DecodeHintType hintType : DecodeHintType.values()) {
            // These three hint types are never read from extras, whatever the intent holds.
            if ((hintType != DecodeHintType.CHARACTER_SET) && (hintType != DecodeHintType.NEED_RESULT_POINT_CALLBACK) && (hintType != DecodeHintType.POSSIBLE_FORMATS)) {
                String hintName = hintType.name();
                if (intentExtras.containsKey(hintName)) {
                    // Flag hints need only the key to be present: an extra TRY_HARDER set to false
                    // still adds TRY_HARDER as TRUE.
                    if (hintType.getValueType().equals(Void.class)) {
                        hints.put(hintType, Boolean.TRUE);
                    } else {
                        Object hintData = intentExtras.get(hintName);
                        Class clazz = hintType.getValueType();
                        // Other values are kept only when they are instances of the hint's value
                        // type; anything else is logged and skipped.
                        if (clazz.isInstance(hintData)) {
                            hints.put(hintType, hintData);
                        } else {
                            Log.w(TAG, "Ignoring hint " + hintType + " because it is not assignable from " + hintData);
                        }
                    }
                }
            }
        }
        Log.i(TAG, "Hints from the Intent: " + hints);
        return hints;
    }
}
