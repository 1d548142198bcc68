package com.elberen.vcf.trust.certstore.util;

import com.elberen.vcf.trust.certstore.interceptor.OkHttpCertificateRetrustInterceptor;
import com.elberen.vcf.trust.certstore.interceptor.OkHttpTrustStoreReloadInterceptor;
import com.elberen.vcf.trust.certstore.interceptor.SpringCertificateRetrustInterceptor;
import com.elberen.vcf.trust.certstore.interceptor.SpringTrustStoreReloadInterceptor;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestTemplate;

/**
 * Utility class for adding interceptors to OkHttp and Spring RestTemplate clients.
 * Provides method overloading for both interceptor types (reload and retrust).
 * Automatically skips adding interceptors if they are already present.
 *
 * INTERCEPTOR PRIORITY:
 * - SpringCertificateRetrustInterceptor: Handles reload + certificate fetching
 * - SpringTrustStoreReloadInterceptor: Handles truststore reload before each request
 * - Having both would cause redundant work, so only one should be added per client
 *
 * NOTE: Existing interceptors are only detected on RestTemplate and OkHttpClient.
 * RestClient does not allow checking its existing interceptors, so it may still get duplicates.
 */
@Slf4j
public class HttpClientInterceptorUtil {

  // Private constructor to prevent instantiation
  private HttpClientInterceptorUtil() {
  }

  /**
   * Adds OkHttp reload interceptor only if not already present.
   *
   * @param okHttpClient       The existing OkHttpClient
   * @param reloadInterceptor  The reload interceptor to add
   * @return OkHttpClient with reload interceptor (or same client if already present)
   */
  public static OkHttpClient addReloadInterceptorIfAbsent(
      OkHttpClient okHttpClient,
      OkHttpTrustStoreReloadInterceptor reloadInterceptor) {

    // Null arguments are rejected here, whereas hasInterceptor simply returns false for null.
    if (okHttpClient == null || reloadInterceptor == null) {
      throw new IllegalArgumentException("Client and interceptor cannot be null");
    }

    //  If OkHttpCertificateRetrustInterceptor is already present, skip adding OkHttpTrustStoreReloadInterceptor
    // (OkHttpCertificateRetrustInterceptor handles reload + cert fetching)
    if (hasInterceptor(okHttpClient, OkHttpCertificateRetrustInterceptor.class)) {
      log.debug("OkHttpCertificateRetrustInterceptor already present, skipping OkHttpTrustStoreReloadInterceptor (retrust handles reload)");
      return okHttpClient;
    }

    if (hasInterceptor(okHttpClient, OkHttpTrustStoreReloadInterceptor.class)) {
      log.debug("OkHttpTrustStoreReloadInterceptor already present, skipping");
      return okHttpClient;
    }

    log.debug("Adding OkHttpTrustStoreReloadInterceptor (no retrust interceptor found)");
    // newBuilder builds a new client and leaves the argument untouched, so callers must keep the
    // returned client; the interceptor is appended after any existing application interceptors.
    return okHttpClient.newBuilder()
        .addInterceptor(reloadInterceptor)
        .build();
  }

  /**
   * Adds Spring reload interceptor at the beginning only if not already present.
   *
   * @param restTemplate      The existing RestTemplate
   * @param reloadInterceptor The reload interceptor to add
   * @return RestTemplate with reload interceptor added at position 0 (or same template if already present)
   */
  public static RestTemplate addReloadInterceptorIfAbsent(
      RestTemplate restTemplate,
      SpringTrustStoreReloadInterceptor reloadInterceptor) {

    if (restTemplate == null || reloadInterceptor == null) {
      throw new IllegalArgumentException("Template and interceptor cannot be null");
    }

    //  If SpringCertificateRetrustInterceptor is already present, skip adding SpringTrustStoreReloadInterceptor
    // (SpringCertificateRetrustInterceptor handles reload + cert fetching)
    if (hasInterceptor(restTemplate, SpringCertificateRetrustInterceptor.class)) {
      log.debug("SpringCertificateRetrustInterceptor already present, skipping SpringTrustStoreReloadInterceptor (retrust handles reload)");
      return restTemplate;
    }

    if (hasInterceptor(restTemplate, SpringTrustStoreReloadInterceptor.class)) {
      log.debug("SpringTrustStoreReloadInterceptor already present, skipping");
      return restTemplate;
    }

    // Add at beginning (index 0) to ensure it wraps all other interceptors
    log.debug("Adding SpringTrustStoreReloadInterceptor at index 0 (outermost position, no retrust interceptor found)");
    // The template's live interceptor list is changed in place, so every holder of this template
    // sees it; the returned reference is the argument itself.
    restTemplate.getInterceptors().add(0, reloadInterceptor);
    return restTemplate;
  }

