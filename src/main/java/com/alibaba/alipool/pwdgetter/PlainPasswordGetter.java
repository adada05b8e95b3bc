package com.alibaba.alipool.pwdgetter;

/**
 * The PlainPasswordGetter interface.
 * The class which implements this interface can get plaintext password from cipher based decrypt algorithm.
 * 
 *
 */
public interface PlainPasswordGetter {

    /**
     * get plain password from cipher based decrypt algorithm.
     * user can use circe or any other decrypt algorithm.
     * @param cipherPassword the cipher password bytes
     * @return the plaintext password
     * @throws PasswordException if the password can not be decrypted
     */
    public String getPlainPassword(byte[] cipherPassword) throws PasswordException;
}
