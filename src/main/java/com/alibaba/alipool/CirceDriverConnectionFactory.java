/*
 * Creates JDBC connections through a Driver, putting into the connection properties a password
 * whose ciphertext comes from the cipher getter and whose plaintext comes from the plain getter.
 * The first call runs under the object's lock and finds a password version that connects, falling
 * back to the previous version when the latest fails, then records it in _version. Later calls
 * fetch the latest ciphertext again. When its version is newer than _version, the new password is
 * tested on a throwaway connection over a separate property copy and is written into _props only
 * if it works. _first, _version and _props are shared by all threads that use the factory.
 */
package com.alibaba.alipool;

import com.alibaba.alipool.internal.dbcp.ConnectionFactory;
import com.alibaba.alipool.pwdgetter.CipherPasswordGetter;
import com.alibaba.alipool.pwdgetter.CipherWithVersion;
import com.alibaba.alipool.pwdgetter.PasswordException;
import com.alibaba.alipool.pwdgetter.PlainPasswordGetter;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Creates connections through a JDBC Driver, with the password fetched
 * and decrypted by the configured password getters.
 *
 */
public class CirceDriverConnectionFactory implements ConnectionFactory {
    
    /**
     * copyProperties throws IllegalStateException on null props, so no factory exists without
     * properties; _propsCopy holds the entries as they were at construction.
     */
    public CirceDriverConnectionFactory(Driver driver, String connectUri, Properties props, CipherPasswordGetter cipherPwdGetter, PlainPasswordGetter plainPwdGetter) {
        _driver = driver;
        _connectUri = connectUri;
        _props = props;
        copyProperties(props);
        _cipherPwdGetter = cipherPwdGetter;
        _plainPwdGetter = plainPwdGetter;
    }

    /**
     * Each call returns a fresh driver connection; on the first successful call that connection
     * also fixes which password version _version records.
     */
    public Connection createConnection() throws SQLException {
        Connection conn = null;
        // The search runs under the lock, so concurrent first calls don't overwrite each other's
        // password in props; a thread that waited finds _first cleared and takes the later path.
        if(_first) { synchronized (this) { if(_first) {//first connection: find out which password version works
            CipherWithVersion cipherWithVersion = null;
            String password = null;
            try {
                cipherWithVersion = _cipherPwdGetter.getCipherPassword();
            } catch (PasswordException e) {
                throw new SQLException("can not get the latest password ciphertext form cipherPasswordGetter!", e);
            }
            try {
                password = _plainPwdGetter.getPlainPassword(cipherWithVersion.getCipher());
            } catch (PasswordException e) {
                throw new SQLException("can not get the latest password plaintext from plainPasswordGetter!", e);
            }
            // Example: if the latest version 3 fails, version 2 is tried, and if that also fails,
            // version 3 is tried once more; at version 1 or below there is no earlier version, so
            // the failure is thrown at once.
            Integer version = cipherWithVersion.getVersion();
            try {
                // A null plaintext leaves whatever password props already held.
                if(password != null)
                    _props.put(KEY_PASSWORD, password);
                conn = _driver.connect(_connectUri, _props);
                // _version is set only after the driver has accepted the password.
                _version = version;
            } catch (SQLException e) {
                if(version <= 1)
                    throw new SQLException("validate the latest password failed, password version is " + version, e);
                //fall back to the previous password version
                CipherWithVersion preCipherWithVersion = null;
                String prePassword = null;
                try {
                    // Fetches the ciphertext exactly one version below the latest.
                    preCipherWithVersion = _cipherPwdGetter.getCipherPassword(version - 1);
                } catch (PasswordException pe) {
                    throw new SQLException("can not get password ciphertext (version is " + (version - 1) + ") form cipherPasswordGetter!", pe);
                }
                try {
                    prePassword = _plainPwdGetter.getPlainPassword(preCipherWithVersion.getCipher());
                } catch (PasswordException pe) {
                    throw new SQLException("can not get password plaintext (cipher version is " + (version - 1) + ") form plainPasswordGetter!", pe);
                }
                try {
                    if(prePassword != null)
                        _props.put(KEY_PASSWORD, prePassword);
                    conn = _driver.connect(_connectUri, _props);
                    _version = version - 1;
                } catch (SQLException e1) {
                    //previous version failed too, retry with the latest password
                    try {
                        // A second try with the latest password covers a first failure that was
                        // not caused by the password itself.
                        if(password != null)
                            _props.put(KEY_PASSWORD, password);
                        conn = _driver.connect(_connectUri, _props);
                        _version = version;
                    } catch (SQLException e2) {
                        throw new SQLException("validate the latest password failed again, password version is " + version, e2);
                    }
                }
            }
            // Any thrown SQLException skips this, so _first stays true and the next call repeats
            // the whole search.
            _first = false;
            return conn;
        }}}
        // Steady-state path, taken without the lock for every call after the first.
        CipherWithVersion cipherWithVersion = null;
        try {
            cipherWithVersion = _cipherPwdGetter.getCipherPassword();
        } catch (PasswordException e1) {
            // If the latest ciphertext can't be fetched, the error is only printed and the current
            // password is used, so an unavailable password service doesn't stop new connections.
            System.out.println("can not get the latest password ciphertext!" + " use old password to create connection. " 
                    + "Exception info: " + e1.getMessage() + (e1.getCause() == null ? "" : e1.getCause().getMessage()));
            return _driver.connect(_connectUri, _props);
        }
        // Only a strictly newer version is decrypted; an equal or older one goes straight to the
        // final connect.
        if(cipherWithVersion.getVersion() > _version){
            String newPassword = null;
            try {
                // Decryption runs outside the lock, and unlike a failed fetch, its failure reaches
                // the caller.
                newPassword = _plainPwdGetter.getPlainPassword(cipherWithVersion.getCipher());
            } catch (PasswordException e1) {
                throw new SQLException("can not get password plaintext (cipher version is " + cipherWithVersion.getVersion() + ") form plainPasswordGetter!", e1);
            }
            synchronized (this) {
                // Checked again because another thread may have adopted this version while this
                // one waited for the lock.
                if(cipherWithVersion.getVersion() > _version) {
                    boolean newPasswordOK = true;
                    try {
                        // validate uses _propsCopy, so a rejected new password never replaces the
                        // working one in _props.
                        validate(newPassword);
                    } catch (SQLException e) {
                        newPasswordOK = false;
                        try {
                            // When the new password fails but the old one still connects, that
                            // connection is returned without changing _version, so the next call
                            // tries the new version again.
                            return _driver.connect(_connectUri, _props);
                        } catch (SQLException e1) {
                            //try again 
                            newPasswordOK = true;
                            // Both passwords failed, so the new one gets one more test and is
                            // adopted if it now succeeds.
                            try {
                                validate(newPassword);
                            } catch (SQLException e2) {
                                newPasswordOK = false;
                            }
                        }
                    }
                    // Example: _version 2 and a valid version 3 make _props hold password 3 and
                    // _version 3; if both tests failed, the final connect below uses the old
                    // password and its SQLException reaches the caller.
                    if(newPasswordOK) {
                        _props.put(KEY_PASSWORD, newPassword);
                        _version = cipherWithVersion.getVersion();
                        System.out.println("new password ok, password version is " + _version);
                    }
                }
            }
        }
        return _driver.connect(_connectUri, _props);
    }
    
