/*
 * Holds immutable connection settings for a host, made through the builder or two factory methods:
 * one sets username and password, the other a token. The two predicates report which kind of
 * credentials are present, and timeout defaults to five minutes.
 */
package com.elberen.vcf.trust.authzn.model;

import java.time.Duration;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.apache.commons.lang3.StringUtils;

/**
 * Connection details for VSP based applications
 * <p>
 * Supports 2 modes:
 * - username and password for basic auth
 * - token for bearer based auth
 */
@Value
@NonFinal
@Builder
public class VspConnection {

  String fqdn;
  String username;
  String password;
  String token;

  /**
   * Builder.Default keeps five minutes whenever timeout is never set, which includes both factory
   * methods.
   */
  @Builder.Default
  Duration timeout = Duration.ofMinutes(5);

  public static VspConnection of(String fqdn,
                                 String username,
                                 String password) {
    return VspConnection.builder()
        .fqdn(fqdn)
        .username(username)
        .password(password)
        .build();
  }

  public static VspConnection withToken(String fqdn,
                                        String token) {
    return VspConnection.builder()
        .fqdn(fqdn)
        .token(token)
        .build();
  }

  public boolean isTokenAuth() {
    // isNotBlank rejects null, empty and whitespace-only values, so a token of " " does not count
    // as token auth.
    return StringUtils.isNotBlank(token);
  }

  public boolean isPasswordAuth() {
    // Both fields must be non-blank. A builder that sets all four credentials makes this and
    // isTokenAuth true together.
    return StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password);
  }

}
