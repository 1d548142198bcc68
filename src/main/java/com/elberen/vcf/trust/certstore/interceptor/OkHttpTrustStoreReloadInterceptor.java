package com.elberen.vcf.trust.certstore.interceptor;

import com.elberen.vcf.trust.certstore.service.spi.TrustStoreReloadService;
import com.elberen.vcf.trust.certstore.util.HttpClientInterceptorUtil;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp Interceptor for Trust Store Reload on SSL Errors
 * 
 * <p>This lightweight interceptor reloads the trust store from ConfigMap on SSL handshake
 * failures, without fetching certificates from the server.
 * 
 * <p><b>Behavior:</b>
 * <ol>
 *   <li>Catch SSL error from chain.proceed()</li>
 *   <li>Check if ConfigMap changed and reload trust store if needed</li>
 *   <li>If reload succeeds, retry the request</li>
 *   <li>If retry fails with SSL error, repeat until maxRetries exceeded</li>
 * </ol>
 * 
 * <p><b>Comparison with OkHttpCertificateRetrustInterceptor:</b>
 * <ul>
 *   <li>{@code OkHttpCertificateRetrustInterceptor} - Fetches certificates from server (stronger)</li>
 *   <li>{@code OkHttpTrustStoreReloadInterceptor} - Only reloads from ConfigMap (lighter)</li>
 * </ul>
 * 
 * <p><b>Configuration:</b> Set {@code maxRetries} to control how many times to retry.
 * 
 * <p><b>Thread Safety:</b>
 * This interceptor is thread-safe and can be used by multiple OkHttpClient instances.
 * 
 * @see TrustStoreReloadService
 * @see OkHttpCertificateRetrustInterceptor
 */
@Slf4j
public class OkHttpTrustStoreReloadInterceptor implements Interceptor {
  
  private final TrustStoreReloadService trustStoreReloadService;
  private final int maxRetries;
  
  /**
   * Create an OkHttp trust store reload interceptor with default retry count.
   * 
   * @param trustStoreReloadService the trust store reload service
   */
  public OkHttpTrustStoreReloadInterceptor(TrustStoreReloadService trustStoreReloadService) {
    this(trustStoreReloadService, 2);
  }
  
  /**
   * Create an OkHttp trust store reload interceptor with custom retry count.
   * 
   * @param trustStoreReloadService the trust store reload service
   * @param maxRetries maximum number of retry attempts (must be >= 1)
   */
  public OkHttpTrustStoreReloadInterceptor(TrustStoreReloadService trustStoreReloadService, int maxRetries) {
    if (trustStoreReloadService == null) {
      throw new IllegalArgumentException("TrustStoreReloadService cannot be null");
    }
    if (maxRetries < 1) {
      throw new IllegalArgumentException("maxRetries must be at least 1, got: " + maxRetries);
    }
    
    this.trustStoreReloadService = trustStoreReloadService;
    this.maxRetries = maxRetries;
    
    log.info("OkHttpTrustStoreReloadInterceptor initialized with maxRetries={} (reload-only, no cert fetch)", maxRetries);
  }
  
  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    
    try {
      return chain.proceed(request);
      
    } catch (IOException e) {
      if (!HttpClientInterceptorUtil.isSslError(e)) {
        throw e;
      }
      
      log.warn("SSL/TLS handshake failure for {} {}: {}", 
        request.method(), request.url(), e.getMessage());
      
      return handleSslErrorWithReload(chain, request, e, 0);
    }
  }
  
  /**
   * Handle SSL error with trust store reload and retry logic.
   * Reloads trust store from ConfigMap and retries only the HTTP request.
   */
  private Response handleSslErrorWithReload(Chain chain, Request request, IOException originalError, int attemptNumber) throws IOException {
    if (attemptNumber >= maxRetries) {
      log.error("SSL trust store reload max retries ({}) exceeded for {} {}", 
        maxRetries, request.method(), request.url());
      throw originalError;
    }
    
    log.info("Attempting trust store reload (attempt {}/{}) for {} {}", 
      attemptNumber + 1, maxRetries, request.method(), request.url());
    
    boolean reloadSuccess = trustStoreReloadService.checkConfigMapsAndReloadIfChanged();
    
    if (!reloadSuccess) {
      log.warn("Trust store reload failed or ConfigMap unchanged (attempt {}/{})", attemptNumber + 1, maxRetries);
      throw originalError;
    }
    
    log.info("Trust store reloaded successfully, retrying request");
    
    try {
      return chain.proceed(request);
    } catch (IOException retryError) {
      if (HttpClientInterceptorUtil.isSslError(retryError)) {
        log.warn("Retry encountered another SSL error (attempt {}/{}): {}", 
          attemptNumber + 1, maxRetries, retryError.getMessage());
        return handleSslErrorWithReload(chain, request, retryError, attemptNumber + 1);
      }
      
      log.error("Retry failed with non-SSL error (attempt {}/{}): {}", 
        attemptNumber + 1, maxRetries, retryError.getMessage());
      throw retryError;
    }
  }
}
