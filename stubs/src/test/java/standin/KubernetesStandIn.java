// Stand-in server: the Kubernetes API, as fabric8's mock server in CRUD mode on 127.0.0.1 over HTTP.
package standin;

import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.mockwebserver.Context;
import io.fabric8.mockwebserver.MockWebServer;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

/**
 * Starts fabric8's mock server on loopback with a CRUD dispatcher, which keeps created objects in
 * memory, then writes a kubeconfig pointing at it; the bearer token written there is not checked.
 */
public final class KubernetesStandIn {

    static final String NAMESPACE = "vcf";
    private final KubernetesMockServer server = new KubernetesMockServer(new Context(), new MockWebServer(),
            new HashMap<>(), new KubernetesCrudDispatcher(), false);

    KubernetesStandIn(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public int port() {
        return server.getPort();
    }

    /** Writes the kubeconfig that K8sClientFactory picks up through KUBECONFIG. */
    public void writeKubeconfig(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, String.join("\n",
                "apiVersion: v1",
                "kind: Config",
                "clusters:",
                "- name: stand-in",
                "  cluster:",
                "    server: http://127.0.0.1:" + port(),
                "users:",
                "- name: stand-in",
                "  user:",
                "    token: stand-in",
                "contexts:",
                "- name: stand-in",
                "  context:",
                "    cluster: stand-in",
                "    user: stand-in",
                "    namespace: " + NAMESPACE,
                "current-context: stand-in",
                ""));
    }

    public void stop() {
        server.shutdown();
    }
}
