package fr.brateria.frameworks.maplibrary.exceptions;

/**
 * Replacement for the maker's map library (not available): the map cannot take the drawing yet.
 */
public class MapLoadingException extends Exception {

    public MapLoadingException(String message) {
        super(message);
    }
}