  /**
   * Adds Spring reload interceptor to RestClient.
   * NOTE: RestClient does not allow checking existing interceptors, so duplicate detection is not possible.
   */
  public static RestClient addReloadInterceptorIfAbsent(
      RestClient restClient,
      SpringTrustStoreReloadInterceptor reloadInterceptor) {

    if (restClient == null || reloadInterceptor == null) {
      throw new IllegalArgumentException("Client and interceptor cannot be null");
    }

    log.debug("Adding SpringTrustStoreReloadInterceptor to RestClient (cannot check for existing retrust interceptor due to API limitation)");
    // Always adds, even when this client already has a reload or retrust interceptor; mutate
    // builds a new RestClient and leaves the original as it was.
    return restClient.mutate()
        .requestInterceptor(reloadInterceptor)
        .build();
  }

  /**
   * Adds OkHttp retrust interceptor only if not already present.
   * An existing OkHttpTrustStoreReloadInterceptor is left in place.
   *
   * @param okHttpClient        The existing OkHttpClient
   * @param retrustInterceptor  The retrust interceptor to add
   * @return OkHttpClient with retrust interceptor (or same client if already present)
   */
  public static OkHttpClient addRetrustInterceptorIfAbsent(
      OkHttpClient okHttpClient,
      OkHttpCertificateRetrustInterceptor retrustInterceptor) {

    if (okHttpClient == null || retrustInterceptor == null) {
      throw new IllegalArgumentException("Client and interceptor cannot be null");
    }

    // If OkHttpCertificateRetrustInterceptor already present, skip
    if (hasInterceptor(okHttpClient, OkHttpCertificateRetrustInterceptor.class)) {
      log.debug("OkHttpCertificateRetrustInterceptor already present, skipping");
      return okHttpClient;
    }

    // If OkHttpTrustStoreReloadInterceptor present, log it but only add OkHttpCertificateRetrustInterceptor
    // (OkHttpCertificateRetrustInterceptor handles reload + cert fetching, no need for both)
    if (hasInterceptor(okHttpClient, OkHttpTrustStoreReloadInterceptor.class)) {
      // Only logged: the reload interceptor stays in the chain, and the retrust interceptor is
      // appended after it.
      log.debug("OkHttpTrustStoreReloadInterceptor present - will be superseded by OkHttpCertificateRetrustInterceptor (retrust handles reload + cert fetch)");
    }

    log.debug("Adding OkHttpCertificateRetrustInterceptor");
    // Returns a new client, as in the reload variant; the caller must use it in place of the
    // argument.
    return okHttpClient.newBuilder()
        .addInterceptor(retrustInterceptor)
        .build();
  }

  /**
   * Adds Spring retrust interceptor at the beginning only if not already present.
   * Removes SpringTrustStoreReloadInterceptor if present (no longer needed when re-trust interceptor is added).
   *
   * @param restTemplate         The existing RestTemplate
   * @param retrustInterceptor   The retrust interceptor to add
   * @return RestTemplate with retrust interceptor added at position 0 (or same template if already present)
   */
  public static RestTemplate addRetrustInterceptorIfAbsent(
      RestTemplate restTemplate,
      SpringCertificateRetrustInterceptor retrustInterceptor) {

    if (restTemplate == null || retrustInterceptor == null) {
      throw new IllegalArgumentException("Template and interceptor cannot be null");
    }

    // If SpringCertificateRetrustInterceptor already present, skip
    if (hasInterceptor(restTemplate, SpringCertificateRetrustInterceptor.class)) {
      log.debug("SpringCertificateRetrustInterceptor already present, skipping");
      return restTemplate;
    }

    // If SpringTrustStoreReloadInterceptor present, remove it before adding SpringCertificateRetrustInterceptor
    // (SpringCertificateRetrustInterceptor handles reload + cert fetching, no need for both)
    if (hasInterceptor(restTemplate, SpringTrustStoreReloadInterceptor.class)) {
      log.debug("Removing SpringTrustStoreReloadInterceptor before adding SpringCertificateRetrustInterceptor (retrust supersedes reload)");
      // Removal matches with isAssignableFrom, so subclasses of the reload interceptor are removed
      // too.
      removeInterceptors(restTemplate, SpringTrustStoreReloadInterceptor.class);
    }

    // Add at beginning (index 0) to ensure it wraps all other interceptors
    log.debug("Adding SpringCertificateRetrustInterceptor at index 0 (outermost position)");
    // Runs after the removal above, so the retrust interceptor ends up first in the list with no
    // reload interceptor left behind.
    restTemplate.getInterceptors().add(0, retrustInterceptor);
    return restTemplate;
  }

