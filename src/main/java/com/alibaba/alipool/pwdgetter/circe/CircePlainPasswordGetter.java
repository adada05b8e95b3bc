/*
 * Decrypts a password ciphertext into plaintext by sending a decrypt request to CirceService under
 * the configured key name and returning the response text. Service errors are rethrown as
 * PasswordException, which the connection factory turns into SQLException.
 */
package com.alibaba.alipool.pwdgetter.circe;

import com.alibaba.alipool.pwdgetter.PasswordException;
import com.alibaba.alipool.pwdgetter.PlainPasswordGetter;
import com.alibaba.circe.client.CirceData;
import com.alibaba.circe.client.CirceService;
import com.alibaba.circe.client.CirceServiceException;

public class CircePlainPasswordGetter implements PlainPasswordGetter {

    public CircePlainPasswordGetter(CirceService circeService, String plainKeyName) {
        this.plainKeyName = plainKeyName;
        this.circeService = circeService;
    }

    @Override
    public String getPlainPassword(byte[] cipherPassword)
            throws PasswordException {
        CirceData data = new CirceData();
        data.setKeyName(plainKeyName);
        data.setBytes(cipherPassword);
        // The request is flagged as data that carries its version.
        data.setDataWithVersion(true);
        CirceData decrypt = null;
        try {
            decrypt = circeService.decrypt(data);
        } catch (CirceServiceException e) {
            throw new PasswordException("circe service decrypt error!!!", e);
        }
        // Returned unchanged; a null text makes the factory keep the password already in its
        // properties.
        return decrypt.getText();
    }

    private String plainKeyName;
    private CirceService circeService;
}
