// Stand-in for the host's API.
package com.atlassian.crowd.embedded.impl;

import com.atlassian.crowd.model.group.Group;

/**
 * Holds only a name, unlike Crowd's ImmutableGroup, which also carries a directory id and group
 * type.
 */
public class ImmutableGroup implements Group {
    private final String name;

    public ImmutableGroup(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
