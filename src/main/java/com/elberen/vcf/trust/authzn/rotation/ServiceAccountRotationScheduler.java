package com.elberen.vcf.trust.authzn.rotation;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Scheduled job that executes service account credential rotation for this component.
 * Only created if a ServiceAccountRotationExecutor bean is available in the context.
 */
@Slf4j
@Component
@ConditionalOnBean(ServiceAccountRotationExecutor.class)
@RequiredArgsConstructor
public class ServiceAccountRotationScheduler {
  private final ServiceAccountRotationExecutor rotationExecutor;

  /**
   * Spring six-field cron, set by vcf.iam.rotation.cron. The default "0 0 2 * * *" fires daily at
   * 02:00:00 server time.
   */
  @Scheduled(cron = "${vcf.iam.rotation.cron:0 0 2 * * *}")
  public void rotateServiceAccountCredentials() {
    log.info("Starting scheduled service account credential rotation");
    try {
      rotationExecutor.rotateCredentials();
      log.info("Service account credential rotation completed successfully");
    } catch (Exception e) {
      log.error("Error during scheduled service account credential rotation", e);
    }
  }
}
