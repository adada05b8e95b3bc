package com.alibaba.alipool.pwdgetter;

/**
 * Thrown by the password getters when a cipher or plaintext password can not be obtained.
 *
 */
public class PasswordException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * constructor.
     */
    public PasswordException(String message, Throwable cause) {
        super(message, cause);
    }
}
