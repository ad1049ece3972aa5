/*
 * Defines the Active Objects entity for one stored user token. TokenDAO fills it with a
 * lower-cased username, a bcrypt hash of the token, a generated key, usage data, an optional
 * expiration date and a number derived from the username and plain token.
 */
package com.zensavia.jira.tokens.persistance;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;

/**
 * The composite username-plus-index lets lookups narrow the candidate rows before the slow hash
 * check, and the single-column index serves queries by username alone.
 */
@Indexes({
        @Index(name = "username", methodNames = "getUsername"),
        @Index(name = "usernameIndex", methodNames = { "getUsername", "getIndex" })
})
public interface Token extends Entity {

    void setUsername(String username);
    String getUsername();

    void setDescription(String description);
    String getDescription();

    void setToken(String token);
    String getToken();

    void setLastUsage(Date lastUsage);
    Date getLastUsage();

    void setCreated(Date created);
    Date getCreated();

    void setKey(String key);
    String getKey();

    // This is Integer rather than int, so it may be null, and useToken counts null as zero.
    void setUsageCount(Integer usageCount);
    Integer getUsageCount();

    void setExpirationDate(Date date);
    Date getExpirationDate();

    void setIndex(long index);
    long getIndex();

}
