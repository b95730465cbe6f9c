/*
 * Drives one in-memory user source through lookup by name and by name with password, password
 * change, permission update, locking and deletion. Each check reads the stored user object, so the
 * changes are shown to land on it.
 */
package com.privodex.swas.auth.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AuthenticationUserSourceTrivialImplementationTest {

    private static AuthenticationUserDefImpl user(String name, String password) {
        AuthenticationUserDefImpl u = new AuthenticationUserDefImpl();
        u.setUsername(name);
        u.setPassword(password);
        return u;
    }

    @Test
    public void accountsAreFoundChangedLockedAndDeleted() {
        AuthenticationUserSourceTrivialImplementation users = new AuthenticationUserSourceTrivialImplementation();
        AuthenticationUserDefImpl alice = user("alice", "secret");
        users.addUser(alice);
        users.addUser(user("bob", "pw"));
        assertSame(alice, users.getAuthenticationUser("alice"));
        assertSame(alice, users.getAuthenticationUser("alice", "secret"));
        assertNull(users.getAuthenticationUser("alice", "pw"));
        assertNull(users.getAuthenticationUser("carol"));

        // A fresh object with just the name is enough to pick alice; a wrong old password returns
        // false and leaves the stored password as it was.
        assertFalse(users.changePassword(user("alice", null), "wrong", "new"));
        assertEquals("secret", alice.getPassword());
        assertTrue(users.changePassword(user("alice", null), "secret", "new"));
        assertSame(alice, users.getAuthenticationUser("alice", "new"));

        // The assertions read alice herself, so permission and lock changes reach the stored
        // instance, not the argument.
        users.updatePermissions(user("alice", null), 7);
        assertEquals(Integer.valueOf(7), alice.getPermissions());
        assertFalse(alice.isLocked());
        users.lockUser(user("alice", null));
        assertTrue(alice.isLocked());
        assertEquals("pw", users.getAuthenticationUser("bob").getPassword());

        // With a second alice added, a single delete still leaves no alice to find, while bob
        // stays.
        users.addUser(user("alice", "again"));
        users.deleteUser(user("alice", null));
        assertNull(users.getAuthenticationUser("alice"));
        assertEquals("bob", users.getAuthenticationUser("bob").getUsername());
    }
}
