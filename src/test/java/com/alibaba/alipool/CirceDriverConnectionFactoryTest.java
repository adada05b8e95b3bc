/*
 * Runs CirceDriverConnectionFactory against an H2 in-memory database named after each test method.
 * CirceService reads a Properties store that setUp fills with an AES key and two encrypted
 * password versions, while the database user keeps the version 1 password. Each test changes the
 * database password through the admin connection or removes store entries, then connects through
 * the factory. It then checks which plaintext the factory left in the shared props under
 * "password".
 */
package com.alibaba.alipool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.alipool.pwdgetter.CipherWithVersion;
import com.alibaba.alipool.pwdgetter.PasswordException;
import com.alibaba.alipool.pwdgetter.circe.CirceCipherPasswordGetter;
import com.alibaba.alipool.pwdgetter.circe.CircePlainPasswordGetter;
import com.alibaba.circe.client.CirceService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

public class CirceDriverConnectionFactoryTest {

    @Rule
    public TestName name = new TestName();

    private final Properties store = new Properties();
    private final CirceService circe = new CirceService(store);
    private final Properties props = new Properties();
    private String url;
    private Connection admin;
    private CirceDriverConnectionFactory factory;

    /** The store holds versions 1 and 2; the database user has the version 1 password. */
    @Before
    public void setUp() throws Exception {
        store.setProperty(CirceExample.PLAIN_KEY, "0123456789abcdef");
        CirceExample.storeVersion(circe, store, 1, "v1");
        CirceExample.storeVersion(circe, store, 2, "v2");
        // The method name gives each test its own in-memory database, so password changes in one
        // test never reach another.
        url = "jdbc:h2:mem:" + name.getMethodName();
        // Opening this connection creates the database and user app with password v1; it stays
        // open until tearDown so the named in-memory database survives between factory
        // connections.
        admin = DriverManager.getConnection(url, "app", "v1");
        props.setProperty("user", "app");
        // The factory gets the same props object, so connect can read back the password the
        // factory used.
        factory = CirceExample.factory(circe, url, props);
    }

    @After
    public void tearDown() throws SQLException {
        admin.close();
    }

    /** Connects through the factory and returns the password it connected with. */
    private String connect() throws SQLException {
        // The connection is closed at once because only the password it was made with is checked.
        factory.createConnection().close();
        return props.getProperty("password");
    }

    @Test
    public void firstConnectionUsesLatestVersionWhenAccepted() throws Exception {
        CirceExample.setPassword(admin, "v2");
        assertEquals("v2", connect());
    }

    @Test
    public void firstConnectionFallsBackToPreviousVersion() throws Exception {
        assertEquals("v1", connect());
        // The plaintext must not leak through toString.
        assertFalse(factory.toString().contains("v1"));
    }

    @Test
    public void refusedVersionOneThrowsAndNextCallSearchesAgain() throws Exception {
        // With version 2 gone, version 1 is the highest; the database now refuses it and nothing
        // older exists, so the call must fail, and the next call must search again rather than
        // keep a failed result.
        store.remove(CirceExample.CIPHER_KEY + ".2");
        CirceExample.setPassword(admin, "other");
        assertThrows(SQLException.class, factory::createConnection);
        CirceExample.setPassword(admin, "v1");
        assertEquals("v1", connect());
    }

    @Test
    public void newerVersionIsAdoptedOnlyAfterTrialSucceeds() throws Exception {
        assertEquals("v1", connect());
        // Version 2 is still the latest in the store, but the database refuses it, so v1 stays in
        // use.
        assertEquals("v1", connect());
        CirceExample.setPassword(admin, "v2");
        assertEquals("v2", connect());
    }

    @Test
    public void laterConnectionKeepsPasswordWhenCipherCanNotBeFetched() throws Exception {
        // A one-element array lets the anonymous subclass read a flag the test flips, since
        // captured locals must be effectively final.
        boolean[] down = {false};
        factory = new CirceDriverConnectionFactory(new org.h2.Driver(), url, props,
                new CirceCipherPasswordGetter(circe, CirceExample.CIPHER_KEY) {
                    @Override
                    public CipherWithVersion getCipherPassword() throws PasswordException {
                        if (down[0])
                            throw new PasswordException("service down", null);
                        return super.getCipherPassword();
                    }
                }, new CircePlainPasswordGetter(circe, CirceExample.PLAIN_KEY));
        assertEquals("v1", connect());
        down[0] = true;
        assertEquals("v1", connect());
        down[0] = false;
        // With both cipher entries removed the store has no version at all, so fetching the cipher
        // fails, and the password already in use must be kept.
        store.remove(CirceExample.CIPHER_KEY + ".1");
        store.remove(CirceExample.CIPHER_KEY + ".2");
        assertEquals("v1", connect());
    }

    @Test
    public void errorPaths() {
        // Without the AES key under PLAIN_KEY decryption fails, and the failure must reach the
        // caller as an SQLException caused by PasswordException.
        store.remove(CirceExample.PLAIN_KEY);
        SQLException e = assertThrows(SQLException.class, factory::createConnection);
        assertTrue(e.getCause() instanceof PasswordException);
        assertThrows(IllegalStateException.class, () -> CirceExample.factory(circe, url, null));
    }
}
