/*
 * Holds two fixed int constants for other classes to read by name.
 */
package scanner;

public abstract class TwoResourceIds {

    public static final int firstId = 2131427376;
    public static final int secondId = 2131427377;
}
