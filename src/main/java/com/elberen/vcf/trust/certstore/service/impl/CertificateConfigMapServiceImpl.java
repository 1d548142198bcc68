/*
 * Stores PEM certificates as entries of a single Kubernetes ConfigMap in the current namespace,
 * one data entry per certificate key. Every operation first reads the ConfigMap through
 * RetryHelper, which decides with isRetryableKubernetesApiError which failures to repeat. Writes
 * change the returned data map and send it back as an update; adding to a missing ConfigMap
 * creates it instead. A 404 means the ConfigMap is absent: reads return empty results, deletes do
 * nothing, and add creates it. hasConfigMapChanged compares the metadata resourceVersion with
 * lastKnownResourceVersion, and add and delete also set that field so this service's own writes
 * are not reported as changes.
 */
package com.elberen.vcf.trust.certstore.service.impl;

import com.elberen.vcf.common.k8s.K8sClient;
import com.elberen.vcf.trust.authzn.common.RetryHelper;
import com.elberen.vcf.trust.certstore.exception.CertificateConfigMapException;
import com.elberen.vcf.trust.certstore.service.spi.CertificateConfigMapService;
import com.elberen.vcf.trust.certstore.util.CertificateUtil;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1ConfigMap;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Implementation of CertificateConfigMapService that manages certificates in Kubernetes ConfigMap.
 * Handles certificate additions, updates, deletions, and change detection with retry logic.
 * Leverages K8sClient for all Kubernetes API interactions.
 */
@Slf4j
@Service
public class CertificateConfigMapServiceImpl implements CertificateConfigMapService {

    /**
     * Passed to every RetryHelper call in this class. RetryHelper decides how these numbers become
     * attempts and delays between them.
     */
    private static final int K8S_MAX_RETRIES = 3;
    private static final int K8S_BASE_DELAY_MS = 1000;

    /**
     * All reads and writes go through this client and act on the ConfigMap in the current
     * namespace.
     */
    private final K8sClient k8sClient;
    private final String configMapName;

    /**
     * Holds the resourceVersion last seen by hasConfigMapChanged or returned by this service's own
     * create or update. It is null until one of those succeeds. Because writes record their
     * version here, the next change check does not report this service's own writes as changes.
     * An update records its version only when it was made on the tracked version, so a change by
     * another writer before it is still reported.
     */
    private volatile String lastKnownResourceVersion;

    /**
     * A blank or whitespace-only property value falls back to "certificate-store", the same name
     * as the property default, so an empty setting still names a ConfigMap.
     */
    public CertificateConfigMapServiceImpl(
            K8sClient k8sClient,
            @Value("${vcf.truststore.certstore.config-map-name:certificate-store}") String configMapName) {
        this.k8sClient = k8sClient;
        this.configMapName = StringUtils.isNotBlank(configMapName) ? configMapName : "certificate-store";
    }

