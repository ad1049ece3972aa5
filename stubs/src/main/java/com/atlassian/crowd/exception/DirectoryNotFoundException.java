// Stand-in for the host's API.
package com.atlassian.crowd.exception;

public class DirectoryNotFoundException extends Exception {
}
