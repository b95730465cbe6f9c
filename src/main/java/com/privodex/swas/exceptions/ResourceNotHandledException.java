package com.privodex.swas.exceptions;

/**
 *
 * Exception intended to be raised in a SWASHandler implementation when a
 * particular resource is requested but it is unavailable or cannot be found;
 *
 * This behaviour can be useful, for example, when request parameters are
 * passed, and, after them have been checked, someone of them is missing
 */
public class ResourceNotHandledException extends Exception {

    /**
     * SWASHandler then serves the request from its file handler, or answers 404 without one.
     */
    public ResourceNotHandledException(String req) {
        super(req);
    }
}
