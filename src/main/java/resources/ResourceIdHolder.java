/*
 * Holds one fixed int constant for other classes to read by name.
 */
package resources;

public abstract class ResourceIdHolder {

    public static final int resourceId = 2131165263;
}
