package com.elberen.vcf.trust.certstore.interceptor;

import com.elberen.vcf.trust.authzn.model.IdentityProvider;
import com.elberen.vcf.trust.certstore.service.CertificateBundleEndpointResolver;
import com.elberen.vcf.trust.certstore.service.spi.CertificateRetrustService;

import java.io.IOException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp Interceptor for Automatic Certificate Re-Trust
 * 
 * <p>This interceptor implements retry logic for SSL handshake failures:
 * <ol>
 *   <li>Catch IOException from proceed() and unwrap to detect SSL errors</li>
 *   <li>On SSL error, call CertificateRetrustService to fetch and retrust certificates</li>
 *   <li>If retrust succeeds, proceed again</li>
 *   <li>If retry fails with SSL error, repeat until maxRetries exceeded</li>
 * </ol>
 * 
 * <p><b>Configuration:</b> Set {@code maxRetries} to control how many times to retry.
 * 
 * <p><b>Thread Safety:</b>
 * This interceptor is thread-safe and can be used by multiple OkHttpClient instances.
 * 
 * @see CertificateRetrustService
 */
@Slf4j
public class OkHttpCertificateRetrustInterceptor implements Interceptor {
  
  private final CertificateRetrustService certificateRetrustService;
  private final CertificateBundleEndpointResolver endpointResolver;
  private final IdentityProvider identityProvider;
  private final int maxRetries;
  
  /**
   * Create a new OkHttp certificate retrust interceptor with default retry count.
   * 
   * @param certificateRetrustService service for fetching and storing certificates
   * @param endpointResolver resolves endpoints for certificate retrieval
   * @param identityProvider provider for which certificates are being managed
   */
  public OkHttpCertificateRetrustInterceptor(
      CertificateRetrustService certificateRetrustService,
      CertificateBundleEndpointResolver endpointResolver,
      IdentityProvider identityProvider) {
    this(certificateRetrustService, endpointResolver, identityProvider, 2);
  }
  
  /**
   * Create a new OkHttp certificate retrust interceptor with custom retry count.
   * 
   * @param certificateRetrustService service for fetching and storing certificates
   * @param endpointResolver resolves endpoints for certificate retrieval
   * @param identityProvider provider for which certificates are being managed
   * @param maxRetries maximum number of retry attempts (must be >= 1)
   */
  public OkHttpCertificateRetrustInterceptor(
      CertificateRetrustService certificateRetrustService,
      CertificateBundleEndpointResolver endpointResolver,
      IdentityProvider identityProvider,
      int maxRetries) {
    
    if (certificateRetrustService == null) {
      throw new IllegalArgumentException("CertificateRetrustService cannot be null");
    }
    if (endpointResolver == null) {
      throw new IllegalArgumentException("CertificateBundleEndpointResolver cannot be null");
    }
    if (identityProvider == null) {
      throw new IllegalArgumentException("IdentityProvider cannot be null");
    }
    if (maxRetries < 1) {
      throw new IllegalArgumentException("maxRetries must be at least 1, got: " + maxRetries);
    }
    
    this.certificateRetrustService = certificateRetrustService;
    this.endpointResolver = endpointResolver;
    this.identityProvider = identityProvider;
    this.maxRetries = maxRetries;
    
    log.info("OkHttpCertificateRetrustInterceptor initialized for {} with maxRetries={}", 
      identityProvider, maxRetries);
  }
  
  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    
    try {
      return chain.proceed(request);
      
    } catch (IOException e) {
      if (!isSslError(e)) {
        throw e;
      }
      
      log.warn("SSL/TLS handshake failure for {} {}: {}", 
        request.method(), request.url(), e.getMessage());
      
      return handleSslErrorWithRetry(chain, request, e, 0);
    }
  }
  
  /**
   * Handle SSL error with retry logic.
   * Retries only the HTTP request until success or maxRetries exceeded.
   */
  private Response handleSslErrorWithRetry(Chain chain, Request request, IOException originalError, int attemptNumber) throws IOException {
    if (attemptNumber >= maxRetries) {
      log.error("SSL retrust max retries ({}) exceeded for {} {}", 
        maxRetries, request.method(), request.url());
      throw originalError;
    }
    
    String endpoint = deriveCertificateBundleEndpoint(request);
    if (endpoint == null) {
      log.debug("Certificate retrust not supported for provider {}, skipping retry", identityProvider);
      throw originalError;
    }
    
    log.info("Attempting certificate re-trust (attempt {}/{}) for endpoint: {}", 
      attemptNumber + 1, maxRetries, endpoint);
    
    boolean retrustSuccess = certificateRetrustService.retrustWithTheServer(endpoint);
    
    if (!retrustSuccess) {
      log.warn("Certificate re-trust failed (attempt {}/{})", attemptNumber + 1, maxRetries);
      throw originalError;
    }
    
    log.info("Certificate re-trust successful, retrying request");
    
    try {
      return chain.proceed(request);
    } catch (IOException retryError) {
      if (isSslError(retryError)) {
        log.warn("Retry encountered another SSL error (attempt {}/{}): {}", 
          attemptNumber + 1, maxRetries, retryError.getMessage());
        return handleSslErrorWithRetry(chain, request, retryError, attemptNumber + 1);
      }
      
      log.error("Retry failed with non-SSL error (attempt {}/{}): {}", 
        attemptNumber + 1, maxRetries, retryError.getMessage());
      throw retryError;
    }
  }
  
  /**
   * Check if an IOException is an SSL/TLS handshake error.
   * Handles both standard JSSE exceptions and Bouncy Castle exceptions.
   */
  private boolean isSslError(IOException e) {
    if (e instanceof SSLHandshakeException || e instanceof SSLException) {
      return true;
    }
    
    Throwable cause = e.getCause();
    while (cause != null) {
      if (cause instanceof SSLException) {
        return true;
      }
      
      String className = cause.getClass().getName();
      if (className.contains("bouncycastle.tls.TlsFatalAlert") ||
          className.contains("bouncycastle.tls.TlsException")) {
        return true;
      }
      
      if (cause instanceof CertificateException ||
          cause instanceof CertPathBuilderException ||
          cause instanceof CertPathValidatorException) {
        return true;
      }
      
      String message = cause.getMessage();
      if (message != null) {
        String lowerMsg = message.toLowerCase();
        if (lowerMsg.contains("certificate_unknown") || 
            lowerMsg.contains("certificate") ||
            lowerMsg.contains("ssl") ||
            lowerMsg.contains("tls") ||
            lowerMsg.contains("handshake")) {
          return true;
        }
      }
      
      cause = cause.getCause();
    }
    
    return false;
  }
  
  /**
   * Derive the certificate bundle endpoint URL from the original request.
   * Delegates to the configured CertificateBundleEndpointResolver.
   */
  private String deriveCertificateBundleEndpoint(Request request) {
    return endpointResolver.resolve(identityProvider, request.url());
  }
}