    /**
     * Opens and immediately closes a test connection; a driver rejection propagates as the
     * SQLException that marks the password bad.
     */
    private void validate(String password) throws SQLException {
        _propsCopy.put(KEY_PASSWORD, password);
        Connection conn = null;
        try{
            conn = _driver.connect(_connectUri, _propsCopy);
        } finally{
            if(conn != null) {
                conn.close();
                conn = null;
            }
        }
    }
    
    static final String KEY_PASSWORD = "password";
    static final String KEY_CIRCE_VERSION = "circe_version";
    
    /**
     * Copies each entry of props into _propsCopy, so the props passed to validate start with the
     * same entries as _props.
     */
    private void copyProperties(Properties props) {
        if(props == null)
            throw new IllegalStateException("connection Properties can not be null.");
        Enumeration<Object> keys = props.keys();
        while(keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = props.get(key);
            _propsCopy.put(key, value);
        }
    }
    
    /** Driver to use for creating connections */
    protected Driver _driver = null;
    
    /** Connect string for connections created by this factory */
    protected String _connectUri = null;
    
    /** Connection properties passed to driver.connect */
    protected Properties _props = null;
    
    /**
     * Written only by validate, apart from the copy made at construction.
     */
    private Properties _propsCopy = new Properties();
    
    private PlainPasswordGetter _plainPwdGetter = null;
    
    private CipherPasswordGetter _cipherPwdGetter = null;
    
    /**
     * Volatile so the unlocked check at the start of createConnection sees the cleared flag.
     */
    private volatile boolean _first = true;
    /**
     * Stays 0 until the first successful connection.
     */
    private volatile int _version;
    
    @Override
    public String toString(){
        // The password written into props is masked.
        Properties shown = _props == null ? null : (Properties) _props.clone();
        if(shown != null)
            shown.replace(KEY_PASSWORD, "******");
        // Works on a clone so masking never alters the live properties; replace changes only an
        // existing password entry.
        return getClass().getName() + " [" + String.valueOf(_driver) + ";" +
               String.valueOf(_connectUri) + ";" + String.valueOf(shown) + "]";
    }
}
