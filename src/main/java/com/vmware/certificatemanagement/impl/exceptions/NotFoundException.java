package com.vmware.certificatemanagement.impl.exceptions;

/**
 * Thrown when a certificate, key or directory entry that an operation needs does not exist.
 */
public class NotFoundException extends Exception {
    public NotFoundException() {
        super();
    }

    public NotFoundException(String message) {
        super(message);
    }
}
