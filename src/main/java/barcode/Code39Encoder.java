/*
 * Turns text into Code 39 patterns, one nine-character string per input character, in which '1'
 * marks a wide element and '0' a narrow one.
 */
package barcode;

import java.util.ArrayList;

public class Code39Encoder {

    public ArrayList encode(String input) {
        ArrayList output = new ArrayList();
        try {
            input = input.toUpperCase();
            String character = "1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZ-. *$/+%";
            // Each entry holds the positions (0-8) of the three wide elements
            int[] code39Code = new int[]{
                    38, 238, 23, 348, 34, 234, 368, 36, 236, 346,
                    58, 258, 25, 458, 45, 245, 568, 56, 256, 456,
                    78, 278, 27, 478, 47, 247, 678, 67, 267, 467,
                    18, 128, 12, 148, 14, 124, 168, 16, 126, 146,
                    135, 137, 157, 357
            };
            for (int i = 0; i < input.length(); i++) {
                StringBuilder bits = new StringBuilder();
                char c = input.charAt(i);
                int index = character.indexOf(c);
                // Two-digit entries hold an implied leading 0: '1' maps to 38, giving wide
                // positions 0, 3 and 8 and the string "100100001".
                int temp = code39Code[index];
                int b1 = temp / 100;
                int b2 = temp / 10 % 10;
                int b3 = temp % 10;
                for (int j = 0; j < 9; j++) {
                    if (j == b1 || j == b2 || j == b3)
                        bits.append("1");
                    else
                        bits.append("0");
                }
                output.add(bits.toString());
            }
        } catch (Exception ignore) {
            // A character outside the table makes indexOf return -1 and the array read throw, so
            // the whole result is cleared rather than left partial; a null input ends the same
            // way.
            output.clear();
        }
        return output;
    }
}
