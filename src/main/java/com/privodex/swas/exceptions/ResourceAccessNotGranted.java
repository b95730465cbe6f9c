package com.privodex.swas.exceptions;

/**
 *
 * Exception intended to be raised in a SWASHandler implementation when there
 * was an error during the authentication phase;
 *
 * A good usage of this exception can be in combination with a Authentication
 * handler to retrieve the user credential and, if the credential are
 * unavailable (AuthenticationHandler puts auth informations in session) or they
 * are not valid or they are not sufficient to be authorized to execute the
 * requested resource
 */
public class ResourceAccessNotGranted extends Exception {

    /**
     * SWASHandler answers this with 403 Forbidden and uses the message as the response body.
     */
    public ResourceAccessNotGranted(String req) {
        super(req);
    }
}
