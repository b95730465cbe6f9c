package com.privodex.swas.exceptions;

/**
 *
 * Exception intended to be raised in a SWASHandler implementation to send the
 * client to another location (301 with the Location header)
 */
public class RedirectException extends Exception {

    /**
     * The location travels as the exception message, and getLocation returns it unchanged.
     */
    public RedirectException(String location) {
        super(location);
    }

    public String getLocation() {
        return getMessage();
    }
}
