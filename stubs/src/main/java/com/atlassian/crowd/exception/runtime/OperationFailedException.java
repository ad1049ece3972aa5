// Stand-in for the host's API.
package com.atlassian.crowd.exception.runtime;

public class OperationFailedException extends RuntimeException {
    public OperationFailedException(Throwable cause) {
        super(cause);
    }
}
