/*
 * Produces HTTP authentication headers for an OpsNetworks host. The constructor builds a single
 * provider from the connection details, tagged with AuthComponentType.OPS_NETWORKS. Each
 * getAuthHeaders call then asks that provider for a fresh token and turns it into a header map
 * through the provider's static extractor, so no token is reused between calls.
 */
package com.elberen.vcf.trust.authzn.service;

import com.elberen.vcf.trust.authzn.exception.TokenProviderException;
import com.elberen.vcf.trust.authzn.model.AuthComponentType;
import com.elberen.vcf.trust.authzn.model.Token;
import com.elberen.vcf.trust.authzn.service.provider.OpsNetworksProvider;
import com.elberen.vcf.trust.authzn.service.spi.AuthznTrustService;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.client.RestClient;

/**
 * Helper for obtaining OpsNetworks authentication headers
 */
@Slf4j
public class OpsNetworksAuthHelper {

  /**
   * Created once in the constructor and never replaced, so every header request uses the same host
   * and credentials.
   */
  private final OpsNetworksProvider provider;

  public OpsNetworksAuthHelper(RestClient restClient,
                               String protocol,
                               String fqdn,
                               String username,
                               String password,
                               AuthznTrustService authznTrustService) {
    this.provider = new OpsNetworksProvider(restClient, protocol, fqdn, username, password, AuthComponentType.OPS_NETWORKS,
                                             authznTrustService);
    log.debug("Created OpsNetworksAuthHelper for {}://{}", protocol, fqdn);
  }

  /**
   * Get authentication headers
   * Fetches a new token on each call
   *
   * @return Map containing the authentication headers
   */
  public Map<String, String> getAuthHeaders() throws TokenProviderException {
    log.debug("Fetching authentication headers for OpsNetworks");
    // Always fetch a new token
    Token token = provider.getNewToken();
    // Nothing is caught in this method, so a failure from getNewToken or from extraction reaches
    // the caller instead of yielding partial headers.
    Map<String, String> headers = OpsNetworksProvider.extractAuthHeaders(token);
    log.debug("Successfully obtained OpsNetworks authentication headers");
    return headers;
  }
}
