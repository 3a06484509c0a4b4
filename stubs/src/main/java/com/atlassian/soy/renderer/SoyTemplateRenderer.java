// Stand-in for the host's SoyTemplateRenderer: compiles the soy files of a web resource module with the soy
// compiler and renders one template of them as HTML.
package com.atlassian.soy.renderer;

import com.google.template.soy.SoyFileSet;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoyTemplateRenderer {
    private final Map<String, List<URL>> soyFiles = new HashMap<>();

    /** Stand-in: a soy file of the web resource module with this complete key (as its descriptor lists it). */
    public synchronized void addSoyFile(String completeModuleKey, URL soyFile) {
        soyFiles.computeIfAbsent(completeModuleKey, k -> new ArrayList<>()).add(soyFile);
    }

    public void render(Appendable out, String completeModuleKey, String templateName, Map<String, Object> data)
            throws SoyException {
        SoyFileSet.Builder files = SoyFileSet.builder();
        synchronized (this) {
            soyFiles.getOrDefault(completeModuleKey, List.of()).forEach(files::add);
        }
        try {
            files.build().compileTemplates().renderTemplate(templateName).setData(soyValues(data)).renderHtml(out);
        } catch (IOException | RuntimeException e) {
            throw new SoyException("cannot render " + templateName + " of " + completeModuleKey, e);
        }
    }

    /** Soy takes strings, numbers, booleans, maps and lists; the host's other objects in the data are left out. */
    private static Map<String, Object> soyValues(Map<String, Object> data) {
        Map<String, Object> values = new HashMap<>();
        data.forEach((key, value) -> {
            if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean
                    || value instanceof Map || value instanceof Iterable) {
                values.put(key, value);
            }
        });
        return values;
    }
}
