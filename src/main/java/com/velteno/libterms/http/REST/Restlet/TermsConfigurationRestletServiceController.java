package com.velteno.libterms.http.REST.Restlet;

import com.velteno.libterms.config.ServerConfig;
import com.velteno.libterms.http.REST.TermsConfigurationRESTService;
import com.velteno.libterms.http.TermsConfigurationDownloadResult;
import com.velteno.libterms.http.TermsConfigurationRequestParameters;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.utils.TermsLog;

import java.util.ArrayList;
import java.util.List;

import org.restlet.data.ClientInfo;
import org.restlet.data.Language;
import org.restlet.data.Preference;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;

/**
 * Downloads the terms configuration information from the server via a REST service using the Restlet framework.
 */
public final class TermsConfigurationRestletServiceController implements TermsConfigurationRESTService {

    private final TermsConfigurationRequestParameters requestParameters;
    private final ClientResource clientResource;

    /**
     * Constructor.
     * @param requestParameters The request parameters for the HTTP GET call
     */
    public TermsConfigurationRestletServiceController(final TermsConfigurationRequestParameters requestParameters) {
        // The ClientResource is built from the endpoint before Restlet is configured by the
        // delegated constructor.
        this(requestParameters, new ClientResource(requestParameters.endpoint));
    }

    /**
     * Internal constructor that allows a {@link ClientResource} to be 'injected'.
     * @param requestParameters The request parameters for the HTTP GET call
     * @param clientResource The client resource to use
     */
    private TermsConfigurationRestletServiceController(final TermsConfigurationRequestParameters requestParameters, ClientResource clientResource) {
        // Parameters must be stored before the segments and the Accept-Language header are built
        // from them.
        this.requestParameters = requestParameters;

        // make sure Restlet is setup
        RestletConfig.initialiseRestlet();

        this.clientResource = clientResource;

        // Segments are appended to the endpoint path, so this must run once per instance, or the
        // path repeats.
        addRequestSegments();
        configureAcceptLanguage();
    }

    @Override
    public TermsConfigurationDownloadResult downloadConfiguration() {

        try {
            // A null result means the body could not be converted into a TermsConfig. That case is
            // turned into an IllegalStateException instead of a null result.
            final TermsConfig termsConfiguration = clientResource.get(TermsConfig.class);


            if (termsConfiguration == null) {
                throw new IllegalStateException("Failed to convert downloaded config data to JSON representation");
            }

            TermsLog.d("TermsConfigurationRestletServiceController", "Data: " + termsConfiguration);

            return new TermsConfigurationDownloadResult(termsConfiguration);
        } catch (ResourceException e) {
            // Logged, then rethrown unchanged so the caller sees the HTTP failure.
            TermsLog.e("TermsConfigurationRestletServiceController", "Failed to download terms: " + e);

            throw e;
        }
    }

    /**
     * The server reads these as positional path segments, so their order must stay fixed. Each
     * toString call throws if that parameter is null.
     */
    private void addRequestSegments() {
        // build up the required HTTP segments
        clientResource.addSegment(ServerConfig.TERMS_CONFIG_PATH);
        clientResource.addSegment(requestParameters.countryCode);
        clientResource.addSegment(requestParameters.currentVersion.toString());
        clientResource.addSegment(requestParameters.sdkVersion);
        clientResource.addSegment(requestParameters.appId);
        clientResource.addSegment(ServerConfig.PLATFORM);
        clientResource.addSegment(requestParameters.preCOPPA.toString());
        clientResource.addSegment(requestParameters.ageWhenAccepted.toString());// send the age value for this user
        clientResource.addSegment(requestParameters.complianceLevelString);
    }

    private void configureAcceptLanguage() {
        // Any failure only skips the header: the request is still made without Accept-Language.
        try {
            //configure Accept-Language http header
            ClientInfo clientInfo = clientResource.getClientInfo();
            // A single preference with default quality, taken from the device language passed in
            // the parameters.
            List<Preference<Language>> acceptLanguages = new ArrayList<>(1);
            Language language = new Language(requestParameters.acceptLanguage);
            acceptLanguages.add(new Preference<>(language));
            clientInfo.setAcceptedLanguages(acceptLanguages);

            TermsLog.d("TermsConfigurationRestletServiceController", "Device language for HTTP 'accept-language' Header: " + requestParameters.acceptLanguage);
        } catch (final Throwable t) {
            TermsLog.e("TermsConfigurationRestletServiceController", "Failed to set accept-language header");
        }
    }
}