    /**
     * Returns false when the key already holds a certificate that CertificateUtil judges
     * identical, and true after an update or a create. Blank or non-PEM input is rejected before
     * any Kubernetes call.
     */
    @Override
    public boolean addOrUpdateCertificate(String certificateKey, String certificatePem) throws CertificateConfigMapException {
        log.debug("Adding/updating certificate with key: {}", certificateKey);

        validateInput(certificateKey, "Certificate key");
        validateInput(certificatePem, "Certificate PEM");

        // Format is checked locally so malformed input never reaches the ConfigMap.
        if (!CertificateUtil.isValidPemFormat(certificatePem)) {
            throw new CertificateConfigMapException(
                    "Certificate to add is not in valid PEM format: " + certificateKey
            );
        }

        try {
            V1ConfigMap configMap;
            V1ConfigMap updatedConfigMap;
            // Stays null on the create path, so the version returned by a create is always
            // recorded as the tracked one.
            String readVersion = null;

            try {
                // A 404 thrown here skips the rest of this block and goes to the catch below,
                // which creates the ConfigMap.
                configMap = RetryHelper.executeWithRetry(
                        () -> k8sClient.getConfigMapInCurrentNamespace(configMapName),
                        "Get ConfigMap " + configMapName,
                        RetryHelper::isRetryableKubernetesApiError,
                        K8S_MAX_RETRIES,
                        K8S_BASE_DELAY_MS
                );
                log.debug("ConfigMap {} exists, checking certificate", configMapName);
                // Taken before the data changes, so it is the version this update is based on, as
                // updateTrackedResourceVersionFromConfigMap needs.
                readVersion = extractResourceVersion(configMap);

                Map<String, String> data = configMap.getData();
                // A ConfigMap without a data field gives a null map; attaching a new one makes the
                // put below part of the object sent in the update.
                if (data == null) {
                    data = new HashMap<>();
                    configMap.setData(data);
                }

                String existingCert = data.get(certificateKey);

                if (existingCert != null) {
                    // Identical content returns false with no write, so the resourceVersion and
                    // the tracked version both stay as they are.
                    if (CertificateUtil.areCertificatesIdentical(existingCert, certificatePem)) {
                        log.debug(
                                "Certificate {} already exists with identical content in ConfigMap {}, no update needed",
                                certificateKey, configMapName
                        );
                        return false;
                    } else {
                        log.debug("Certificate {} content differs, updating it", certificateKey);
                    }
                } else {
                    log.debug("Certificate {} not found, adding it", certificateKey);
                }

                // Replaces any differing value already stored under the key.
                data.put(certificateKey, certificatePem);

                V1ConfigMap finalConfigMap = configMap;
                updatedConfigMap = RetryHelper.executeWithRetry(
                        () -> k8sClient.updateConfigMapInCurrentNamespace(finalConfigMap),
                        "Update ConfigMap " + configMapName,
                        RetryHelper::isRetryableKubernetesApiError,
                        K8S_MAX_RETRIES,
                        K8S_BASE_DELAY_MS
                );
                log.info("Certificate {} updated in ConfigMap {}", certificateKey, configMapName);

            } catch (ApiException e) {
                // A 404 here can come from the read or from the update, for example when the
                // ConfigMap is deleted between the two. In both cases a fresh ConfigMap holding
                // only this certificate is created.
                if (e.getCode() == 404) {
                    log.info("ConfigMap {} does not exist, creating it", configMapName);
                    // Cleared because the update may already have set it. With readVersion "105"
                    // kept, the create's version would be recorded only if the tracked version
                    // were "105"; with null it is always recorded.
                    readVersion = null;

                    V1ConfigMap newConfigMap = createNewConfigMap(certificateKey, certificatePem);
                    V1ConfigMap finalConfigMap = newConfigMap;
                    updatedConfigMap = RetryHelper.executeWithRetry(
                            () -> k8sClient.createConfigMapInCurrentNamespace(finalConfigMap),
                            "Create ConfigMap " + configMapName,
                            RetryHelper::isRetryableKubernetesApiError,
                            K8S_MAX_RETRIES,
                            K8S_BASE_DELAY_MS
                    );
                    log.info("ConfigMap {} created with certificate {}", configMapName, certificateKey);

                } else {
                    // Any other status goes to the outer catch and is wrapped with the key and
                    // ConfigMap name.
                    throw e;
                }
            }

            // Reached after either a create or an update. The version returned by that write
            // becomes the tracked one, for an update only if it was made on the tracked version.
            updateTrackedResourceVersionFromConfigMap(updatedConfigMap, readVersion);
            // True for both an update and a create, so callers cannot tell the two apart from the
            // result.
            return true;

        } catch (ApiException e) {
            throw new CertificateConfigMapException(
                    String.format(
                            "Failed to add/update certificate %s in ConfigMap %s: %s",
                            certificateKey, configMapName, e.getMessage()
                    ),
                    e
            );
        } catch (IOException e) {
            throw new CertificateConfigMapException(
                    "Failed to initialize Kubernetes client: " + e.getMessage(),
                    e
            );
        } catch (Exception e) {
            // Catches any other exception from the calls, so callers of this method only see
            // CertificateConfigMapException.
            throw new CertificateConfigMapException(
                    "Failed to add cert or create configmap: " + e.getMessage(),
                    e
            );
        }
    }

