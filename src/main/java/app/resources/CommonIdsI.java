/*
 * Holds three fixed int identifiers; as compile-time constants, every reader inlines them, so
 * changes need recompiling readers.
 */
package app.resources;

public final class CommonIdsI {

    /** Value: 2131623940 */
    public static final int idA = 2131623940;

    /** Value: 2131624183 */
    public static final int idB = 2131624183;

    /** Value: 2131624195 */
    public static final int idC = 2131624195;
}
