/*
 * Decides when the merged truststore must be rebuilt and triggers the rebuild through
 * TrustStoreConfiguration.reloadTrustStore(). The change check asks the dynamic ConfigMap service
 * whether it changed and compares the mounted ConfigMap file's last-modified time with the one
 * seen before, reloading only if either reports a change. The forced path reloads without
 * checking. The last seen file timestamp is the only mutable state, and the change check itself
 * advances it. Without a configuration nothing is ever reloaded; without properties only the
 * dynamic ConfigMap is watched.
 */
package com.elberen.vcf.trust.certstore.service.impl;

import com.elberen.vcf.trust.certstore.config.TrustStoreConfiguration;
import com.elberen.vcf.trust.certstore.config.TrustStoreProperties;
import com.elberen.vcf.trust.certstore.exception.CertificateConfigMapException;
import com.elberen.vcf.trust.certstore.service.spi.CertificateConfigMapService;
import com.elberen.vcf.trust.certstore.service.spi.TrustStoreReloadService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.Nullable;

/**
 * Implementation of TrustStoreReloadService for the ConfigMap-Based approach.
 *
 * <p>This implementation leverages TrustStoreConfiguration.reloadTrustStore() to
 * merge multiple ConfigMap sources and reinitialize the TrustStore.
 */
@Slf4j
public class TrustStoreReloadServiceImpl implements TrustStoreReloadService {

    private final CertificateConfigMapService certificateConfigMapService;
    private final TrustStoreConfiguration trustStoreConfiguration;
    private final TrustStoreProperties trustStoreProperties;
    /**
     * Last-modified time of the mounted ConfigMap file from the previous check; it stays null
     * until a first successful read, so the first check always counts as a change.
     */
    private volatile FileTime lastMountedConfigMapTimestamp;

    /**
     * Creates a new TrustStoreReloadServiceImpl.
     *
     * @param certificateConfigMapService The service for managing certificate ConfigMaps
     * @param trustStoreConfiguration The configuration that handles SSL context initialization and reloading
     * @param trustStoreProperties Optional properties for mounted ConfigMap monitoring (can be null)
     */
    public TrustStoreReloadServiceImpl(CertificateConfigMapService certificateConfigMapService,
                                       @Nullable TrustStoreConfiguration trustStoreConfiguration,
                                       @Nullable TrustStoreProperties trustStoreProperties) {
        this.certificateConfigMapService = certificateConfigMapService;
        this.trustStoreConfiguration = trustStoreConfiguration;
        this.trustStoreProperties = trustStoreProperties;
        if (trustStoreConfiguration == null) {
            log.warn("TrustStoreReloadServiceImpl initialized without TrustStoreConfiguration - truststore reload disabled");
        }
        if (trustStoreProperties == null) {
            log.warn("TrustStoreReloadServiceImpl initialized without TrustStoreProperties - ConfigMap change detection disabled");
        }
    }

    @Override
    public synchronized boolean checkConfigMapsAndReloadIfChanged() {
        if (trustStoreConfiguration == null) {
            log.debug("TrustStoreConfiguration not available, skipping ConfigMap check");
            return false;
        }

        try {
            boolean hasChanges = false;

            // Check dynamic ConfigMap for changes
            try {
                // A failure to query the dynamic ConfigMap is logged and treated as no change, so
                // the mounted file is still checked.
                if (certificateConfigMapService.hasConfigMapChanged()) {
                    log.info("Dynamic ConfigMap has changed");
                    hasChanges = true;
                }
            } catch (CertificateConfigMapException e) {
                log.warn("Failed to check dynamic ConfigMap for changes: {}", e.getMessage());
            }

            // Check mounted ConfigMap for changes if configured
            if (trustStoreProperties != null) {
                String mountedConfigMapPath = trustStoreProperties.getMountedConfigMap().getPath();
                if (StringUtils.isNotBlank(mountedConfigMapPath)) {
                    // Runs even when the dynamic ConfigMap already changed, so the stored
                    // timestamp keeps pace with the file and the same edit does not cause a second
                    // reload on the next poll.
                    boolean mountedChanged = hasMountedConfigMapChanged(mountedConfigMapPath);
                    if (mountedChanged) {
                        log.info("Mounted ConfigMap has changed");
                        hasChanges = true;
                    }
                }
            }

            // Reload if changes detected
            if (!hasChanges) {
                log.debug("No ConfigMap changes detected");
                return false;
            }

            log.info("ConfigMap changes detected - reloading SSL context");
            // Any exception here is caught below and reported as false. The stored timestamp was
            // already advanced, so a failed reload for a file change is not retried by later polls
            // unless the file changes again.
            trustStoreConfiguration.reloadTrustStore();
            log.info("SSL context reloaded successfully from updated ConfigMaps");
            return true;

        } catch (Exception e) {
            log.error("Failed to check ConfigMaps or reload SSL context: {}", e.getMessage(), e);
            return false;
        }
    }

    @Override
    public void reloadTrustStore() {
        if (trustStoreConfiguration == null) {
            log.warn("TrustStoreConfiguration not available, cannot reload trust store");
            return;
        }

        try {
            log.info("Force reloading trust store");
            trustStoreConfiguration.reloadTrustStore();
            log.info("Trust store reloaded successfully");
        } catch (Exception e) {
            log.error("Failed to reload trust store: {}", e.getMessage(), e);
            throw new RuntimeException("Failed to reload trust store", e);
        }
    }

    /**
     * Checks if the mounted ConfigMap has changed by comparing file timestamps.
     *
     * @param filePath The path to the mounted ConfigMap file
     * @return true if the file has changed, false otherwise
     */
    private boolean hasMountedConfigMapChanged(String filePath) {
        try {
            Path path = Paths.get(filePath);
            // A missing file reads as unchanged and keeps the stored timestamp, so when the file
            // reappears its time is compared with the last one seen before it vanished.
            if (!Files.exists(path)) {
                log.debug("Mounted ConfigMap file does not exist: {}", filePath);
                return false;
            }

            FileTime currentTimestamp = Files.getLastModifiedTime(path);

            if (lastMountedConfigMapTimestamp == null) {
                log.debug("Mounted ConfigMap {} not yet tracked, treating as changed", filePath);
                lastMountedConfigMapTimestamp = currentTimestamp;
                return true;
            }

            // Any difference counts, not only a newer time: stored 1000 ms and current 900 ms
            // gives changed, and 900 ms becomes the stored value.
            boolean changed = !lastMountedConfigMapTimestamp.equals(currentTimestamp);
            if (changed) {
                log.info("Mounted ConfigMap {} has changed: {} -> {}",
                    filePath, lastMountedConfigMapTimestamp, currentTimestamp);
                lastMountedConfigMapTimestamp = currentTimestamp;
            } else {
                log.debug("Mounted ConfigMap {} timestamp unchanged: {}", filePath, lastMountedConfigMapTimestamp);
            }

            return changed;

        } catch (Exception e) {
            // I/O or path errors report no change and leave the stored timestamp as it was, so the
            // next poll compares against the same value.
            log.warn("Failed to check timestamp for mounted ConfigMap {}: {}", filePath, e.getMessage());
            return false;
        }
    }
}
