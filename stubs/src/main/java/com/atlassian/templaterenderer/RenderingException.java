// Stand-in for the host's API.
package com.atlassian.templaterenderer;

public class RenderingException extends Exception {
    public RenderingException(Throwable cause) {
        super(cause);
    }
}
