// Stand-in for the host's API.
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
}
