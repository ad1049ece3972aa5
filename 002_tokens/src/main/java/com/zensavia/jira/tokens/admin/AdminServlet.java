/*
 * Serves an administrator page that shows and flips a global switch for password authentication
 * alongside the license status. GET and POST both first require the caller to hold Jira's system
 * administrator permission, and send a 403 otherwise. The switch is kept in global plugin settings
 * as the string "true" or "false". GET sets it to "false" when absent and renders it with the
 * license flag into a Velocity template. POST inverts the stored value, hands it to TokenFilter,
 * then delegates to GET so the response is the refreshed page.
 */
package com.zensavia.jira.tokens.admin;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.zensavia.jira.tokens.filters.TokenFilter;
import com.zensavia.jira.tokens.security.LicenseManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for Administration Page servlet.
 */
@Named
public class AdminServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(AdminServlet.class);

    private static final String PLUGIN_STORAGE_KEY = "com.zensavia.jira.tokens";
    /**
     * Settings key under the plugin's namespace; both handlers here write its value only as the
     * text of a Boolean, "true" or "false".
     */
    private static final String ENABLE_PASS_AUTH_KEY = PLUGIN_STORAGE_KEY + ".enablepasswordauth";

    private static final String VELOCITY_TEMPLATE = "view/adminPage.vm";

    @ComponentImport
    private final PluginSettingsFactory pluginSettingsFactory;

    @ComponentImport
    private final TemplateRenderer templateRenderer;

    @ComponentImport
    private final GlobalPermissionManager globalPermissionManager;

    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;

    private final LicenseManager licenseManager;

    @Inject
    public AdminServlet(PluginSettingsFactory pluginSettingsFactory,
                        TemplateRenderer templateRenderer,
                        GlobalPermissionManager globalPermissionManager,
                        JiraAuthenticationContext jiraAuthenticationContext,
                        LicenseManager licenseManager) {
        log.debug("Start of AdminServlet");
        this.globalPermissionManager = globalPermissionManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.licenseManager = licenseManager;
        this.templateRenderer = templateRenderer;
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        log.info("AdminServlet doGet method");
        // A refused caller gets only the 403 status; nothing is read from or written to settings.
        if (!isAdmin()) {
            try {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Not enough permission");
            } catch (IOException e) {
                log.error("Unknown error occurred while sending 403 HTTP Status Code", e);
            }
            return;
        }

        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();

        // The first visit seeds the missing key with "false", so later reads and the POST toggle
        // start from a defined value.
        if (pluginSettings.get(ENABLE_PASS_AUTH_KEY) == null) {
            pluginSettings.put(ENABLE_PASS_AUTH_KEY,
                    Boolean.FALSE.toString());
        }
        // Settings hand back an Object, so the cast relies on the value having been stored as a
        // String, which both writers in this class do.
        Boolean isPassAuthKeyEnabled = Boolean.valueOf(
                (String) pluginSettings.get(ENABLE_PASS_AUTH_KEY));

        Boolean isLicenseValid = licenseManager.isValid();

        // The template sees exactly these two Boolean variables, passAuthKey and license.
        Map<String, Object> context = new HashMap<>();
        context.put("passAuthKey", isPassAuthKeyEnabled);
        context.put("license", isLicenseValid);

        resp.setContentType("text/html;charset=utf-8");
        try {
            templateRenderer.render(VELOCITY_TEMPLATE, context, resp.getWriter());
        } catch (RenderingException | IOException e) {
            // Render failures are only logged; no error status is sent to the client.
            log.error("Unexpected error occurred while rendering template", e);
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
        log.debug("AdminServlet doPost method");

        if (!isAdmin()) {
            try {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Not enough permissions");
            } catch (IOException e) {
                log.error("Unknown error occurred while sending response", e);
            }
            return;
        }

        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();

        // A stored "true" parses to true and becomes FALSE. A stored "false", a missing key (null)
        // or any other text parses to false and becomes TRUE, so the first POST enables password
        // authentication.
        String storedValue = (String) pluginSettings.get(ENABLE_PASS_AUTH_KEY);
        boolean isPassAuthEnabled = Boolean.parseBoolean(storedValue);
        Boolean switcher = isPassAuthEnabled ? Boolean.FALSE : Boolean.TRUE;
        pluginSettings.put(ENABLE_PASS_AUTH_KEY, switcher.toString());

        // Keeps TokenFilter's static state in step with the value just saved; the settings write
        // happens first.
        TokenFilter.setIsPassAuthKeyEnabled(switcher);

        // Reuses GET to render the page with the new value; doGet repeats the admin check and
        // reads the setting back from storage.
        this.doGet(req, resp);
    }

    /**
     * True only when the logged-in user holds the global SYSTEM_ADMIN permission; both handlers
     * call it before touching any settings.
     */
    private boolean isAdmin() {
        ApplicationUser currentUser = jiraAuthenticationContext.getLoggedInUser();
        return globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, currentUser);
    }
}