    /**
     * Returns null in three cases: the ConfigMap is missing, it has no data, or the key is absent.
     * Callers cannot tell these apart. A blank key throws before any read.
     */
    @Override
    public String getCertificate(String certificateKey) throws CertificateConfigMapException {
        validateInput(certificateKey, "Certificate key");

        log.debug("Retrieving certificate with key: {}", certificateKey);

        try {
            V1ConfigMap configMap = RetryHelper.executeWithRetry(
                    () -> k8sClient.getConfigMapInCurrentNamespace(configMapName),
                    "Get ConfigMap " + configMapName,
                    RetryHelper::isRetryableKubernetesApiError,
                    K8S_MAX_RETRIES,
                    K8S_BASE_DELAY_MS
            );

            Map<String, String> data = configMap.getData();

            if (data == null) {
                log.debug("ConfigMap {} has no data", configMapName);
                // A ConfigMap without a data field counts as holding no certificates.
                return null;
            }

            String certificate = data.get(certificateKey);

            log.debug(
                    "Certificate {} {} in ConfigMap {}",
                    certificateKey,
                    (certificate != null ? "found" : "not found"),
                    configMapName
            );

            return certificate;

        } catch (ApiException e) {
            // A missing ConfigMap is reported as a missing certificate instead of an error.
            if (e.getCode() == 404) {
                log.debug("ConfigMap {} does not exist", configMapName);
                return null;
            }
            throw new CertificateConfigMapException(
                    String.format(
                            "Failed to retrieve certificate %s from ConfigMap %s: %s",
                            certificateKey, configMapName, e.getMessage()
                    ),
                    e
            );
        } catch (IOException e) {
            throw new CertificateConfigMapException(
                    "Failed to initialize Kubernetes client: " + e.getMessage(),
                    e
            );
        } catch (Exception e) {
            throw new CertificateConfigMapException(
                    "Failed to retrieve certificate: " + e.getMessage(),
                    e
            );
        }
    }

    /**
     * Never returns null. A missing ConfigMap or one without data gives an empty map.
     */
    @Override
    public Map<String, String> getAllCertificates() throws CertificateConfigMapException {
        log.debug("Retrieving all certificates from ConfigMap: {}", configMapName);

        try {
            V1ConfigMap configMap = RetryHelper.executeWithRetry(
                    () -> k8sClient.getConfigMapInCurrentNamespace(configMapName),
                    "Get ConfigMap " + configMapName,
                    RetryHelper::isRetryableKubernetesApiError,
                    K8S_MAX_RETRIES,
                    K8S_BASE_DELAY_MS
            );

            Map<String, String> data = configMap.getData();

            if (data == null) {
                log.debug("ConfigMap {} has no data, returning empty map", configMapName);
                return new HashMap<>();
            }

            log.debug("Retrieved {} certificates from ConfigMap {}", data.size(), configMapName);
            // Returns a copy, so changes the caller makes do not reach the ConfigMap object held
            // here.
            return new HashMap<>(data);

        } catch (ApiException e) {
            if (e.getCode() == 404) {
                log.debug("ConfigMap {} does not exist, returning empty map", configMapName);
                return new HashMap<>();
            }
            throw new CertificateConfigMapException(
                    String.format(
                            "Failed to retrieve certificates from ConfigMap %s: %s",
                            configMapName, e.getMessage()
                    ),
                    e
            );
        } catch (IOException e) {
            throw new CertificateConfigMapException(
                    "Failed to initialize Kubernetes client: " + e.getMessage(),
                    e
            );
        } catch (Exception e) {
            throw new CertificateConfigMapException(
                    "Failed to retrieve certificates: " + e.getMessage(),
                    e
            );
        }
    }

