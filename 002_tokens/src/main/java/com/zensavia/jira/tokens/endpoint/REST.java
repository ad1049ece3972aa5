/*
 * REST resource over the current Jira user's API tokens: list, create, delete one or delete all,
 * plus license status and server time. Each token operation looks up the logged-in user through
 * ComponentAccessor and passes that username to TokenDAO. Creation generates the secret with
 * TokensEncryption and stores it with the trimmed label and an optional expiry date from
 * integerToDate. The secret goes back to the caller in the response body.
 */
package com.zensavia.jira.tokens.endpoint;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.zensavia.jira.tokens.persistance.Token;
import com.zensavia.jira.tokens.persistance.TokenDAO;
import com.zensavia.jira.tokens.security.LicenseManager;
import com.zensavia.jira.tokens.security.TokensEncryption;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
public class REST {
    private static final Logger log = LoggerFactory.getLogger(REST.class);
    private final TokenDAO tokenDAO;
    private final LicenseManager licenseManager;

    @Inject
    public REST(TokenDAO tokenDAO,
                LicenseManager licenseManager) {
        log.debug("-------------< REST init >----------------");
        this.licenseManager = licenseManager;
        this.tokenDAO = tokenDAO;
    }

    /**
     * GET /rest/api-tokens/latest/
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTokens() {
        log.debug("GET: /rest/api-tokens/latest/");
        ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

        // Each stored Token is wrapped in a TokenBean for the JSON list; a user with no tokens
        // gets an empty array.
        Token[] tokens = tokenDAO.getUserTokens(loggedInUser.getUsername());
        List<TokenBean> beans = new ArrayList<>();
        for(Token t: tokens) {
            beans.add(new TokenBean(t));
        }

        return Response.ok(beans).build();
    }

    /**
     * POST  /rest/api-tokens/latest/
     */
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response createToken(LabelPassPair labelPassword) {
        log.debug("POST: /rest/api-tokens/latest/ label:{}", labelPassword.getLabel());
        // A missing label rejects the request with 400 before any token is generated or stored.
        if (labelPassword.getLabel() == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        // The generated secret is placed on the request object itself, which is later returned as
        // the response.
        labelPassword.setPasswordValue(TokensEncryption.generateToken());
        // The label, present as checked above, is trimmed. An expiration outside 1..10000 days, or
        // none at all, is passed on as null.
        Token t = tokenDAO.createToken(labelPassword.getLabel().trim(), loggedInUser.getUsername(),
                labelPassword.getPasswordValue(), integerToDate(labelPassword.getExpiration()));

        log.debug("created: {}({})", t.getDescription(), t.getKey());
        // Clearing the label leaves only passwordValue and expiration in the returned JSON, so the
        // response's main content is the secret.
        labelPassword.setLabel(null);
        return Response.ok(labelPassword).build();
    }

    /**
     * DELETE  /rest/api-tokens/latest/{id}
     */
    @DELETE
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteToken(@PathParam("id") String key) {
        log.debug("DELETE: /rest/api-tokens/latest/{}", key);
        ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

        // The owner's username goes with the key; a true result becomes 204 with no body, false
        // becomes 404.
        boolean status = tokenDAO.deleteTokenByKey(key, loggedInUser.getUsername());
        if (status) {
            log.debug("deleted: {}", key);
            return Response.status(Response.Status.NO_CONTENT).build();
        } else {
            log.debug("not found: {}", key);
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    /**
     * DELETE  /rest/api-tokens/latest/all
     */
    @DELETE
    @Path("all")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteAllToken() {
        log.debug("DELETE: /rest/api-tokens/latest/all");
        ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

        // Deletes one at a time from the user's current list; an empty list still answers 204.
        Token[] tokens = tokenDAO.getUserTokens(loggedInUser.getUsername());
        for(Token t: tokens) {
            tokenDAO.deleteToken(t);
            log.debug("deleted: {}({})", t.getDescription(), t.getKey() + ")");
        }

        return Response.status(Response.Status.NO_CONTENT).build();
    }
    
    @GET
    @Path("license")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getLicenseStatus() {
        // The body is the bare Boolean from LicenseManager.
        return Response.ok(licenseManager.isValid()).build();
    }

    @GET
    @Path("server-time")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getServerTime() {
        // The current server instant, serialized by the JSON provider.
        Date serverTime = new Date();
        return Response.ok(serverTime).build();
    }

    /**
     * Turns a day count into an expiry date counted from now, in the server's default time zone
     * and locale. Null, values below 1 and values above 10000 all return null.
     */
    public Date integerToDate(Integer expirationDays) {
        if (expirationDays == null) {
            log.debug("empty expiration date");
            return null;
        }
        if (expirationDays < 1 || expirationDays > 10000) {
            log.warn("expiration date could not be less then 1 or more then 10000");
            return null;
        }

        Calendar result = new GregorianCalendar();
        // Adding to DAY_OF_MONTH rolls over into later months and years: 30 days from 15 January
        // gives 14 February at the same time of day.
        result.add(Calendar.DAY_OF_MONTH, expirationDays);
        return result.getTime();
    }
}
