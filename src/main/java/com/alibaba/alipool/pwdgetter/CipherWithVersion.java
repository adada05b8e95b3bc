package com.alibaba.alipool.pwdgetter;

/**
 * the cipher password with version.
 * include cipher bytes and related version.
 * 
 *
 */
public class CipherWithVersion {

    /**
     * constructor.
     */
    public CipherWithVersion(byte[] cipher, Integer version) {
        super();
        // The array is stored as given, not copied, so later changes by the caller show through
        // getCipher. The version is boxed and may be null.
        this.cipher = cipher;
        this.version = version;
    }
    
    private byte[] cipher;
    private Integer version;
    /**
     * @return the cipher
     */
    public byte[] getCipher() {
        return cipher;
    }
    /**
     * @param cipherPassword the cipher to set
     */
    public void setCipher(byte[] cipherPassword) {
        this.cipher = cipherPassword;
    }
    /**
     * @return the version
     */
    public Integer getVersion() {
        return version;
    }
    /**
     * @param version the version to set
     */
    public void setVersion(Integer version) {
        this.version = version;
    }
}
