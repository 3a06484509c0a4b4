// Stand-in for the host's TemplateRenderer: Velocity 1.7 over templates on the classpath (the plug-ins' resources).
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Renders Velocity templates from the classpath as UTF-8 with logging off; templates work on a
 * copy of the context map, so #set never changes the caller's map.
 */
public class TemplateRenderer {
    private final VelocityEngine engine = new VelocityEngine();

    public TemplateRenderer() {
        engine.setProperty("resource.loader", "class");
        engine.setProperty("class.resource.loader.class",
                "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        engine.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        engine.init();
    }

    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        engine.mergeTemplate(templateName, "UTF-8", new VelocityContext(new HashMap<>(context)), writer);
        writer.flush();
    }
}