  /**
   * Adds Spring retrust interceptor to RestClient.
   * NOTE: RestClient does not allow checking existing interceptors, so automatic removal of
   * SpringTrustStoreReloadInterceptor is not possible. May get duplicate if one already exists.
   */
  public static RestClient addRetrustInterceptorIfAbsent(
      RestClient restClient,
      SpringCertificateRetrustInterceptor retrustInterceptor) {

    if (restClient == null || retrustInterceptor == null) {
      throw new IllegalArgumentException("Client and interceptor cannot be null");
    }

    log.debug("Adding SpringCertificateRetrustInterceptor to RestClient (cannot check/remove reload interceptor due to API limitation)");
    // Nothing is checked or removed; a RestClient that already has this interceptor will run it
    // twice.
    return restClient.mutate()
        .requestInterceptor(retrustInterceptor)
        .build();
  }

  /**
   * Adds an interceptor to OkHttpClient only if it's not already present.
   * Uses the interceptor's runtime class to detect duplicates.
   *
   * @param okHttpClient The existing OkHttpClient
   * @param interceptor  The interceptor to add
   * @return OkHttpClient with interceptor added (or same client if already present)
   */
  public static OkHttpClient addInterceptorIfAbsent(
      OkHttpClient okHttpClient,
      Interceptor interceptor) {

    if (okHttpClient == null || interceptor == null) {
      throw new IllegalArgumentException("Client and interceptor cannot be null");
    }

    // The duplicate check uses the concrete runtime class, so an existing subclass instance counts
    // as present, while an existing instance of a superclass does not.
    Class<?> interceptorClass = interceptor.getClass();
    if (hasInterceptor(okHttpClient, (Class<? extends Interceptor>) interceptorClass)) {
      log.debug("Interceptor {} (or compatible type) already present in OkHttpClient, skipping",
          interceptorClass.getSimpleName());
      return okHttpClient;
    }

    log.debug("Adding interceptor {} to OkHttpClient", interceptorClass.getSimpleName());
    return okHttpClient.newBuilder()
        .addInterceptor(interceptor)
        .build();
  }

  /**
   * Adds an interceptor to RestTemplate only if it's not already present.
   * Uses the interceptor's runtime class to detect duplicates.
   *
   * @param restTemplate The existing RestTemplate
   * @param interceptor  The interceptor to add
   * @return RestTemplate with interceptor added (or same template if already present)
   */
  public static RestTemplate addInterceptorIfAbsent(
      RestTemplate restTemplate,
      ClientHttpRequestInterceptor interceptor) {

    if (restTemplate == null || interceptor == null) {
      throw new IllegalArgumentException("Template and interceptor cannot be null");
    }

    Class<?> interceptorClass = interceptor.getClass();
    if (hasInterceptor(restTemplate, (Class<? extends ClientHttpRequestInterceptor>) interceptorClass)) {
      log.debug("Interceptor {} (or compatible type) already present in RestTemplate, skipping",
          interceptorClass.getSimpleName());
      return restTemplate;
    }

    log.debug("Adding interceptor {} to RestTemplate", interceptorClass.getSimpleName());
    // Unlike the reload and retrust variants, this appends to the end of the list, so it runs
    // after the interceptors already registered.
    restTemplate.getInterceptors().add(interceptor);
    return restTemplate;
  }

