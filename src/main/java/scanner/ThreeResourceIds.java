/*
 * Holds three fixed int constants for other classes to read by name.
 */
package scanner;

public abstract class ThreeResourceIds {
    public static final int firstId = 2131624060;
    public static final int secondId = 2131624061;
    public static final int thirdId = 2131624062;
}
