/*
 * Runs a Jetty server that serves the group-rename and API-token plugins under the context path
 * /jira. start first loads the schema and a data script into the database, then creates each
 * shared component once. The same instances go to every plugin object that takes them: one
 * GroupManager, one license manager and one authentication context. Two filters and three servlets
 * are then installed, and the server is started. TokenFilter is added before LoginFilter, so Jetty
 * runs it first for every request. main blocks on the server, while the tests call start(0) and
 * keep running.
 */
package com.zensavia.jira.example;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.group.GroupService;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.login.LoginStore;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import com.zensavia.jira.grouprename.RecreateGroupService;
import com.zensavia.jira.grouprename.RenameGroupAPI;
import com.zensavia.jira.grouprename.RenameGroupDB;
import com.zensavia.jira.grouprename.RenameGroupService;
import com.zensavia.jira.tokens.admin.AdminServlet;
import com.zensavia.jira.tokens.endpoint.REST;
import com.zensavia.jira.tokens.filters.TokenFilter;
import com.zensavia.jira.tokens.persistance.TokenDAO;
import com.zensavia.jira.tokens.security.LicenseManager;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.RawEntity;

import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.h2.tools.RunScript;
import org.w3c.dom.NodeList;

/**
 * The host's part, and no more: starts the host stand-in with both plugins installed and serves
 * them over HTTP at /jira, mounted where the plugins' descriptors declare.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The port comes from the system property jira.port, defaulting to 2990. join blocks until
        // the server stops.
        start(Integer.getInteger("jira.port", 2990)).join();
    }

    public static Server start(int port) throws Exception {
        // The schema must run before the data script, whose path comes from jira.data and defaults
        // to example/jira-data.sql, relative to the working directory.
        try (Connection conn = new DefaultOfBizConnectionFactory().getConnection()) {
            RunScript.execute(conn, new InputStreamReader(Example.class.getResourceAsStream("/jira-schema.sql"), StandardCharsets.UTF_8));
            RunScript.execute(conn, Files.newBufferedReader(Paths.get(System.getProperty("jira.data", "example/jira-data.sql"))));
        }

        // The host's components, handed to the plugins' @Inject constructors as its container would.
        PluginLicenseManager pluginLicenseManager = new PluginLicenseManager();
        GroupManager groupManager = new GroupManager();
        GlobalPermissionManager globalPermissionManager = new GlobalPermissionManager();
        JiraAuthenticationContext authenticationContext = new JiraAuthenticationContext();
        PluginSettingsFactory pluginSettingsFactory = new PluginSettingsFactory();
        UserManager userManager = new UserManager();
        LoginStore loginStore = new LoginStore();
        ActiveObjects ao = new ActiveObjects();
        // Tables for every entity found in the plugins' descriptors are created before TokenDAO
        // uses ActiveObjects.
        ao.migrate(entities());
        // Code that looks these components up through ComponentAccessor gets the same instances
        // the filters use.
        ComponentAccessor.register(JiraAuthenticationContext.class, authenticationContext);
        ComponentAccessor.register(LoginStore.class, loginStore);

        // RenameGroupService and RecreateGroupService share one GroupManager. The
        // PluginLicenseManager is also shared with the tokens plugin's LicenseManager.
        RenameGroupService renameGroupService = new RenameGroupService(pluginLicenseManager, groupManager,
                new DirectoryManager(), new EventPublisher(), new RenameGroupDB(),
                new RecreateGroupService(new CrowdService(), new GroupService(), groupManager));
        TokenDAO tokenDAO = new TokenDAO(ao);
        LicenseManager licenseManager = new LicenseManager(pluginLicenseManager);

        // Session support is needed because LoginFilter keeps the logged-in user in the HTTP
        // session.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/jira");
        context.addFilter(new FilterHolder(new TokenFilter(userManager, tokenDAO, authenticationContext,
                new LoginService(loginStore), pluginSettingsFactory, licenseManager)), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(new FilterHolder(new LoginFilter(userManager, authenticationContext)), "/*", EnumSet.of(DispatcherType.REQUEST));
        mountRest(context, "grouprename", new RenameGroupAPI(globalPermissionManager, renameGroupService));
        mountRest(context, "api-tokens", new REST(tokenDAO, licenseManager));
        context.addServlet(new ServletHolder(new AdminServlet(pluginSettingsFactory, new TemplateRenderer(),
                globalPermissionManager, authenticationContext, licenseManager)), "/plugins/servlet/api-tokens/admin");

        // Port 0 lets the system pick a free port, which callers can read back from the server's
        // connector.
        Server server = new Server(port);
        server.setHandler(context);
        // Returns once the server is listening, without waiting for it to stop.
        server.start();
        return server;
    }

    /**
     * A REST module: Jersey with Jackson's JAXB-aware JSON provider, at its version and at latest.
     */
    private static void mountRest(ServletContextHandler context, String path, Object resource) {
        DefaultResourceConfig config = new DefaultResourceConfig();
        config.getSingletons().add(resource);
        config.getSingletons().add(new JacksonJaxbJsonProvider());
        // Disabling WADL stops Jersey from generating its application description.
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        ServletHolder holder = new ServletHolder(new ServletContainer(config));
        context.addServlet(holder, "/rest/" + path + "/1.0/*");
        context.addServlet(holder, "/rest/" + path + "/latest/*");
    }

    /**
     * The entities that the plugins' descriptors list in their ao modules.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends RawEntity<?>>[] entities() throws Exception {
        List<Class<?>> entities = new ArrayList<>();
        // Scans every atlassian-plugin.xml on the classpath. The trimmed text of each entity
        // element must be a loadable class name, or Class.forName throws and start fails. An
        // entity listed in two descriptors is added twice.
        for (URL descriptor : Collections.list(Example.class.getClassLoader().getResources("atlassian-plugin.xml"))) {
            NodeList names = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(descriptor.openStream()).getElementsByTagName("entity");
            for (int i = 0; i < names.getLength(); i++) {
                entities.add(Class.forName(names.item(i).getTextContent().trim()));
            }
        }
        // The array is built from Class<?> values, hence the unchecked cast to the entity class
        // type.
        return entities.toArray(new Class[0]);
    }
}
