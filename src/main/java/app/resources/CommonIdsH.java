/*
 * Holds one fixed int identifier, a compile-time constant inlined wherever read.
 */
package app.resources;

public final class CommonIdsH {

    /** Value: 2131558402 */
    public static final int id = 2131558402;
}
