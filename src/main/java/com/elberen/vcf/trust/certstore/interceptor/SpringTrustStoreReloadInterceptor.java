package com.elberen.vcf.trust.certstore.interceptor;

import com.elberen.vcf.trust.certstore.service.spi.TrustStoreReloadService;
import com.elberen.vcf.trust.certstore.util.HttpClientInterceptorUtil;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Spring RestTemplate Interceptor for Trust Store Reload on SSL Errors
 * 
 * <p>This lightweight interceptor reloads the trust store from ConfigMap on SSL handshake
 * failures, without fetching certificates from the server.
 * 
 * <p><b>Behavior:</b>
 * <ol>
 *   <li>Catch SSL error from execution.execute()</li>
 *   <li>Check if ConfigMap changed and reload trust store if needed</li>
 *   <li>If reload succeeds, retry the request</li>
 *   <li>If retry fails with SSL error, repeat until maxRetries exceeded</li>
 * </ol>
 * 
 * <p><b>Comparison with SpringCertificateRetrustInterceptor:</b>
 * <ul>
 *   <li>{@code SpringCertificateRetrustInterceptor} - Fetches certificates from server (stronger)</li>
 *   <li>{@code SpringTrustStoreReloadInterceptor} - Only reloads from ConfigMap (lighter)</li>
 * </ul>
 * 
 * <p><b>Configuration:</b> Set {@code maxRetries} to control how many times to retry.
 * 
 * <p><b>Thread Safety:</b>
 * This interceptor is thread-safe and can be used by multiple RestTemplate instances.
 * 
 * @see TrustStoreReloadService
 * @see SpringCertificateRetrustInterceptor
 */
@Slf4j
public class SpringTrustStoreReloadInterceptor implements ClientHttpRequestInterceptor {
  
  private final TrustStoreReloadService trustStoreReloadService;
  private final int maxRetries;
  
  /**
   * Create a Spring trust store reload interceptor with default retry count.
   * 
   * @param trustStoreReloadService the trust store reload service
   */
  public SpringTrustStoreReloadInterceptor(TrustStoreReloadService trustStoreReloadService) {
    this(trustStoreReloadService, 2);
  }
  
  /**
   * Create a Spring trust store reload interceptor with custom retry count.
   * 
   * @param trustStoreReloadService the trust store reload service
   * @param maxRetries maximum number of retry attempts (must be >= 1)
   */
  public SpringTrustStoreReloadInterceptor(TrustStoreReloadService trustStoreReloadService, int maxRetries) {
    if (trustStoreReloadService == null) {
      throw new IllegalArgumentException("TrustStoreReloadService cannot be null");
    }
    if (maxRetries < 1) {
      throw new IllegalArgumentException("maxRetries must be at least 1, got: " + maxRetries);
    }
    
    this.trustStoreReloadService = trustStoreReloadService;
    this.maxRetries = maxRetries;
    
    log.trace("SpringTrustStoreReloadInterceptor initialized with maxRetries={} (reload-only, no cert fetch)", maxRetries);
  }
  
  @Override
  public ClientHttpResponse intercept(HttpRequest request, byte[] body, 
      ClientHttpRequestExecution execution) throws IOException {
      try {
        return execution.execute(request, body);
      } catch (IOException e) {
        if (!HttpClientInterceptorUtil.isSslError(e)) {
          throw e;
        }
        
        log.warn("SSL/TLS handshake failure for {} {}: {}", 
          request.getMethod(), request.getURI(), e.getMessage());
        
        return handleSslErrorWithReload(request, body, execution, e, 0);
      }
  }
  
  /**
   * Handle SSL error with trust store reload and retry logic.
   * Reloads trust store from ConfigMap and retries only the HTTP request.
   */
  private ClientHttpResponse handleSslErrorWithReload(HttpRequest request, byte[] body, 
      ClientHttpRequestExecution execution, IOException originalError, int attemptNumber) throws IOException {
    if (attemptNumber >= maxRetries) {
      log.error("SSL trust store reload max retries ({}) exceeded for {} {}", 
        maxRetries, request.getMethod(), request.getURI());
      throw originalError;
    }
    
    log.info("Attempting trust store reload (attempt {}/{}) for {} {}", 
      attemptNumber + 1, maxRetries, request.getMethod(), request.getURI());
    
    boolean reloadSuccess = trustStoreReloadService.checkConfigMapsAndReloadIfChanged();
    
    if (!reloadSuccess) {
      log.warn("Trust store reload failed or ConfigMap unchanged (attempt {}/{})", attemptNumber + 1, maxRetries);
      throw originalError;
    }
    
    log.info("Trust store reloaded successfully, retrying request");
    
    try {
      return execution.execute(request, body);
    } catch (IOException retryError) {
      if (HttpClientInterceptorUtil.isSslError(retryError)) {
        log.warn("Retry encountered another SSL error (attempt {}/{}): {}", 
          attemptNumber + 1, maxRetries, retryError.getMessage());
        return handleSslErrorWithReload(request, body, execution, retryError, attemptNumber + 1);
      }
      
      log.error("Retry failed with non-SSL error (attempt {}/{}): {}", 
        attemptNumber + 1, maxRetries, retryError.getMessage());
      throw retryError;
    }
  }
}
