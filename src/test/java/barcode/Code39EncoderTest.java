/*
 * Checks that Code39Encoder maps each character to a nine-digit wide/narrow pattern, folds lower
 * case to upper case, and returns an empty list when any character is unsupported.
 */
package barcode;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.List;

public class Code39EncoderTest {
    @Test
    public void encodesEachCharacterAsNineElements() {
        // '*' NWNNWNWNN, 'A' WNNNNWNNW, '1' WNNWNNNNW, '/' NWNWNNNWN, '0' NNNWWNWNN
        assertEquals(List.of("010010100", "100001001", "100100001", "010100010", "000110100", "010010100"),
                new Code39Encoder().encode("*a1/0*"));
        assertEquals(new Code39Encoder().encode("ABC"), new Code39Encoder().encode("abc"));
        assertTrue(new Code39Encoder().encode("AB#1").isEmpty());
    }
}