    /**
     * Returns true on the first successful check after startup and whenever the resourceVersion
     * differs from the tracked one; the new version is then tracked. Example: tracked "100",
     * current "105" gives true and tracks "105"; a second call that still sees "105" gives false.
     */
    @Override
    public boolean hasConfigMapChanged() throws CertificateConfigMapException {
        V1ConfigMap configMap;

        try {
            configMap = RetryHelper.executeWithRetry(
                    () -> k8sClient.getConfigMapInCurrentNamespace(configMapName),
                    "Get ConfigMap " + configMapName + " for change detection",
                    RetryHelper::isRetryableKubernetesApiError,
                    K8S_MAX_RETRIES,
                    K8S_BASE_DELAY_MS
            );

        } catch (ApiException e) {
            if (e.getCode() == 404) {
                log.debug("ConfigMap {} does not exist, treating as no change", configMapName);
                // The tracked version is left untouched, so if the ConfigMap is later recreated
                // its new version is compared against the old tracked one.
                return false;
            }
            throw new CertificateConfigMapException(
                    String.format(
                            "Failed to read ConfigMap %s for change detection: %s",
                            configMapName, e.getMessage()
                    ),
                    e
            );
        } catch (IOException e) {
            throw new CertificateConfigMapException(
                    "Failed to initialize Kubernetes client: " + e.getMessage(),
                    e
            );
        } catch (Exception e) {
            throw new CertificateConfigMapException(
                    "Failed to check ConfigMap changes: " + e.getMessage(),
                    e
            );
        }

        String currentVersion = extractResourceVersion(configMap);

        if (currentVersion == null) {
            log.debug("ConfigMap {} has no resourceVersion in metadata, treating as no change", configMapName);
            // Without a version there is nothing to compare, so the tracked value is left
            // untouched.
            return false;
        }

        if (lastKnownResourceVersion == null) {
            log.debug("ConfigMap {} not yet tracked, treating as changed", configMapName);
            // Nothing is tracked yet, so the current version becomes the baseline and the first
            // check reports a change.
            lastKnownResourceVersion = currentVersion;
            return true;
        }

        // resourceVersion is compared only for equality, never by order.
        boolean changed = !lastKnownResourceVersion.equals(currentVersion);

        if (changed) {
            log.info(
                    "ConfigMap {} has changed: {} -> {}",
                    configMapName, lastKnownResourceVersion, currentVersion
            );
            lastKnownResourceVersion = currentVersion;
        } else {
            log.debug("ConfigMap {} version unchanged: {}", configMapName, lastKnownResourceVersion);
        }

        return changed;
    }

    /**
     * Extracts resourceVersion from ConfigMap metadata.
     */
    private String extractResourceVersion(V1ConfigMap configMap) {
        // A null ConfigMap gives null, which callers treat like a missing version.
        if (configMap == null) {
            return null;
        }

        V1ObjectMeta metadata = configMap.getMetadata();
        if (metadata == null) {
            log.debug("ConfigMap {} has no metadata", configMapName);
            return null;
        }

        String resourceVersion = metadata.getResourceVersion();
        if (resourceVersion != null) {
            log.debug("ConfigMap {} resourceVersion: {}", configMapName, resourceVersion);
        }

        return resourceVersion;
    }

