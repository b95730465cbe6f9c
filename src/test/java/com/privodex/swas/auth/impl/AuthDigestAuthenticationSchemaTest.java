package com.privodex.swas.auth.impl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AuthDigestAuthenticationSchemaTest {

    @Test
    public void staleChallengesAreDroppedWhenANewOneIsMade() {
        // each new challenge takes at least 100 ms, so the first is stale by the time the second is kept
        AuthDigestAuthenticationSchema auth = new AuthDigestAuthenticationSchema("swas", false, 3, 50);
        WWWAuthenticateData first = auth.generateAuthenticationSession();
        WWWAuthenticateData second = auth.generateAuthenticationSession();
        // The first challenge was already older than 50 ms when the second was made, so its opaque
        // no longer resolves.
        assertNull(auth.getByOpaque(first.getOpaque()));
        assertNotNull(auth.getByOpaque(second.getOpaque()));
    }
}
