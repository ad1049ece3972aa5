/*
 * Stores, finds and verifies user tokens through Active Objects. createToken saves only a bcrypt
 * hash of the plain token, along with an index computed from the username and token. checkToken
 * recomputes that index to narrow the candidate rows and then tests the candidate against each
 * stored hash. Keys identify tokens for lookup and deletion, and useToken records each successful
 * use. Usernames are stored and queried in lower case.
 */
package com.zensavia.jira.tokens.persistance;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.zensavia.jira.tokens.security.TokensEncryption;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class TokenDAO {

    private static final Logger log = LoggerFactory.getLogger(TokenDAO.class);

    @ComponentImport
    private final ActiveObjects ao;


    @Inject
    public TokenDAO(ActiveObjects ao) {
        this.ao = ao;
        log.debug("TokenManager initialized with AO {}", ao);
    }

    /**
     * Returns the lowest-ID row with this key, or null when none matches.
     */
    public Token getToken(String key) {
        Token[] tokens = ao.executeInTransaction(() -> ao.find(
                Token.class,
                Query.select().where("KEY = ?", key).order("ID")
        ));
        if(tokens.length > 0) {
            return tokens[0];
        }
        return null;
    }

    /**
     * The username must not be null, because it is lower-cased before the query. An unknown user
     * yields an empty array.
     */
    public Token[] getUserTokens(String username) {
        return ao.executeInTransaction(() -> ao.find(
                Token.class,
                Query.select().where("USERNAME = ?", username.toLowerCase()).order("ID")
        ));
    }

    /**
     * Returns only the rows whose index matches. If none do, it returns every token of the user,
     * so the hash comparison still covers all of them.
     */
    public Token[] getUserTokens(String username, long index) {
        Token[] indexedToken = ao.executeInTransaction(() -> ao.find(
            Token.class,
            Query.select().where("USERNAME = ? AND INDEX = ?", username.toLowerCase(), index).order("ID")
        ));

        if(indexedToken.length > 0) {
            return indexedToken;
        }

        // No token matches the index: fall back to all tokens of the user
        return getUserTokens(username);
    }

    /**
     * The plain token is never stored, only its hash and index. The key is built from the username
     * as given, while the stored username is lower-cased.
     */
    public Token createToken(String description, String username, String plainToken, Date expirationDate) {
        return ao.executeInTransaction(() -> {
            Token token = ao.create(Token.class);
            token.setDescription(description);
            token.setLastUsage(null);
            token.setUsername(username.toLowerCase());
            token.setToken(TokensEncryption.hashToken(plainToken));
            token.setCreated(new Date());
            token.setKey(TokensEncryption.generateKeyForToken(username));
            token.setUsageCount(0);
            token.setExpirationDate(expirationDate);
            token.setIndex(TokensEncryption.getPasswordIndex(username, plainToken));
            token.save();
            return token;
        });
    }

    /**
     * Deletes only when the key exists and belongs to this user, compared in any letter case. A
     * key owned by another user returns false.
     */
    public boolean deleteTokenByKey(String key, String username) {
        return ao.executeInTransaction(() -> {
            Token token = getToken(key);
            if(token == null) {
                return false;
            }
            if (!token.getUsername().equalsIgnoreCase(username)) {
                return false;
            }
            ao.delete(token);
            return true;
        });
    }

    /**
     * A null token returns false instead of throwing.
     */
    public boolean deleteToken(Token token) {
        return ao.executeInTransaction(() -> {
            if(token == null) {
                return false;
            }
            ao.delete(token);
            return true;
        });
    }

    /**
     * Returns the first token, in ID order, whose bcrypt hash accepts the candidate, or null. For
     * example, if two rows share the index, each is checked in turn.
     */
    public Token checkToken(String username, String tokenCandidate) {
        long index = TokensEncryption.getPasswordIndex(username, tokenCandidate);
        List<Token> tokens = Arrays.asList(getUserTokens(username, index));

        return tokens.stream()
                .filter(t -> TokensEncryption.checkToken(tokenCandidate, t.getToken()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Stamps the current time and adds one to the count. A null count counts as 0, so the first
     * use stores 1.
     */
    public void useToken(Token token) {
        token.setLastUsage(new Date());
        int currentUsageCount = Optional.ofNullable(token.getUsageCount()).orElse(0);
        token.setUsageCount(currentUsageCount + 1);
        token.save();
    }

}
