/*
 * Fetches a password ciphertext and its version from a CirceService by sending it a decrypt
 * request for the configured key name. The response bytes become the ciphertext and the response
 * version becomes its version. The no-argument method takes the version the service returns, while
 * the other method asks for a given version. Service errors are rethrown as PasswordException.
 */
package com.alibaba.alipool.pwdgetter.circe;

import com.alibaba.alipool.pwdgetter.CipherPasswordGetter;
import com.alibaba.alipool.pwdgetter.CipherWithVersion;
import com.alibaba.alipool.pwdgetter.PasswordException;
import com.alibaba.circe.client.CirceData;
import com.alibaba.circe.client.CirceService;
import com.alibaba.circe.client.CirceServiceException;

public class CirceCipherPasswordGetter implements CipherPasswordGetter{

    public CirceCipherPasswordGetter(CirceService circeService, String cipherKeyName) {
        this.cipherKeyName = cipherKeyName;
        this.circeService = circeService;
    }

    @Override
    public CipherWithVersion getCipherPassword() throws PasswordException{
        CirceData data = new CirceData();
        data.setKeyName(cipherKeyName);
        // The request carries this fixed text; the cipher is read from the response bytes.
        data.setText("xxx");
        CirceData decrypt = null;
        try {
            decrypt = circeService.decrypt(data);
        } catch (CirceServiceException e) {
            throw new PasswordException("circe service decrypt error!!!", e);
        }
        // The version comes from the response, not from the request.
        return new CipherWithVersion(decrypt.getBytes(), decrypt.getVersion());
    }

    @Override
    public CipherWithVersion getCipherPassword(int version)
            throws PasswordException {
        CirceData data = new CirceData();
        data.setKeyName(cipherKeyName);
        data.setText("xxx");
        // Asks the service for this exact version instead of its current one.
        data.setVersion(version);
        CirceData decrypt = null;
        try {
            decrypt = circeService.decrypt(data);
        } catch (CirceServiceException e) {
            throw new PasswordException("circe service decrypt error!!!", e);
        }
        return new CipherWithVersion(decrypt.getBytes(), decrypt.getVersion());
    }
    
    private String cipherKeyName;
    private CirceService circeService;
}