  /**
   * Checks if an interceptor of the given type is already present in OkHttpClient.
   * Matches both the exact class and assignable subclasses.
   *
   * @param okHttpClient       The OkHttpClient to check
   * @param interceptorClass   The interceptor class to look for
   * @return true if an interceptor of this type (or compatible type) is present, false otherwise
   */
  public static boolean hasInterceptor(
      OkHttpClient okHttpClient,
      Class<? extends Interceptor> interceptorClass) {

    // A null client or class means "not present" rather than an error, unlike removeInterceptors,
    // which throws.
    if (okHttpClient == null || interceptorClass == null) {
      return false;
    }

    // isAssignableFrom matches subclasses of interceptorClass as well as the class itself.
    return okHttpClient.interceptors().stream()
        .anyMatch(existing -> interceptorClass.isAssignableFrom(existing.getClass()));
  }

  /**
   * Checks if an interceptor of the given type is already present in RestTemplate.
   * Matches both the exact class and assignable subclasses.
   *
   * @param restTemplate       The RestTemplate to check
   * @param interceptorClass   The interceptor class to look for
   * @return true if an interceptor of this type (or compatible type) is present, false otherwise
   */
  public static boolean hasInterceptor(
      RestTemplate restTemplate,
      Class<? extends ClientHttpRequestInterceptor> interceptorClass) {

    if (restTemplate == null || interceptorClass == null) {
      return false;
    }

    return restTemplate.getInterceptors().stream()
        .anyMatch(existing -> interceptorClass.isAssignableFrom(existing.getClass()));
  }

  /**
   * Removes all interceptors of the specified type from RestTemplate.
   *
   * @param restTemplate       The RestTemplate to remove interceptors from
   * @param interceptorClass   The interceptor class to remove
   * @return RestTemplate with interceptors removed
   */
  public static RestTemplate removeInterceptors(
      RestTemplate restTemplate,
      Class<? extends ClientHttpRequestInterceptor> interceptorClass) {

    if (restTemplate == null || interceptorClass == null) {
      throw new IllegalArgumentException("Template and interceptorClass cannot be null");
    }

    int beforeSize = restTemplate.getInterceptors().size();
    // removeIf works on the live list, so the template is changed in place; the size difference
    // only feeds the log message.
    restTemplate.getInterceptors().removeIf(existing ->
        interceptorClass.isAssignableFrom(existing.getClass())
    );
    int afterSize = restTemplate.getInterceptors().size();

    int removed = beforeSize - afterSize;
    if (removed > 0) {
      log.debug("Removed {} interceptor(s) of type {} from RestTemplate", removed, interceptorClass.getSimpleName());
    } else {
      log.debug("No interceptors of type {} found in RestTemplate", interceptorClass.getSimpleName());
    }

    return restTemplate;
  }

  /**
   * Checks if the given IOException is caused by an SSL/TLS error.
   * This is a shared utility method used by all interceptors.
   *
   * Detects:
   * - SSL/TLS handshake failures
   * - Certificate validation errors
   * - BouncyCastle FIPS specific exceptions (TlsFatalAlert, TlsException)
   *
   * @param e The IOException to check
   * @return true if the exception is SSL-related, false otherwise
   */
  public static boolean isSslError(IOException e) {
    // The top-level exception is matched only as an SSLException; the class-name, type and message
    // checks below apply only to its causes.
    if (e instanceof javax.net.ssl.SSLException) {
      return true;
    }

    Throwable cause = e.getCause();
    while (cause != null) {
      if (cause instanceof javax.net.ssl.SSLException) {
        return true;
      }

      // Matched by class name so BouncyCastle need not be on the compile classpath; any cause
      // class whose name contains these strings matches.
      String className = cause.getClass().getName();
      if (className.contains("bouncycastle.tls.TlsFatalAlert") ||
          className.contains("bouncycastle.tls.TlsException")) {
        return true;
      }

      if (cause instanceof java.security.cert.CertificateException ||
          cause instanceof java.security.cert.CertPathBuilderException ||
          cause instanceof java.security.cert.CertPathValidatorException) {
        return true;
      }

      String message = cause.getMessage();
      if (message != null) {
        String lowerMsg = message.toLowerCase();
        // "certificate" already covers "certificate_unknown"; any cause message mentioning ssl,
        // tls, certificate or handshake counts, regardless of case.
        if (lowerMsg.contains("certificate_unknown") ||
            lowerMsg.contains("certificate") ||
            lowerMsg.contains("ssl") ||
            lowerMsg.contains("tls") ||
            lowerMsg.contains("handshake")) {
          return true;
        }
      }

      // Walks down to the root cause; Throwable.getCause returns null when an exception is its own
      // cause, which ends the loop.
      cause = cause.getCause();
    }

    return false;
  }
}
