/*
 * Stand-in for the Circe key service client, which no registry serves, and for its server. It
 * reads its store on every call, so a caller can add a password version while it runs:
 *   <keyName>           = AES key of 16, 24 or 32 characters
 *   <keyName>.<version> = password cipher stored under that key name, Base64
 */
package com.alibaba.circe.client;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CirceService {

    public CirceService(Properties store) {
        this.store = store;
    }

    /**
     * With the data-with-version flag set, decrypts the bytes into text with the AES key stored
     * under the key name. Otherwise replies with the cipher stored under the key name at the asked
     * version, or at the highest stored one when no version is asked, and that version.
     */
    public CirceData decrypt(CirceData data) throws CirceServiceException {
        CirceData reply = new CirceData();
        if (data.isDataWithVersion()) {
            reply.setText(new String(crypt(Cipher.DECRYPT_MODE, data.getKeyName(), data.getBytes()), StandardCharsets.UTF_8));
            return reply;
        }
        Integer version = data.getVersion() != null ? data.getVersion() : latestVersion(data.getKeyName());
        String cipher = store.getProperty(data.getKeyName() + "." + version);
        if (cipher == null)
            throw new CirceServiceException("unknown key name " + data.getKeyName() + " version " + version);
        reply.setBytes(Base64.getDecoder().decode(cipher));
        reply.setVersion(version);
        return reply;
    }

    /**
     * Encrypts the text with the AES key stored under the key name into the bytes of the reply.
     */
    public CirceData encrypt(CirceData data) throws CirceServiceException {
        CirceData reply = new CirceData();
        reply.setBytes(crypt(Cipher.ENCRYPT_MODE, data.getKeyName(), data.getText().getBytes(StandardCharsets.UTF_8)));
        return reply;
    }

    private byte[] crypt(int mode, String keyName, byte[] input) throws CirceServiceException {
        String key = store.getProperty(keyName);
        if (key == null)
            throw new CirceServiceException("unknown key name " + keyName);
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new CirceServiceException("AES failed under key name " + keyName + ": " + e);
        }
    }

    private int latestVersion(String keyName) {
        int latest = 0;
        for (String name : store.stringPropertyNames())
            if (name.matches(Pattern.quote(keyName) + "\\.\\d+"))
                latest = Math.max(latest, Integer.parseInt(name.substring(keyName.length() + 1)));
        return latest;
    }

    private Properties store;
}
