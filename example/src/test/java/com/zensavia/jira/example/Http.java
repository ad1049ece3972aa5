package com.zensavia.jira.example;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * The example program, started once for all tests on a free port with its data file, and calls to it.
 */
class Http {
    private static final HttpClient client = HttpClient.newHttpClient();
    private static String base;

    private static synchronized String base() throws Exception {
        if (base == null) {
            Server server = Example.start(0);
            base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/jira";
        }
        return base;
    }

    /**
     * Calls path as user ("name:password", or null for nobody) with a JSON body (or null) and any
     * further headers, given as names and values.
     */
    static HttpResponse<String> call(String method, String path, String user, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base() + path)).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) {
            request.headers(headers);
        }
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static JsonNode json(HttpResponse<String> response) throws Exception {
        return new ObjectMapper().readTree(response.body());
    }
}
