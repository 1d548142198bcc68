// Stand-in servers: starts the Kubernetes API, the HTTPS server (VSP, VCF Operations, Operations for Networks,
// downstream resource) and IMDS, and writes what a client needs (kubeconfig, server certificate as PEM and JKS)
// to one folder. Run as a program it keeps them running; tests start them in-process through shared().
package standin;

import java.nio.file.Path;

public final class StandIns {

    public final KubernetesStandIn kubernetes;
    public final HttpsStandIn https;
    public final ImdsStandIn imds;
    public final Path dir;
    private static StandIns shared;

    private StandIns(Path dir, int kubernetesPort, int imdsPort, int httpsPort) throws Exception {
        this.dir = dir;
        kubernetes = new KubernetesStandIn(kubernetesPort);
        kubernetes.writeKubeconfig(dir.resolve("kubeconfig"));
        https = new HttpsStandIn(dir, httpsPort);
        imds = new ImdsStandIn(imdsPort, https);
    }

    /** The stand-ins of this JVM's tests, on free ports, writing to target/test-stand-ins (KUBECONFIG points there). */
    public static synchronized StandIns shared() throws Exception {
        if (shared == null) {
            shared = new StandIns(Path.of("target", "test-stand-ins").toAbsolutePath(), 0, 0, 0);
        }
        return shared;
    }

    public static void main(String[] args) throws Exception {
        StandIns standIns = new StandIns(Path.of(System.getProperty("standin.dir", "target/stand-ins")).toAbsolutePath(),
                Integer.getInteger("standin.kubernetes-port", 18081),
                Integer.getInteger("standin.imds-port", 18080),
                Integer.getInteger("standin.https-port", 18443));
        System.out.println("Kubernetes API: http://127.0.0.1:" + standIns.kubernetes.port() + " (namespace "
                + KubernetesStandIn.NAMESPACE + ")");
        System.out.println("IMDS:           " + standIns.imds.baseUrl());
        System.out.println("HTTPS:          " + standIns.https.baseUrl() + " (VSP issuer " + standIns.https.vspIssuer()
                + ", Operations issuer " + standIns.https.opsIssuer() + ")");
        System.out.println("Files:          " + standIns.dir + " (kubeconfig, server.pem, server-truststore.jks)");
        Thread.currentThread().join();
    }
}
