// Stand-in for the maker's Kubernetes library: the client of the namespace this service runs in.
package com.elberen.vcf.common.k8s;

import io.kubernetes.client.util.ClientBuilder;
import io.kubernetes.client.util.Config;
import io.kubernetes.client.util.KubeConfig;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class K8sClientFactory {

    private K8sClientFactory() {
    }

    /**
     * In a pod: the mounted service-account token and namespace. Elsewhere: the kubeconfig named by
     * {@code KUBECONFIG} (or {@code ~/.kube/config}) and its current context's namespace.
     */
    public static K8sClient createInClusterClient() {
        try {
            Path namespaceFile = Path.of(Config.SERVICEACCOUNT_NAMESPACE_PATH);
            if (Files.exists(namespaceFile)) {
                return new K8sClient(ClientBuilder.cluster().build(), Files.readString(namespaceFile).trim());
            }
            String path = System.getenv(Config.ENV_KUBECONFIG);
            File file = path != null ? new File(path)
                    : new File(new File(System.getProperty("user.home"), ".kube"), "config");
            try (Reader reader = new FileReader(file)) {
                KubeConfig kubeConfig = KubeConfig.loadKubeConfig(reader);
                kubeConfig.setFile(file);
                String namespace = kubeConfig.getNamespace();
                return new K8sClient(ClientBuilder.kubeconfig(kubeConfig).build(),
                        namespace != null ? namespace : "default");
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create the Kubernetes client", e);
        }
    }
}
