/*
 * Configures the process-wide Restlet engine once, so that client calls go through a single HTTPS
 * connector and responses are converted only by Gson. initialiseRestlet checks the engine's
 * registered lists, trims the clients and then replaces the converters. The resulting lists hold
 * at most one entry each, and that is what makes later calls skip the work.
 */
package com.velteno.libterms.http.REST.Restlet;

import com.velteno.libterms.utils.TermsLog;

import java.util.ArrayList;
import java.util.List;

import org.restlet.Client;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.engine.connector.ConnectorHelper;
import org.restlet.engine.converter.ConverterHelper;
import org.restlet.ext.gson.GsonConverter;

/**
 * Utility class for setting up the Restlet framework.
 */
public final class RestletConfig {

    private RestletConfig() {
    }

    /**
     * Initialises the REST framework specifically setup for this project.
     * If Restlet has already been initialised then any future calls are ignored.
     */
    public static void initialiseRestlet() {
        final Engine engine = Engine.getInstance();

        // Setup runs only while the engine holds more than one client or more than one converter;
        // an engine that starts with at most one of each is left untouched.
        if (isRestletNotYetSetUp(engine)) {
            TermsLog.d("RestletConfig", "Setting up Restlet for the first time");
            restrictClientToHttpsProtocol(engine);
            TermsLog.d("RestletConfig", "Client Connectors: " + engine.getRegisteredClients());
            registerGSonAsTheConverter(engine);
            TermsLog.d("RestletConfig", "Converters: " + engine.getRegisteredConverters());
        } else {
            TermsLog.d("RestletConfig", "Restlet is already setup.");
        }
    }

    private static void restrictClientToHttpsProtocol(final Engine engine) {
        final List<ConnectorHelper<Client>> allClients = engine.getRegisteredClients();
        final List<ConnectorHelper<Client>> httpsClient = new ArrayList<>(1);
        for (ConnectorHelper<Client> helper : allClients) {
            // just grab the first HTTPS helper and use that
            if (helper.getProtocols().contains(Protocol.HTTPS)) {
                httpsClient.add(helper);
                // Stopping at the first match keeps the list to one helper; if no helper supports
                // HTTPS, the engine ends up with no client connectors at all.
                break;
            }
        }

        engine.setRegisteredClients(httpsClient);
    }

    private static void registerGSonAsTheConverter(final Engine engine) {
        List<ConverterHelper> converters = engine.getRegisteredConverters();
        converters.clear();
        List<ConverterHelper> newConvertersList = new ArrayList<>(1);
        newConvertersList.add(new GsonConverter());
        engine.setRegisteredConverters(newConvertersList);
    }

    private static boolean isRestletNotYetSetUp(final Engine engine) {
        return (engine.getRegisteredClients().size() > 1) || (engine.getRegisteredConverters().size() > 1);
    }
}
