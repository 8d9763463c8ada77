/*
 * Holds one shared staging flag, fixed to false, for other classes.
 */
package app.util;

public interface BooleanConstants {
    Boolean IS_STAGING = false;
}
