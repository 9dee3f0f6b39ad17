/*
 * Stand-in for the utility class of the database server that loads the procedures:
 * only what the procedures call.
 */
package com.openbase.util;

/**
 * The server's utility methods
 */
public class OB_Tools {
    /**
     * Make a value safe between single quotes in an SQL statement.
     * @param value The value
     * @return The value with each single quote doubled
     */
    public static String filter(String value) {
        return value.replace("'", "''");
    }
}
