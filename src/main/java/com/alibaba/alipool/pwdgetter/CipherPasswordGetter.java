package com.alibaba.alipool.pwdgetter;

/**
 * The CipherPasswordGetter interface which can get the cipher password.
 * 
 *
 */
public interface CipherPasswordGetter {

    /**
     * get cipher password (latest version).
     * @return CipherWithVersion : cipher password with it"s version. 
     * @throws PasswordException if the cipher password can not be obtained
     */
    public CipherWithVersion getCipherPassword() throws PasswordException;
    
    /**
     * get cipher password with version.
     * @param version the password version to get
     * @return CipherWithVersion cipher password with it"s version.
     * @throws PasswordException if the cipher password can not be obtained
     */
    public CipherWithVersion getCipherPassword(int version) throws PasswordException;
    
}
