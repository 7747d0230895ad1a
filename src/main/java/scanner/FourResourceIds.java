/*
 * Holds four fixed int constants for other classes to read by name.
 */
package scanner;

public abstract class FourResourceIds {

    public static final int firstId = 2131034226;
    public static final int secondId = 2131034227;
    public static final int thirdId = 2131034230;
    public static final int fourthId = 2131034231;
}
