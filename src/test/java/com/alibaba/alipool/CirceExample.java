/*
 * Walks the factory through a password change on an H2 in-memory database and prints each step. A
 * Properties store holds an AES key and two encrypted password versions, and the database user
 * starts with the first. The factory connects, then the admin connection moves the database to
 * version 2, and it connects again. storeVersion, factory and setPassword are shared with the
 * factory test.
 */
package com.alibaba.alipool;

import com.alibaba.alipool.pwdgetter.circe.CirceCipherPasswordGetter;
import com.alibaba.alipool.pwdgetter.circe.CircePlainPasswordGetter;
import com.alibaba.circe.client.CirceData;
import com.alibaba.circe.client.CirceService;
import com.alibaba.circe.client.CirceServiceException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Properties;

/**
 * Example: does a connection pool's part over an H2 in-memory database whose user still has the
 * version 1 password while the key service already holds version 2.
 *
 */
public class CirceExample {

    static final String CIPHER_KEY = "db-password";
    static final String PLAIN_KEY = "db-key";

    public static void main(String[] args) throws Exception {
        Properties store = new Properties();
        // The 16-character AES key goes under PLAIN_KEY; CirceService reads the store on every
        // call.
        store.setProperty(PLAIN_KEY, "0123456789abcdef");
        CirceService circe = new CirceService(store);
        storeVersion(circe, store, 1, "first-secret");
        storeVersion(circe, store, 2, "second-secret");
        String url = "jdbc:h2:mem:example";
        // The first connection creates the database, and its user, with the version 1 password.
        Connection admin = DriverManager.getConnection(url, "app", "first-secret");
        Properties props = new Properties();
        props.setProperty("user", "app");
        CirceDriverConnectionFactory factory = factory(circe, url, props);
        // The database still refuses version 2, so this connection is expected to fall back to
        // first-secret.
        print("first connection", factory.createConnection(), props);
        setPassword(admin, "second-secret");
        System.out.println("database password changed to version 2");
        print("next connection", factory.createConnection(), props);
    }

    /** Encrypts the password with the key of PLAIN_KEY and stores it as that version of CIPHER_KEY. */
    static void storeVersion(CirceService circe, Properties store, int version, String password) throws CirceServiceException {
        CirceData data = new CirceData();
        data.setKeyName(PLAIN_KEY);
        data.setText(password);
        // Properties hold strings only, so the cipher is Base64-encoded, and CirceService.decrypt
        // decodes it; version 2 lands under "db-password.2".
        store.setProperty(CIPHER_KEY + "." + version, Base64.getEncoder().encodeToString(circe.encrypt(data).getBytes()));
    }

    static CirceDriverConnectionFactory factory(CirceService circe, String url, Properties props) {
        // The cipher getter fetches versions of CIPHER_KEY, and the plain getter decrypts them
        // with the key under PLAIN_KEY.
        return new CirceDriverConnectionFactory(new org.h2.Driver(), url, props,
                new CirceCipherPasswordGetter(circe, CIPHER_KEY), new CircePlainPasswordGetter(circe, PLAIN_KEY));
    }

    static void setPassword(Connection admin, String password) throws SQLException {
        // The password is bound as a parameter instead of being spliced into the SQL text.
        try (PreparedStatement st = admin.prepareStatement("ALTER USER app SET PASSWORD ?")) {
            st.setString(1, password);
            st.execute();
        }
    }

    private static void print(String step, Connection conn, Properties props) throws SQLException {
        // The existing conn is listed as a resource, so both the result set and then the
        // connection are closed.
        try (conn; ResultSet rs = conn.createStatement().executeQuery("SELECT CURRENT_USER")) {
            rs.next();
            System.out.println(step + ": SELECT CURRENT_USER gives " + rs.getString(1)
                    + ", password in use " + props.getProperty("password"));
        }
    }
}
