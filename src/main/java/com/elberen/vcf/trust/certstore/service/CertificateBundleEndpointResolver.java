package com.elberen.vcf.trust.certstore.service;

import com.elberen.vcf.trust.authzn.model.IdentityProvider;

import java.net.URI;
import java.net.URL;

import lombok.extern.slf4j.Slf4j;

import okhttp3.HttpUrl;

import org.springframework.beans.factory.annotation.Value;

/**
 * Resolves the certificate bundle endpoint URL based on the {@link IdentityProvider} type.
 */
@Slf4j
public class CertificateBundleEndpointResolver {

    /**
     * Used when the vcf.certificate-bundle.default-endpoint property is not set. Only the VSP
     * providers can have their path changed by that property; the OPS and VRNI paths are fixed.
     */
    private static final String DEFAULT_ENDPOINT = "/certificate-management/certificate-bundle";

    private static final String OPS_ENDPOINT = "/casa/private/config/slice/certificates/certificate-bundle";
    private static final String VRNI_ENDPOINT = "/api/ni/settings/certificates/vrni/certificate-bundle";

    @Value("${vcf.certificate-bundle.default-endpoint:" + DEFAULT_ENDPOINT + "}")
    private String defaultEndpoint;


    /**
     * Resolves the certificate bundle endpoint URL from an HttpUrl.
     *
     * @param identityProvider The authentication provider type
     * @param requestUrl       The request URL containing scheme, host, and port
     * @return The endpoint URL, or null if not supported
     */
    public String resolve(IdentityProvider identityProvider, HttpUrl requestUrl) {
        return resolve(identityProvider, requestUrl.scheme(), requestUrl.host(), requestUrl.port());
    }

    /**
     * Resolves the certificate bundle endpoint URL from a URL.
     *
     * @param identityProvider The authentication provider type
     * @param requestUrl       The request URL containing protocol, host, and port
     * @return The endpoint URL, or null if not supported
     */
    public String resolve(IdentityProvider identityProvider, URL requestUrl) {
        return resolve(identityProvider, requestUrl.getProtocol(), requestUrl.getHost(), requestUrl.getPort());
    }

    /**
     * Resolves the certificate bundle endpoint URL from a URI.
     *
     * @param identityProvider The authentication provider type
     * @param requestUri       The request URI containing scheme, host, and port
     * @return The endpoint URL, or null if not supported
     */
    public String resolve(IdentityProvider identityProvider, URI requestUri) {
        // A URI with no scheme falls back to https.
        String scheme = requestUri.getScheme() != null ? requestUri.getScheme() : "https";
        return resolve(identityProvider, scheme, requestUri.getHost(), requestUri.getPort());
    }

    /**
     * Resolves the certificate bundle endpoint URL.
     *
     * @param identityProvider The authentication provider type
     * @param scheme           The URL scheme (http or https)
     * @param host             The target host
     * @param port             The target port (-1 if not specified)
     * @return The endpoint URL, or null if not supported
     */
    private String resolve(IdentityProvider identityProvider, String scheme, String host, int port) {
        String endpoint = getEndpointForProvider(identityProvider);

        if (endpoint == null) {
            return null;
        }

        String baseUrl = buildBaseUrl(scheme, host, port);
        // The endpoint path already starts with "/", so it is joined to the base URL with no
        // separator.
        String fullUrl = baseUrl + endpoint;

        log.debug(
                "Resolved certificate bundle endpoint: {} (provider: {})",
                fullUrl,
                identityProvider
        );

        return fullUrl;
    }

    /**
     * Determines the endpoint path for the given identity provider.
     *
     * @param identityProvider The authentication provider type
     * @return The endpoint path, or null if not supported
     */
    private String getEndpointForProvider(IdentityProvider identityProvider) {
        // Callers must handle null. It means both "no provider" and "provider has no bundle
        // endpoint", and in either case no URL is built.
        if (identityProvider == null) {
            log.warn("IdentityProvider is null, cannot resolve certificate bundle endpoint");
            return null;
        }

        switch (identityProvider) {
            case OPS:
                log.debug("Using OPS endpoint for OPS provider");
                return OPS_ENDPOINT;

            case VSP_LEGACY:
            case VSP_IS:
            case VSP_IMDS:
                log.debug("Using default endpoint for {} provider", identityProvider);
                return defaultEndpoint;

            case VRNI:
            case VRNI_91x:
                log.debug("Using VRNI endpoint for {} provider", identityProvider);
                return VRNI_ENDPOINT;

            default:
                log.warn(
                        "Unknown IdentityProvider: {}, certificate retrust not supported",
                        identityProvider
                );
                return null;
        }
    }

    /**
     * Constructs the base URL from scheme, host, and port components.
     *
     * @param scheme The URL scheme
     * @param host   The target host
     * @param port   The target port (excludes standard ports 80 and 443)
     * @return The formatted base URL
     */
    private String buildBaseUrl(String scheme, String host, int port) {
        if (port != -1 && port != 80 && port != 443) {
            return String.format("%s://%s:%d", scheme, host, port);
        }
        return String.format("%s://%s", scheme, host);
    }
}
