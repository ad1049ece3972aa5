/*
 * Servlet filter that lets a request with no logged-in user authenticate with a username and API
 * token, taken either from a JSON body posted to the REST session endpoint or from a Basic
 * Authorization header. doFilter extracts the pair, loginWithUsernameAndToken checks the user,
 * token, license and expiry, and loginUser establishes the session through Seraph's
 * DefaultAuthenticator by reflection or, when that authenticator is unavailable, by setting
 * session attributes directly. Successful session-endpoint posts are answered here with a JSON
 * session description. Other requests continue down the chain unless the 403 path applies. A
 * static flag, loaded from global plugin settings in init, governs whether passwords of non-token
 * length are tried and then rejected with 403.
 */
package com.zensavia.jira.tokens.filters;

import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.login.LoginStore;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.zensavia.jira.tokens.filters.dto.AuthInfo;
import com.zensavia.jira.tokens.filters.dto.Session;
import com.zensavia.jira.tokens.filters.wrappers.CachedBodyRequestWrapper;
import com.zensavia.jira.tokens.filters.wrappers.RemoveAuthHeaderRequestWrapper;
import com.zensavia.jira.tokens.persistance.Token;
import com.zensavia.jira.tokens.persistance.TokenDAO;
import com.zensavia.jira.tokens.security.LicenseManager;
import com.zensavia.jira.tokens.security.TokensEncryption;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class TokenFilter implements Filter {

  private static final Logger log = LoggerFactory.getLogger(TokenFilter.class);
  private static final String PLUGIN_STORAGE_KEY = "com.zensavia.jira.tokens";
  /**
   * Global plugin setting read in init. Its stored string is parsed with Boolean.parseBoolean, so
   * anything but a case-insensitive "true" yields false.
   */
  private static final String ENABLE_PASS_AUTH_KEY =
      PLUGIN_STORAGE_KEY + ".enablepasswordauth";
  /**
   * Static, so one value is shared by every filter instance and can be changed at runtime through
   * setIsPassAuthKeyEnabled. When true, Basic credentials of any length are tried, and a failed
   * login with no matching token gets a 403. When false, only passwords of
   * TokensEncryption.TOKEN_LENGTH are tried.
   */
  private static boolean isPassAuthKeyEnabled = false;

  @ComponentImport
  private final UserManager userManager;
  @ComponentImport
  private final LoginService loginService;
  @ComponentImport
  private final PluginSettingsFactory pluginSettingsFactory;
  @ComponentImport
  private final JiraAuthenticationContext authenticationContext;
  private final TokenDAO tokenDAO;
  /**
   * Looked up through ComponentAccessor rather than injected, and may be null, which
   * loginWithUsernameAndToken checks before recording a login.
   */
  private final LoginStore loginStore;
  private final LicenseManager licenseManager;
  /**
   * Null when Seraph's configured authenticator is not a DefaultAuthenticator; loginUser then
   * falls back to sessionAuth.
   */
  private final DefaultAuthenticator authenticator;

  @Inject
  public TokenFilter(UserManager userManager,
                     TokenDAO tokenDAO,
                     JiraAuthenticationContext authenticationContext,
                     LoginService loginService,
                     PluginSettingsFactory pluginSettingsFactory,
                     LicenseManager licenseManager) {
    this.tokenDAO = tokenDAO;
    this.userManager = userManager;
    this.loginService = loginService;
    this.licenseManager = licenseManager;
    this.pluginSettingsFactory = pluginSettingsFactory;
    this.authenticationContext = authenticationContext;

    this.loginStore = ComponentAccessor.getComponent(LoginStore.class);
    final Authenticator originalAuthenticator =
        SecurityConfigFactory.getInstance().getAuthenticator();

    // The reflective call in loginUser targets a DefaultAuthenticator method, so an authenticator
    // of any other type is not kept.
    if (!(originalAuthenticator instanceof DefaultAuthenticator)) {
      authenticator = null;
      log.error("Wrong authenticator type. Waiting default instead of {}",
          originalAuthenticator.getClass().getCanonicalName());
    } else {
      authenticator = (DefaultAuthenticator) originalAuthenticator;
    }
  }

  @Override
  public void init(final FilterConfig filterConfig) {
    log.debug("-------------< TokenFilter init >----------------");

    PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
    // Overwrites the static flag only when the setting exists; otherwise the previous value stays,
    // which is false initially or whatever the setter stored.
    if (pluginSettings.get(ENABLE_PASS_AUTH_KEY) != null) {
      isPassAuthKeyEnabled = Boolean.parseBoolean((String) pluginSettings.get(ENABLE_PASS_AUTH_KEY));
    }
  }

  @Override
  public void destroy() {
    log.debug("-------------< TokenFilter destroy >----------------");
  }

  @Override
  public void doFilter(ServletRequest request,
                       final ServletResponse response, final FilterChain chain)
      throws IOException, ServletException {

    if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
      final HttpServletRequest httpServletRequest = (HttpServletRequest) request;
      final HttpServletResponse httpServletResponse = (HttpServletResponse) response;

      // Acts only when the container has no authenticated user yet; already-authenticated requests
      // go straight to the chain.
      if (httpServletRequest.getRemoteUser() == null) {

        UsernameTokenPair usernameTokenPair = null;

        if (isSessionEndpoint(httpServletRequest)) {
          log.trace("Session Endpoint");
          // The request variable is reassigned to this wrapper and the body is read from it, so
          // the wrapper is what reaches the chain if login fails. Malformed JSON makes readValue
          // throw an IOException, which propagates out of doFilter.
          request = new CachedBodyRequestWrapper(httpServletRequest);
          String body = request.getReader().lines()
              .collect(Collectors.joining(System.lineSeparator()));
          ObjectMapper mapper = new ObjectMapper();
          usernameTokenPair = mapper.readValue(body, UsernameTokenPair.class);
        } else {
          log.trace("Basic auth");

          logHeaders(httpServletRequest, false);
          String authHeader = httpServletRequest.getHeader("Authorization");
          // The scheme is the first space-separated part, compared ignoring case, so "basic x" and
          // "Basic x" both qualify.
          if (StringUtils.isNotEmpty(authHeader) && "basic".equalsIgnoreCase(authHeader.split(" ")[0])) {
            String decodedAuthHeader = "";
            // The catch covers both invalid Base64 and a header with no second part, where index 1
            // is missing. Either way decodedAuthHeader stays empty and the colon check below
            // rejects it.
            try {
              decodedAuthHeader = new String(
                  Base64.getDecoder().decode(authHeader.split(" ")[1]));
            } catch (Exception e) {
              log.debug("Basic Authorization header doesn't contain valid Base64 string");
            }
            log.trace("Decoded auth header length: [{}]", decodedAuthHeader.length());
            // Limit 2 keeps any further colons in the password: "user:a:b" gives username "user"
            // and password "a:b". Both parts are then trimmed.
            String[] authParts = decodedAuthHeader.split(":", 2);
            if (authParts.length == 2) {
              String username = authParts[0].trim();
              String password = authParts[1].trim();
              if (!StringUtils.isEmpty(username)) {
                // Example: with the flag false, a password whose length differs from TOKEN_LENGTH
                // is logged and skipped. The pair stays null, so this filter leaves the request
                // unauthenticated.
                if (!StringUtils.isEmpty(password) && (password.length() == TokensEncryption.TOKEN_LENGTH || isPassAuthKeyEnabled)) {
                  usernameTokenPair = new UsernameTokenPair(username, password);
                } else {
                  log.debug("Token length check failed. Skip");
                }
              } else {
                log.debug("Username [{}] is empty", username);
              }
            } else {
              log.debug("Basic Auth header does not have ':' symbol, or empty");
            }
          }
        }
        if (usernameTokenPair == null) {
          log.debug("Username and token (password) was not initialized");
        } else if (!usernameTokenPair.notEmpty()) {
          log.debug("Username or token (password) empty");
        } else {
          boolean loggedIn = loginWithUsernameAndToken(usernameTokenPair, httpServletRequest,
              httpServletResponse);

          if (loggedIn) {
            // Wrapped again from the original httpServletRequest, so after a token login the chain
            // receives this wrapper and not the cached-body one.
            request = new RemoveAuthHeaderRequestWrapper(httpServletRequest);
            if (isSessionEndpoint(httpServletRequest)) {
              // Session-endpoint posts are answered here with the JSON session description, and
              // the chain is not invoked.
              composeResponse(httpServletRequest, httpServletResponse, usernameTokenPair.getUsername());
              return;
            }
          } else {
            // The token is looked up a second time, after loginWithUsernameAndToken already did
            // so, to choose between the 403 and passing the request on.
            Token t = tokenDAO.checkToken(usernameTokenPair.getUsername(), usernameTokenPair.getPassword());
            if (t == null && isPassAuthKeyEnabled) {
              // Built from the request scheme, the client-supplied Host header and the context
              // path, so it names the host the client addressed.
              String profileUrl =
                  httpServletRequest.getScheme() + "://"
                      + httpServletRequest.getHeader("Host") +
                      httpServletRequest.getContextPath()
                      + "/secure/ViewProfile.jspa";
              httpServletResponse.sendError(HttpServletResponse.SC_FORBIDDEN,
                  "Password authentication is disabled by System Admin. Please use an API Token " +
                      "instead of a password: "  + profileUrl);
              return;
            }
          }
        }
      }
    }

    // Reached for non-HTTP requests, already-authenticated requests, failed extraction, successful
    // non-session logins, and failed logins that do not trigger the 403.
    chain.doFilter(request, response);
  }

  /**
   * Trace-only. With full false each header value is masked through maskStringValue. Only with
   * full true are request parameters and session attributes also logged.
   */
  private void logHeaders(HttpServletRequest httpServletRequest, boolean full) {
    if (!log.isTraceEnabled()) {
      return;
    }

    log.trace("URL: {}", httpServletRequest.getRequestURI());

    Enumeration<String> headerNames = httpServletRequest.getHeaderNames();
    // Logs whether any headers exist, as a boolean, not how many.
    log.trace("Request Headers: {}", headerNames.hasMoreElements());
    while (headerNames.hasMoreElements()) {
      String name = headerNames.nextElement();
      String value = httpServletRequest.getHeader(name);
      value = full ? value : maskStringValue(value);
      log.trace("[header] {}:{}", name, value);
    }
    if (full) {
      printRequestParameters(httpServletRequest);
      // getSession() creates a session if none exists, so full logging can have that side effect.
      printSessionAttributes(httpServletRequest.getSession());
    }
  }

  private void printRequestParameters(HttpServletRequest httpServletRequest) {
    Enumeration<String> params = httpServletRequest.getParameterNames();
    log.trace("Request Parameters: {}", params.hasMoreElements());
    while (params.hasMoreElements()) {
      String paramName = params.nextElement();
      log.trace("[request] {}:{}", paramName, httpServletRequest.getParameter(paramName));
    }
  }

  private void printSessionAttributes(HttpSession session) {
    Enumeration<String> attributes = session.getAttributeNames();
    log.trace("Session Attributes: {}", attributes.hasMoreElements());
    while (attributes.hasMoreElements()) {
      String attribute = attributes.nextElement();
      log.trace("[session] {}:{}", attribute, session.getAttribute(attribute));
    }
  }

  /**
   * Keeps the first ten characters and replaces each later one with an asterisk, so length is
   * preserved. A 14-character value becomes its first 10 characters plus 4 asterisks, and a value
   * of 10 or fewer characters is returned unchanged.
   */
  private String maskStringValue(String value) {
    int showChars = 10;
    String asterisks = "";
    if (value.length() > showChars) {
      // The new char array is filled with '\0', which replace turns into asterisks.
      asterisks = new String(new char[value.length() - showChars]).replace('\0', '*');
    }
    return value.substring(0, Math.min(showChars, value.length())) + asterisks;
  }

  /**
   * Returns true only when every check passes and loginUser succeeds. The checks run in order:
   * user exists, user active, token matches, license valid, token not expired. The first failure
   * is logged and yields false.
   */
  private boolean loginWithUsernameAndToken(final UsernameTokenPair usernameToken,
                                            final HttpServletRequest httpServletRequest,
                                            final HttpServletResponse httpServletResponse) {
    boolean loggedIn = false;
    final ApplicationUser user = userManager.getUserByName(usernameToken.getUsername());
    log.debug("User:{}", user);

    // Looked up before the user checks, so it runs even for unknown or inactive users.
    final Token t = tokenDAO.checkToken(usernameToken.getUsername(), usernameToken.getPassword());

    if (user == null) {
      log.warn("Somebody try to login via non-existent user [{}]", usernameToken.getUsername());
    } else if (!user.isActive()) {
      log.warn("Somebody try to login via inactive user [{}]", usernameToken.getUsername());
    } else if (t == null) {
      log.debug("Invalid token for [{}]. It's ok because it might be a password.", user);
      // A token miss is not an error by itself, since the credential may be a password; it is
      // logged as a rejection only when the flag is set.
      if (isPassAuthKeyEnabled) {
        log.warn("Invalid Token. User [{}] was not logged in. Password authentication is disabled by System Admin", user);
      }
    } else if (!licenseManager.isValid()) {
      log.warn("User [{}] cannot use API Token. License for API Tokens plugin is not valid", user);
    } else if (isTokenExpired(t)) {
      log.warn("API Token for [{}] is Expired", user);
    } else {
      loggedIn = loginUser(httpServletRequest, httpServletResponse, user);
      if (loggedIn) {
        // Token usage and the successful login attempt are recorded only after the session is
        // established.
        tokenDAO.useToken(t);
        if (loginStore != null) {
          loginStore.recordLoginAttempt(user, true);
        } else {
          log.warn("loginStore is null");
        }
        log.info("{} has been authenticated via API Token ({})", user, t.getKey());
      }
    }
    return loggedIn;
  }

  /**
   * Writes status 200 with JSON built by prepareAuthInfo. An IOException while serializing or
   * writing is printed and swallowed, so doFilter still returns without calling the chain.
   */
  private void composeResponse(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String username) {
    try {
      httpServletResponse.setStatus(HttpServletResponse.SC_OK);
      httpServletResponse.setContentType("application/json");
      httpServletResponse.setCharacterEncoding("UTF-8");
      ObjectMapper mapper = new ObjectMapper();
      String responseBody = mapper.writeValueAsString(prepareAuthInfo(httpServletRequest, username));
      httpServletResponse.getWriter().write(responseBody);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private AuthInfo prepareAuthInfo(HttpServletRequest httpServletRequest, String username) {
    // getSession(false) does not create a session. It relies on one existing, and every path where
    // loginUser returns true has gone through sessionAuth, which creates it.
    Session session = new Session("JSESSIONID", httpServletRequest.getSession(false).getId());
    return new AuthInfo(session, loginService.getLoginInfo(username));
  }

  private boolean isSessionEndpoint(HttpServletRequest servletRequest) {
    // Strips the context path before comparing: URI /jira/rest/auth/1/session with context path
    // /jira yields /rest/auth/1/session. Only POST matches, and the path comparison ignores case.
    String path = servletRequest.getRequestURI().substring(servletRequest.getContextPath().length());
    return ("/rest/auth/1/session".equalsIgnoreCase(path) || "/rest/auth/latest/session".equalsIgnoreCase(path)) &&
        "POST".equalsIgnoreCase(servletRequest.getMethod());
  }

  /**
   * Returns true when the user's session is established. It returns false on a false result or on
   * any reflective failure, each of which is logged.
   */
  private boolean loginUser(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, ApplicationUser user) {
    try {
      if (authenticator == null) {
        return sessionAuth(httpServletRequest, user);
      }

      Class<?> defaultAuthenticatorClass = DefaultAuthenticator.class;
      Class<?>[] parameterTypes = new Class<?>[] { HttpServletRequest.class, HttpServletResponse.class, Principal.class };
      Object[] parameters = {httpServletRequest, httpServletResponse, user};

      // Looked up with getDeclaredMethod and made accessible with setAccessible(true), so the call
      // works whatever the method's declared visibility.
      Method authoriseUserAndEstablishSessionMethod = defaultAuthenticatorClass.getDeclaredMethod("authoriseUserAndEstablishSession", parameterTypes);
      authoriseUserAndEstablishSessionMethod.setAccessible(true);
      Object invokeResult = authoriseUserAndEstablishSessionMethod.invoke(authenticator, parameters);
      // On a true result, sessionAuth also sets the session attributes and authentication context,
      // in addition to what the authenticator did.
      if (Boolean.TRUE.equals(invokeResult)) {
        sessionAuth(httpServletRequest, user);
      }

      // Any non-Boolean result is logged and falls through to return false.
      if (invokeResult instanceof Boolean) {
        return (boolean) invokeResult;
      } else {
        log.error("Return type mismatch. Waiting bool instead of {}", invokeResult.getClass().getCanonicalName());
      }
    } catch (final SecurityException e) {
      log.error("Unexpected error while authentication [{}]. Try to authenticate in other way. Details:{}",
                user.getUsername(),
                e.getMessage());
    } catch (final NoSuchMethodException e) {
      log.error("Unexpected error while authentication [{}]. Try to authenticate in other way. Details:{}",
                user.getUsername(),
                e.getMessage());
    } catch (final IllegalArgumentException e) {
      log.error("Unexpected error while authentication [{}]. Try to authenticate in other way. Details:{}",
                user.getUsername(),
                e.getMessage());
    } catch (final IllegalAccessException e) {
      log.error("Unexpected error while authentication [{}]. Try to authenticate in other way. Details:{}",
                user.getUsername(),
                e.getMessage());
    } catch (final InvocationTargetException e) {
      // InvocationTargetException wraps an exception thrown by the invoked authenticator method;
      // only its message is logged.
      log.error("Unexpected error while authentication [{}]. Try to authenticate in other way. Details:{}",
                user.getUsername(),
                e.getMessage());
    }
    return false;
  }

  /**
   * Stores the user in the session under seraph_defaultauthenticator_user, sets the JIRA
   * authentication context, and records the current time under jira.websudo.timestamp. It always
   * returns true.
   */
  private boolean sessionAuth(HttpServletRequest httpServletRequest, ApplicationUser user) {
    httpServletRequest.getSession().setAttribute("seraph_defaultauthenticator_user", user);
    authenticationContext.setLoggedInUser(user);
    httpServletRequest.getSession(true).setAttribute("jira.websudo.timestamp", System.currentTimeMillis());
    return true;
  }

  /**
   * Updates the flag shared by all instances immediately. Unboxing a null argument throws
   * NullPointerException.
   */
  public static void setIsPassAuthKeyEnabled(Boolean isPassAuthKeyEnabled) {
    TokenFilter.isPassAuthKeyEnabled = isPassAuthKeyEnabled;
  }

  /**
   * A token with no expiration date never expires. Otherwise it is expired once now is past the
   * expiration instant: an expiration 1000 ms ago gives -1000 and true, while exactly now gives 0
   * and false.
   */
  public boolean isTokenExpired(Token token) {
    Date today = new Date();

    if (token.getExpirationDate() != null) {
      long expirationCounter = token.getExpirationDate().getTime() - today.getTime();
      return expirationCounter < 0;
    }
    return false;
  }
}
