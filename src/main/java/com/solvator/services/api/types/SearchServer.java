/*
 * Enumerates three search server constants with no attached values or behavior.
 */
package com.solvator.services.api.types;

public enum SearchServer {
    MARLIN, GINN, GARDENING;
}
