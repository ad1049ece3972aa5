/*
 * Builds the JSON/XML view of one stored token for the REST answer by copying six values from the
 * Token once, in the constructor. Later changes to the Token do not reach the bean. JAXB reads the
 * private fields directly, because each carries @XmlElement.
 */
package com.zensavia.jira.tokens.endpoint;

import com.zensavia.jira.tokens.persistance.Token;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A token as listed to its owner. The hash and the index are never sent.
 */
@XmlRootElement
public class TokenBean {
    @XmlElement
    private String description;

    @XmlElement
    private String key;

    @XmlElement
    private Date created;

    @XmlElement
    private Date lastUsage;

    @XmlElement
    private Integer usageCount;

    @XmlElement
    private Date expirationDate;

    public TokenBean(Token token) {
        this.description = token.getDescription();
        this.key = token.getKey();
        this.created = token.getCreated();
        this.lastUsage = token.getLastUsage();
        this.usageCount = token.getUsageCount();
        this.expirationDate = token.getExpirationDate();
    }
}
