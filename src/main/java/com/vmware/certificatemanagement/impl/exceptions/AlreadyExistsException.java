package com.vmware.certificatemanagement.impl.exceptions;

/**
 * Thrown when the certificate to be set is already in place.
 */
public class AlreadyExistsException extends Exception {
    public AlreadyExistsException(String message) {
        super(message);
    }
}
