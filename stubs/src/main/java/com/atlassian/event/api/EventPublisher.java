// Stand-in for the host's API: logs each event it is given.
package com.atlassian.event.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventPublisher {
    private static final Logger log = LoggerFactory.getLogger(EventPublisher.class);

    public void publish(Object event) {
        log.info("Event published: {}", event.getClass().getName());
    }
}
