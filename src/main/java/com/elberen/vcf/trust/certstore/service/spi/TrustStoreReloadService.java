package com.elberen.vcf.trust.certstore.service.spi;

/**
 * Interface for reloading trust store certificates when they are updated in Kubernetes ConfigMaps or files.
 *
 * This interface provides methods for tracking changes in trust store from local mounted files and
 * reloading trust store certificates.
 *
 * <p><b>Key Features:</b></p>
 * <ul>
 *   <li>Detects which ConfigMaps have been modified</li>
 *   <li>Calculates SHA-256 hash of combined certificate data</li>
 *   <li>Compares hash with previous state to detect changes</li>
 * </ul>
 *
 * <p><b>Workflow:</b></p>
 * <pre>
 * 1. Check local mounted ConfigMap file for changes
 * 2. If changes detected  Reload trust store to use trusted certificates
 * </pre>
 *
 * <p>
 * This interface is intended to be implemented by infrastructure-specific classes
 * </p>
 */
public interface TrustStoreReloadService {

    /**
     * Check local mounted ConfigMap files and reload trust store if any have changed.
     *
     * This method checks the local file system for mounted ConfigMap certificate files
     * (e.g, /var/certs/ConfigMap/) and compares them with the current trust store state.
     * If the local files are different, it reloads the trust store certificates
     * to ensure the application uses the latest certificates.
     *
     * @return true if trust store files changed and were reloaded, false if no changes detected
     *
     */
    boolean checkConfigMapsAndReloadIfChanged();

    /**
     * Reload trust store from local mounted ConfigMap file.
     *
     * This method reloads the trust store with certificates from
     * mounted ConfigMap file (e.g, /var/certs/ConfigMap/) without checking for changes first.
     * It's typically called after detecting ConfigMap changes.
     */
    void reloadTrustStore();
}