    /**
     * Updates the tracked resourceVersion from a returned ConfigMap. For an update, readVersion is
     * the version the update was made on; if it is not the tracked one, another writer changed
     * the ConfigMap since the last check and the tracked version is left for that check.
     */
    private void updateTrackedResourceVersionFromConfigMap(V1ConfigMap configMap, String readVersion) {
        if (configMap == null) {
            log.debug("ConfigMap is null, skipping resourceVersion update");
            return;
        }

        V1ObjectMeta metadata = configMap.getMetadata();
        if (metadata == null) {
            log.debug("ConfigMap {} has no metadata, skipping resourceVersion update", configMapName);
            return;
        }

        String resourceVersion = metadata.getResourceVersion();
        // A create passes a null readVersion and is always recorded. An update is recorded only
        // when it was based on the tracked version. Example: tracked "105", another writer makes
        // "107", this update reads "107" and produces "108"; "108" is not recorded, so the next
        // check sees "108" against "105" and reports the change. Before any check the tracked
        // value is null, so a write is not recorded and the next check reports a change.
        if (readVersion != null && !readVersion.equals(lastKnownResourceVersion)) {
            log.debug("ConfigMap {} changed by another writer before this write, keeping tracked resourceVersion", configMapName);
        } else if (resourceVersion != null) {
            lastKnownResourceVersion = resourceVersion;
            log.debug("Updated tracked resourceVersion from ConfigMap: {}", resourceVersion);
        } else {
            log.debug("ConfigMap {} has no resourceVersion in metadata", configMapName);
        }
    }

    /**
     * Deleting a missing key, or from a missing ConfigMap, only logs a warning and returns without
     * an exception.
     */
    @Override
    public void deleteCertificate(String certificateKey) throws CertificateConfigMapException {
        validateInput(certificateKey, "Certificate key");

        log.debug("Deleting certificate with key: {}", certificateKey);

        try {
            V1ConfigMap configMap = RetryHelper.executeWithRetry(
                    () -> k8sClient.getConfigMapInCurrentNamespace(configMapName),
                    "Get ConfigMap " + configMapName,
                    RetryHelper::isRetryableKubernetesApiError,
                    K8S_MAX_RETRIES,
                    K8S_BASE_DELAY_MS
            );

            Map<String, String> data = configMap.getData();

            // Returns before any update call, so nothing is written and the resourceVersion stays
            // the same.
            if (data == null || !data.containsKey(certificateKey)) {
                log.warn(
                        "Certificate {} not found in ConfigMap {}, nothing to delete",
                        certificateKey, configMapName
                );
                return;
            }

            // Changes the map read from the ConfigMap, so the update below sends every other entry
            // unchanged.
            data.remove(certificateKey);

            V1ConfigMap finalConfigMap = configMap;
            V1ConfigMap updatedConfigMap = RetryHelper.executeWithRetry(
                    () -> k8sClient.updateConfigMapInCurrentNamespace(finalConfigMap),
                    "Update ConfigMap " + configMapName,
                    RetryHelper::isRetryableKubernetesApiError,
                    K8S_MAX_RETRIES,
                    K8S_BASE_DELAY_MS
            );
            log.info(
                    "Successfully deleted certificate {} from ConfigMap {}",
                    certificateKey, configMapName
            );

            // Records the version produced by this delete so the next change check does not report
            // it, unless another writer changed the ConfigMap before it.
            updateTrackedResourceVersionFromConfigMap(updatedConfigMap, extractResourceVersion(configMap));

        } catch (ApiException e) {
            // A ConfigMap that is absent already has nothing to delete, so this is not treated as
            // an error.
            if (e.getCode() == 404) {
                log.warn("ConfigMap {} does not exist, nothing to delete", configMapName);
                return;
            }
            throw new CertificateConfigMapException(
                    String.format(
                            "Failed to delete certificate %s from ConfigMap %s: %s",
                            certificateKey, configMapName, e.getMessage()
                    ),
                    e
            );
        } catch (IOException e) {
            throw new CertificateConfigMapException(
                    "Failed to initialize Kubernetes client: " + e.getMessage(),
                    e
            );
        } catch (Exception e) {
            throw new CertificateConfigMapException(
                    "Failed to delete certificate: " + e.getMessage(),
                    e
            );
        }
    }

