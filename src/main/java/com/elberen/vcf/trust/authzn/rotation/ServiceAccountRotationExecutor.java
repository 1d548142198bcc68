package com.elberen.vcf.trust.authzn.rotation;

/**
 * Interface for executing service account credential rotation for a specific component
 */
public interface ServiceAccountRotationExecutor {

  /**
   * Rotate and update service account credentials for the component
   */
  void rotateCredentials();
}
