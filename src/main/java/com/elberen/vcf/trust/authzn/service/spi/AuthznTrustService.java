package com.elberen.vcf.trust.authzn.service.spi;

import com.elberen.vcf.trust.authzn.exception.AuthznTrustServiceException;
import com.elberen.vcf.trust.authzn.model.AuthComponentType;
import com.elberen.vcf.trust.authzn.model.CreateServiceAccountRequest;
import com.elberen.vcf.trust.authzn.model.SaveServiceAccountRequest;
import com.elberen.vcf.trust.authzn.model.ServiceAccount;
import com.elberen.vcf.trust.authzn.model.VspConnection;
import com.elberen.vcf.vsp.client.VspClient;

import java.util.List;

/**
 * Service-account operations against VSP and Kubernetes secrets. Every method declares the checked
 * AuthznTrustServiceException, so callers must handle failures or pass them on. Fetch and delete
 * are keyed by component type and namespace and return lists, so one call may match several
 * accounts. Create and rotate work on a single account. rotateSecret is overloaded for a
 * VspConnection and a VspClient, so a bare null first argument is ambiguous at compile time and
 * needs a cast.
 */
public interface AuthznTrustService {

    /**
     * Creates a service account in VSP.
     *
     * @param vspConnection the VSP connection details
     * @param request the service account creation request
     * @return the created service account
     * @throws AuthznTrustServiceException if creation fails
     */
    ServiceAccount createServiceAccount(VspConnection vspConnection, CreateServiceAccountRequest request) throws AuthznTrustServiceException;

    /**
     * Fetches service accounts.
     *
     * @param componentType component type
     * @param namespace     namespace
     * @return the list of fetched service accounts
     * @throws AuthznTrustServiceException if fetch fails
     */
    List<ServiceAccount> fetchServiceAccount(final AuthComponentType componentType,  final String namespace) throws AuthznTrustServiceException;

    /**
     * Saves a service account secret to Kubernetes.
     *
     * @param saveServiceAccountRequest request object.
     * @return the saved service account
     * @throws AuthznTrustServiceException if save fails
     */
    ServiceAccount saveServiceAccountInSecret(final SaveServiceAccountRequest saveServiceAccountRequest) throws AuthznTrustServiceException;

    /**
     * Deletes a secret and its associated service account.
     *
     * @param componentType    component type.
     * @param namespace        namespace.
     * @param secretName       secret name to delete
     * @return the list of deleted service accounts
     * @throws AuthznTrustServiceException if deletion fails
     */
    List<ServiceAccount> deleteServiceAccountSecret(final AuthComponentType componentType, String namespace,  final String secretName) throws AuthznTrustServiceException;

    /**
     * Rotates the secret for a VSP connection.
     *
     * @param vspConnection the VSP connection details
     * @param secretName    the secret name to rotate
     * @return the updated service account
     * @throws AuthznTrustServiceException if rotation fails
     */
    ServiceAccount rotateSecret(VspConnection vspConnection, String secretName) throws AuthznTrustServiceException;

    /**
     * Rotates the secret for a VSP client.
     *
     * @param vspClient  the VSP client
     * @param secretName the secret name to rotate
     * @return the updated service account
     * @throws AuthznTrustServiceException if rotation fails
     */
    ServiceAccount rotateSecret(VspClient vspClient, String secretName) throws AuthznTrustServiceException;

    /**
     * Rotates a service account in VSP.
     *
     * @param vspClient the VSP client
     * @param serviceAccount the service account to rotate
     * @return the updated service account
     * @throws AuthznTrustServiceException if rotation fails
     */
    ServiceAccount rotateServiceAccount(VspClient vspClient, ServiceAccount serviceAccount) throws AuthznTrustServiceException;

}
