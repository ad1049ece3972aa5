// Stand-in for the host's API: hands on to Apache Velocity, templates from the classpath.
package com.atlassian.templaterenderer;

import java.io.Writer;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * A concrete class here, whereas the Atlassian API declares TemplateRenderer as an interface that
 * the host implements.
 */
public class TemplateRenderer {
    private final VelocityEngine engine = new VelocityEngine();

    public TemplateRenderer() {
        engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        engine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        engine.init();
    }

    public void render(String templateName, Map<String, Object> context, Writer writer) throws RenderingException {
        try {
            engine.mergeTemplate(templateName, "UTF-8", new VelocityContext(context), writer);
        } catch (VelocityException e) {
            throw new RenderingException(e);
        }
    }
}
