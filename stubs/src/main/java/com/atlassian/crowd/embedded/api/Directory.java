// Stand-in for the host's API: a user directory and the operations it allows.
package com.atlassian.crowd.embedded.api;

import java.util.Set;

public class Directory {
    private final Long id;
    private final String name;
    private final Set<OperationType> allowedOperations;

    public Directory(Long id, String name, Set<OperationType> allowedOperations) {
        this.id = id;
        this.name = name;
        this.allowedOperations = allowedOperations;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Set<OperationType> getAllowedOperations() {
        return allowedOperations;
    }
}
