// Stand-in for the host's API.
package com.atlassian.crowd.exception;

public class UserNotFoundException extends Exception {
}
