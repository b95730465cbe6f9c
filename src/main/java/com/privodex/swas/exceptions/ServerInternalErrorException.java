package com.privodex.swas.exceptions;

/**
 *
 * Exception that has to be raised in a SWASHandler implementation when an
 * internal error (which can be caused by resource self availability) occurs
 */
public class ServerInternalErrorException extends Exception {

    /**
     * SWASHandler answers this with 500 and the message as body.
     */
    public ServerInternalErrorException(String req) {
        super(req);
    }
}
