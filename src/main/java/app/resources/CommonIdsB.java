/*
 * Holds two fixed int identifiers as compile-time constants that callers inline.
 */
package app.resources;

public final class CommonIdsB {

    /** Value: 2130968576 */
    public static final int firstId = 2130968576;

    /** Value: 2130968579 */
    public static final int secondId = 2130968579;
}