    /**
     * Any successful read gives true; the ConfigMap's content is not checked. A 404 gives false,
     * logged at error level; every other failure throws.
     */
    @Override
    public boolean configMapExists() throws CertificateConfigMapException {
        log.info("Checking if ConfigMap {} exists", configMapName);

        try {
             RetryHelper.executeWithRetry(
                    () -> k8sClient.getConfigMapInCurrentNamespace(configMapName),
                    "Get ConfigMap " + configMapName,
                    RetryHelper::isRetryableKubernetesApiError,
                    K8S_MAX_RETRIES,
                    K8S_BASE_DELAY_MS
            );
            log.info("ConfigMap {} exists", configMapName);
            return true;

        } catch (ApiException e) {
            if (e.getCode() == 404) {
                log.error("ConfigMap {} does not exist", configMapName);
                return false;
            }
            throw new CertificateConfigMapException(
                    String.format(
                            "Failed to check ConfigMap %s existence: %s",
                            configMapName, e.getMessage()
                    ),
                    e
            );
        } catch (IOException e) {
            throw new CertificateConfigMapException(
                    "Failed to initialize Kubernetes client: " + e.getMessage(),
                    e
            );
        } catch (Exception e) {
            throw new CertificateConfigMapException(
                    "Failed to check ConfigMap existence: " + e.getMessage(),
                    e
            );
        }
    }

    /**
     * A missing ConfigMap is treated as already deleted. The tracked resourceVersion is not
     * cleared, so after the ConfigMap is recreated the next change check compares its version
     * against the old one.
     */
    @Override
    public void deleteConfigMap() throws CertificateConfigMapException {
        log.info("Deleting ConfigMap: {}", configMapName);

        try {
            RetryHelper.executeWithRetry(
                    () -> {
                        // The delete gives no result, so the lambda returns null to fit the
                        // value-returning form executeWithRetry takes.
                        k8sClient.deleteConfigMapInCurrentNamespace(configMapName);
                        return null;
                    },
                    "Delete ConfigMap " + configMapName,
                    RetryHelper::isRetryableKubernetesApiError,
                    K8S_MAX_RETRIES,
                    K8S_BASE_DELAY_MS
            );
            log.info("Successfully deleted ConfigMap {}", configMapName);

        } catch (ApiException e) {
            if (e.getCode() == 404) {
                log.warn("ConfigMap {} does not exist, nothing to delete", configMapName);
                return;
            }
            throw new CertificateConfigMapException(
                    String.format("Failed to delete ConfigMap %s: %s", configMapName, e.getMessage()),
                    e
            );
        } catch (IOException e) {
            throw new CertificateConfigMapException(
                    "Failed to initialize Kubernetes client: " + e.getMessage(),
                    e
            );
        } catch (Exception e) {
            throw new CertificateConfigMapException(
                    "Failed to delete ConfigMap: " + e.getMessage(),
                    e
            );
        }
    }

    /**
     * Sets only the name in the metadata; the create call places the ConfigMap in the current
     * namespace. The data holds only the given certificate.
     */
    private V1ConfigMap createNewConfigMap(String certificateKey, String certificatePem) {
        Map<String, String> data = new HashMap<>();
        data.put(certificateKey, certificatePem);

        V1ObjectMeta metadata = new V1ObjectMeta().name(configMapName);

        return new V1ConfigMap()
                .apiVersion("v1")
                .kind("ConfigMap")
                .metadata(metadata)
                .data(data);
    }

    /**
     * Rejects null, empty and whitespace-only values with a message that names the field.
     */
    private void validateInput(String input, String fieldName)
            throws CertificateConfigMapException {
        if (StringUtils.isBlank(input)) {
            throw new CertificateConfigMapException(fieldName + " cannot be blank");
        }
    }
}
