package com.elberen.vcf.trust.authzn.rotation;

import com.elberen.vcf.trust.authzn.model.AuthComponentType;
import com.elberen.vcf.trust.authzn.model.SaveServiceAccountRequest;
import com.elberen.vcf.trust.authzn.model.ServiceAccount;
import com.elberen.vcf.trust.authzn.service.spi.AuthznTrustService;

import lombok.extern.slf4j.Slf4j;

/**
 * Helper class with static methods for service account rotation operations
 */
@Slf4j
public class ServiceAccountRotationHelper {

  /**
   * Not instantiable; all members are static.
   */
  private ServiceAccountRotationHelper() {
  }

  /**
   * Save service account credentials to Kubernetes secret with cleanup on failure
   *
   * @param authznTrustService The auth service for K8s operations
   * @param username           The username (svcAcct) of the new service account
   * @param password           The password of the new service account
   * @param serviceAccount     The ServiceAccount whose client name and component id are saved
   * @param authComponentType  The authentication component type
   * @param componentName      Human-readable component name for logging
   * @param cleanupAction      Action to execute if K8s update fails (typically deletes the newly created account)
   */
  public static void saveServiceAccountInK8sWithCleanup(AuthznTrustService authznTrustService,
                                                        String username,
                                                        String password,
                                                        ServiceAccount serviceAccount,
                                                        AuthComponentType authComponentType,
                                                        String componentName,
                                                        Runnable cleanupAction) {
    try {
      log.debug("Saving the new {} svc account: {} in secret (replacing existing)", componentName, username);

      // Only the credentials are new. The client name and component id are copied from the
      // existing account, so the secret keeps the same identity.
      SaveServiceAccountRequest newServiceAccountRequest = SaveServiceAccountRequest.builder()
          .clientId(username)
          .clientSecret(password)
          .clientName(serviceAccount.getClientName())
          .componentType(authComponentType)
          .componentId(serviceAccount.getComponentId())
          .build();

      authznTrustService.saveServiceAccountInSecret(newServiceAccountRequest);

    } catch (Exception e) {
      log.error("Failed to save new {} svc account {} to K8s. Cleaning up newly created account.",
          componentName, username, e);
      try {
        cleanupAction.run();
        log.info("Successfully cleaned up orphaned {} svc account: {}", componentName, username);
      } catch (Exception ce) {
        log.error("Failed to clean up orphaned {} svc account {}. Manual cleanup required.",
            componentName, username, ce);
      }
      // The caller still sees the save failure after cleanup, so it can stop before touching the
      // old account.
      throw e;
    }
  }

  /**
   * Delete old service account from component with error handling
   * Logs errors but does not rethrow exceptions as this is typically best-effort cleanup
   *
   * @param componentName        Human-readable component name for logging
   * @param oldAccountIdentifier Full username or identifier of the old account
   * @param deleteAction         Action to execute to delete the old account
   */
  public static void deleteOldServiceAccountFromComponent(String componentName,
                                                          String oldAccountIdentifier,
                                                          Runnable deleteAction) {
    // Never throws: any delete failure is logged and swallowed, so the old account may remain
    // while the caller carries on.
    try {
      log.debug("Deleting old {} svc account: {} from {}", componentName, oldAccountIdentifier, componentName);
      deleteAction.run();
    } catch (Exception e) {
      log.error("Failed to delete old {} svc account {} from {}. Manual cleanup may be required.",
          componentName, oldAccountIdentifier, componentName, e);
    }
  }
}
