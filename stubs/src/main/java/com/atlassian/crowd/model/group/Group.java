// Stand-in for the host's API.
package com.atlassian.crowd.model.group;

public interface Group extends com.atlassian.crowd.embedded.api.Group {
}
