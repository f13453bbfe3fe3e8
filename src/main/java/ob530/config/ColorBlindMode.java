/*
 * Enumerates the selectable colour vision deficiency modes, with NONE first.
 */
package ob530.config;

public enum ColorBlindMode {
    NONE,
    /** Red-blind */
    PROTANOPE,
    /** Green-blind */
    DEUTERANOPE,
    /** Blue-blind */
    TRITANOPE
}
