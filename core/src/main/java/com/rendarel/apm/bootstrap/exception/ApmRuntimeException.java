/*
 * An unchecked exception that carries a message and no cause.
 */
package com.rendarel.apm.bootstrap.exception;

public class ApmRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ApmRuntimeException(String message) {
        super(message);
    }
}
