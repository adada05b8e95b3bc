/*
 * Stand-in for the Circe key service client, which no registry serves: the error of CirceService.
 */
package com.alibaba.circe.client;

public class CirceServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public CirceServiceException(String message) {
        super(message);
    }
}
