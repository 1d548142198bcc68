// Stand-in server: the instance metadata service (IMDS) over HTTP: session tokens, the trusted issuers and this
// instance's identity token, signed by the VSP stand-in.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Issues random session tokens on a PUT with a numeric TTL header and keeps their expiry times in
 * memory. A GET carrying a live token then gets either the VSP and Operations issuer list or a
 * VSP-signed identity token from HttpsStandIn.
 */
public final class ImdsStandIn {

    private final HttpServer server;
    private final HttpsStandIn https;
    private final Map<String, Instant> sessions = new ConcurrentHashMap<>();
    private final String subject = System.getProperty("standin.imds.subject", "vcf-fleet-lcm/instance-1/imds");
    private final String roles = System.getProperty("standin.imds.roles", "vcf-fleet-lcm:admin");

    ImdsStandIn(int port, HttpsStandIn https) throws IOException {
        this.https = https;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/session-token", this::sessionToken);
        server.createContext("/meta-data/identity/issuers", exchange -> {
            if (session(exchange)) {
                Http.json(exchange, 200, Map.of("trustedIssuers", List.of(
                        issuer("vsp", https.vspIssuer()), issuer("ops", https.opsIssuer()))));
            }
        });
        server.createContext("/meta-data/identity/token", exchange -> {
            if (session(exchange)) {
                try {
                    Http.json(exchange, 200, Map.of("accessToken", https.issueVspToken(subject, roles)));
                } catch (GeneralSecurityException e) {
                    Http.status(exchange, 500, e.getMessage());
                }
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    private Map<String, String> issuer(String componentType, String issuer) {
        return Map.of("componentType", componentType, "issuerType", "internal",
                "openIdConfigurationUrl", issuer + "/.well-known/openid-configuration", "cert", https.certificatePem());
    }

    private void sessionToken(HttpExchange exchange) throws IOException {
        String ttl = exchange.getRequestHeaders().getFirst("X-metadata-service-token-ttl-seconds");
        if (!"PUT".equals(exchange.getRequestMethod()) || ttl == null || !ttl.matches("\\d+")) {
            Http.status(exchange, 400, "PUT with X-metadata-service-token-ttl-seconds required");
            return;
        }
        String token = UUID.randomUUID().toString();
        Instant expiresAt = Instant.now().plusSeconds(Long.parseLong(ttl));
        sessions.put(token, expiresAt);
        Http.json(exchange, 200, Map.of("sessionToken", token, "expiresAt", expiresAt.toEpochMilli()));
    }

    private boolean session(HttpExchange exchange) throws IOException {
        Instant expiresAt = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-metadata-service-token")));
        if (!"GET".equals(exchange.getRequestMethod()) || expiresAt == null || expiresAt.isBefore(Instant.now())) {
            Http.status(exchange, 401, "A valid X-metadata-service-token is required");
            return false;
        }
        return true;
    }
}
