/*
 * Keeps a reference to the PDF plugin's PdfApi service for the writers. The constructor looks it
 * up if that plugin is already enabled. After Spring calls afterPropertiesSet, the bean listens
 * for plugin-enabled events and fetches the service from that plugin's own OSGi bundle, so the
 * reference can appear when the plugin is enabled later. destroy unregisters the listener.
 */
package com.cyririx.jira.plugins.ja.utils;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.osgi.factory.OsgiPlugin;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.midori.jira.plugin.pdfview.api.PdfApi;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class PdfApiServiceHelper implements DisposableBean, InitializingBean {
    private static final Logger logger = Logger.getLogger("com.akeles.plugins.archive.utils.PdfApiServiceHelper");
    private static final String PDF_PLUGIN_KEY = "com.midori.jira.plugin.pdfview";

    @ComponentImport
    private final EventPublisher eventPublisher;
    /**
     * Held as Object so PdfApi is only touched at the cast in callers; null until a lookup
     * succeeds.
     */
    private Object pdfApi;

    public PdfApiServiceHelper(final EventPublisher eventPublisher, final PluginAccessor pluginAccessor) {
        this.eventPublisher = eventPublisher;
        // Looks up only when the PDF plugin is already enabled at construction; otherwise
        // onPluginEnabled supplies it later.
        if (pluginAccessor.isPluginEnabled(PDF_PLUGIN_KEY)) 
            pdfApi = IssueArchiverHelper.getPdfApiComponent();
    }

    public Object getPdfApi() {
        logger.debug("Getting PdfApi component from PdfApiServiceHelper");
        logger.debug("PdfApi component is available: [" + (pdfApi != null) + "]");
        return this.pdfApi;
    }

    @Override
    public void afterPropertiesSet() {
        eventPublisher.register (this);
        logger.debug ("Registered PdfApiServiceHelper to EventPublisher");
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister (this);
        logger.debug ("Unregistered PdfApiServiceHelper from EventPublisher");
    }

    @EventListener
    public void onPluginEnabled(@NotNull final PluginEnabledEvent pluginEnabledEvent) {
        final Plugin plugin = pluginEnabledEvent.getPlugin();
        logger.debug ("onPluginEnabledEvent [" + plugin.getKey() + "]");

        // Make sure the plugin bundle is an OSGI bundle and target plugin is com.midori.jira.plugin.pdfview
        if (!(plugin instanceof OsgiPlugin) || !plugin.getKey().equals(PDF_PLUGIN_KEY)) return;

        logger.debug("Better PDF Exporter Plugin enabled");
        final OsgiPlugin osgiPlugin = (OsgiPlugin)plugin;
        final Bundle bundle = osgiPlugin.getBundle();
        final BundleContext bundleContext = bundle.getBundleContext();

        try {
            logger.debug("PdfApi class name: " + PdfApi.class.getName());
            // Asks the PDF plugin's bundle context for a service registered under the PdfApi
            // interface name; a null reference leaves the current value unchanged.
            final ServiceReference serviceReference = bundleContext.getServiceReference(PdfApi.class.getName());
            logger.debug("Is PdfApi ref available? [" + (serviceReference != null) + "]");
            if(serviceReference != null) {
                pdfApi = bundleContext.getService(serviceReference);
                logger.debug("Is PdfApi available? [" + (pdfApi != null) + "]");
            }
        } catch (NoClassDefFoundError | Exception e) {
            // NoClassDefFoundError is caught as well, so a missing PdfApi class is logged instead
            // of escaping into event dispatch.
            logger.error("Error getting PdfApi from bundle context", e);
        }
    }
}
