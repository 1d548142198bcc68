// Stand-in for the maker's Kubernetes library: Secrets and ConfigMaps of the current namespace over client-java's CoreV1Api.
package com.elberen.vcf.common.k8s;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1ConfigMap;
import io.kubernetes.client.openapi.models.V1Secret;
import java.io.IOException;
import java.util.List;
import lombok.Getter;

/**
 * Wraps client-java's CoreV1Api for Secrets and ConfigMaps, always working in the one namespace
 * given at construction. Each call runs synchronously and passes ApiException and IOException on
 * to the caller. Before a create or replace, the object's kind and apiVersion are set to the v1
 * values if it has no kind yet.
 */
public class K8sClient {

    private final CoreV1Api coreV1Api;
    @Getter
    private final String namespace;

    public K8sClient(ApiClient apiClient, String namespace) {
        this.coreV1Api = new CoreV1Api(apiClient);
        this.namespace = namespace;
    }

    public V1Secret createSecretInCurrentNamespace(V1Secret secret) throws ApiException, IOException {
        return coreV1Api.createNamespacedSecret(namespace, withKind(secret)).execute();
    }

    public V1Secret replaceSecretInCurrentNamespace(String name, V1Secret secret) throws ApiException, IOException {
        return coreV1Api.replaceNamespacedSecret(name, namespace, withKind(secret)).execute();
    }

    public List<V1Secret> listSecretsInCurrentNamespaceByLabels(String labelSelector) throws ApiException, IOException {
        return coreV1Api.listNamespacedSecret(namespace).labelSelector(labelSelector).execute().getItems();
    }

    public void deleteSecretInCurrentNamespace(String name) throws ApiException, IOException {
        coreV1Api.deleteNamespacedSecret(name, namespace).execute();
    }

    public V1ConfigMap getConfigMapInCurrentNamespace(String name) throws ApiException, IOException {
        return coreV1Api.readNamespacedConfigMap(name, namespace).execute();
    }

    public V1ConfigMap createConfigMapInCurrentNamespace(V1ConfigMap configMap) throws ApiException, IOException {
        return coreV1Api.createNamespacedConfigMap(namespace, withKind(configMap)).execute();
    }

    public V1ConfigMap updateConfigMapInCurrentNamespace(V1ConfigMap configMap) throws ApiException, IOException {
        return coreV1Api.replaceNamespacedConfigMap(configMap.getMetadata().getName(), namespace, withKind(configMap))
                .execute();
    }

    public void deleteConfigMapInCurrentNamespace(String name) throws ApiException, IOException {
        coreV1Api.deleteNamespacedConfigMap(name, namespace).execute();
    }

    private static V1Secret withKind(V1Secret secret) {
        return secret.getKind() != null ? secret : secret.kind("Secret").apiVersion("v1");
    }

    private static V1ConfigMap withKind(V1ConfigMap configMap) {
        return configMap.getKind() != null ? configMap : configMap.kind("ConfigMap").apiVersion("v1");
    }
}
