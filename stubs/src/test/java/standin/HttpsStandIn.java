// Stand-in server: one HTTPS server for the VSP identity service, VCF Operations, Operations for Networks and a
// protected downstream resource. Accounts, secrets, sessions and tokens live in memory and follow the requests.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWTClaimsSet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HttpsStandIn {

    static final String VSP_PATH = "/api/v1/identity";
    static final String OPS_PATH = "/suite-api";
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** A VSP service account: its secret and the roles it was created with, as {type, name} pairs. */
    public record Account(String secret, List<String[]> roles) {
    }

    private final Path dir;
    private HttpsServer server;
    public final SigningKey vspKey = SigningKey.ed25519();
    public final SigningKey opsKey = SigningKey.rsa();
    public final String adminUser = System.getProperty("standin.vsp.admin-user", "admin@local");
    public final String adminPassword = System.getProperty("standin.vsp.admin-password", "Admin!23");
    private final String adminRoles = System.getProperty("standin.vsp.admin-roles", "vsp:admin");
    public final String opsUser = System.getProperty("standin.ops.user", "opsadmin");
    public final String opsPassword = System.getProperty("standin.ops.password", "Ops!23");
    /** Operations users: name to {password, permissions}; the second one has view rights only. */
    private final Map<String, String[]> opsUsers = Map.of(
            opsUser, new String[] {opsPassword, "vcf_ops/vcf-fleet-lcm:manage_lifecycle"},
            "opsviewer", new String[] {System.getProperty("standin.ops.viewer-password", "Viewer!23"),
                    "vcf_ops/vcf-fleet-lcm:view_lifecycle"});
    public final String networksUser = System.getProperty("standin.networks.user", "networksadmin");
    public final String networksPassword = System.getProperty("standin.networks.password", "Networks!23");
    public final Map<String, Account> serviceAccounts = new ConcurrentHashMap<>();
    private final Map<String, String[]> networksSessions = new ConcurrentHashMap<>();
    private final Map<String, String> networksTokens = new ConcurrentHashMap<>();
    private String certificatePem;
    private X509Certificate certificate;
    private PrivateKey certificateKey;
    /** The certificate served before the last switch and its key: they sign the bundle that announces the new one. */
    private X509Certificate previousCertificate;
    private PrivateKey previousKey;

    public HttpsStandIn(Path dir, int port) throws Exception {
        this.dir = dir;
        server = start(port, newServerCertificate("server"));
    }

    private HttpsServer start(int port, SSLContext context) throws IOException {
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/", this::handle);
        https.start();
        return https;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + port();
    }

    public String hostAndPort() {
        return "127.0.0.1:" + port();
    }

    public String vspIssuer() {
        return baseUrl() + VSP_PATH;
    }

    public String opsIssuer() {
        return baseUrl() + OPS_PATH;
    }

    public String certificatePem() {
        return certificatePem;
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes a self-signed certificate for 127.0.0.1 and localhost with keytool and writes it out as PEM and JKS. */
    private SSLContext newServerCertificate(String name) throws Exception {
        Files.createDirectories(dir);
        Path p12 = dir.resolve(name + ".p12");
        Files.deleteIfExists(p12);
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", p12.toString(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes());
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(p12.toFile())) {
            keyStore.load(in, PASSWORD);
        }
        certificate = (X509Certificate) keyStore.getCertificate(name);
        certificateKey = (PrivateKey) keyStore.getKey(name, PASSWORD);
        certificatePem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        Files.writeString(dir.resolve(name + ".pem"), certificatePem);
        KeyStore trustStore = KeyStore.getInstance("JKS", "SUN");
        trustStore.load(null, null);
        trustStore.setCertificateEntry(name, certificate);
        try (var out = Files.newOutputStream(dir.resolve(name + "-truststore.jks"))) {
            trustStore.store(out, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /** Restarts on the same port with a new self-signed certificate, which the bundle announces, signed by the old one. */
    public synchronized void switchCertificate() throws Exception {
        X509Certificate oldCertificate = certificate;
        PrivateKey oldKey = certificateKey;
        SSLContext context = newServerCertificate("server-switched");
        previousCertificate = oldCertificate;
        previousKey = oldKey;
        int port = port();
        server.stop(0);
        server = start(port, context);
    }

    /**
     * The certificate bundle: {"jwt_token": a JWS whose kid is the SHA-256 fingerprint of the signing certificate,
     * carrying the current certificate as certificate_chain}. Query "fault" spoils it: kid, signature, sub or expired.
     */
    private void certificateBundle(HttpExchange exchange) throws IOException, GeneralSecurityException {
        String fault = String.valueOf(Http.formOrQuery(exchange.getRequestURI().getRawQuery()).get("fault"));
        X509Certificate signer = previousCertificate != null ? previousCertificate : certificate;
        PrivateKey key = previousCertificate != null ? previousKey : certificateKey;
        if ("signature".equals(fault)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
            generator.initialize(2048);
            key = generator.generateKeyPair().getPrivate();
        }
        byte[] fingerprint = MessageDigest.getInstance("SHA-256", "SUN").digest(signer.getEncoded());
        Instant now = Instant.now();
        boolean expired = "expired".equals(fault);
        JWSHeader header = new JWSHeader.Builder(JWSAlgorithm.RS256)
                .keyID(HexFormat.ofDelimiter(":").withUpperCase().formatHex("kid".equals(fault) ? new byte[32] : fingerprint))
                .customParam("apiVersion", "1.0").build();
        JWTClaimsSet claims = new JWTClaimsSet.Builder().subject("sub".equals(fault) ? "TLS_CERT_KEEP" : "TLS_CERT_CHANGE")
                .issueTime(Date.from(expired ? now.minusSeconds(7200) : now))
                .expirationTime(Date.from(expired ? now.minusSeconds(3600) : now.plusSeconds(3600)))
                .claim("certificate_chain", certificatePem).build();
        Http.json(exchange, 200, Map.of("jwt_token", SigningKey.sign(header, claims, key, "SHA256withRSA", "SunRsaSign")));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            switch (route) {
                case "GET " + VSP_PATH + "/.well-known/openid-configuration" -> Http.json(exchange, 200, metadata(vspIssuer(), "EdDSA"));
                case "GET " + VSP_PATH + "/jwks" -> Http.json(exchange, 200, new JWKSet(vspKey.publicJwk()).toJSONObject());
                case "POST " + VSP_PATH + "/token" -> vspToken(exchange);
                case "POST /api/v1/auth/login" -> vspLegacyLogin(exchange);
                case "POST " + VSP_PATH + "/service-accounts" -> createServiceAccount(exchange);
                case "DELETE " + VSP_PATH + "/service-accounts" -> deleteServiceAccount(exchange);
                case "POST " + VSP_PATH + "/service-accounts/rotate-secret" -> rotateSecret(exchange);
                case "GET " + OPS_PATH + "/.well-known/openid-configuration" -> Http.json(exchange, 200, metadata(opsIssuer(), "RS256"));
                case "GET " + OPS_PATH + "/jwks" -> Http.json(exchange, 200, new JWKSet(opsKey.publicJwk()).toJSONObject());
                case "POST " + OPS_PATH + "/api/auth/token/acquire" -> opsToken(exchange);
                case "POST /api/auth/login" -> networksLogin(exchange);
                case "POST /api/ni/auth/token" -> networksToken(exchange);
                case "GET /certificate-management/certificate-bundle",
                        "GET /casa/private/config/slice/certificates/certificate-bundle",
                        "GET /api/ni/settings/certificates/vrni/certificate-bundle" -> certificateBundle(exchange);
                case "POST /stand-in/switch-certificate" -> {
                    Http.json(exchange, 202, Map.of("status", "switching to a new certificate"));
                    new Thread(() -> {
                        try {
                            switchCertificate();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }).start();
                }
                default -> {
                    if (exchange.getRequestURI().getPath().startsWith("/downstream")) {
                        downstream(exchange);
                    } else {
                        Http.status(exchange, 404, "No such resource");
                    }
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            Http.status(exchange, 500, e.getMessage());
        }
    }

    /**
     * The discovery document leaves out authorization_endpoint, which OpenID Connect discovery
     * requires, even though it lists the "code" response type.
     */
    private static Map<String, Object> metadata(String issuer, String algorithm) {
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("issuer", issuer);
        metadata.put("jwks_uri", issuer + "/jwks");
        metadata.put("token_endpoint", issuer + "/token");
        metadata.put("subject_types_supported", List.of("public"));
        metadata.put("response_types_supported", List.of("code"));
        metadata.put("id_token_signing_alg_values_supported", List.of(algorithm));
        metadata.put("grant_types_supported", List.of("client_credentials", "password"));
        return metadata;
    }

    /** Parses "type:name,type:name" into {type, name} pairs. */
    private static List<String[]> roles(String setting) {
        List<String[]> roles = new ArrayList<>();
        for (String role : setting.split(",")) {
            if (!role.isBlank()) {
                roles.add(role.trim().split(":", 2));
            }
        }
        return roles;
    }

    /** Groups {type, name} pairs into authorization_details entries with the given list field. */
    private static List<Map<String, Object>> authorizationDetails(List<String[]> roles, String field) {
        Map<String, List<String>> byType = new LinkedHashMap<>();
        roles.forEach(role -> byType.computeIfAbsent(role[0], type -> new ArrayList<>()).add(role[1]));
        List<Map<String, Object>> details = new ArrayList<>();
        byType.forEach((type, names) -> details.add(Map.of("type", type, field, names)));
        return details;
    }

    /** A VSP access token for a subject with the given roles. */
    public String issueVspToken(String subject, String clientId, List<String[]> roles, long lifetimeSeconds)
            throws GeneralSecurityException {
        Instant now = Instant.now();
        return vspKey.sign(new JWTClaimsSet.Builder().subject(subject).issueTime(Date.from(now))
                .expirationTime(Date.from(now.plusSeconds(lifetimeSeconds))).audience("vcf").jwtID(UUID.randomUUID().toString())
                .issuer(vspIssuer()).claim("azp", clientId).claim("authorization_details", authorizationDetails(roles, "roles"))
                .build());
    }

    public String issueVspToken(String subject, String roles) throws GeneralSecurityException {
        return issueVspToken(subject, subject, roles(roles), 3600);
    }

    /** A VCF Operations access token for a user with the given permissions. */
    public String issueOpsToken(String user, String permissions) throws GeneralSecurityException {
        Instant now = Instant.now();
        return opsKey.sign(new JWTClaimsSet.Builder().subject(user).issueTime(Date.from(now))
                .expirationTime(Date.from(now.plusSeconds(3600))).jwtID(UUID.randomUUID().toString()).issuer(opsIssuer())
                .claim("acct", user).claim("user_id", UUID.nameUUIDFromBytes(user.getBytes()).toString())
                .claim("prn", user).claim("prn_type", "USER")
                .claim("authorization_details", authorizationDetails(roles(permissions), "permissions")).build());
    }

    private void vspToken(HttpExchange exchange) throws IOException, GeneralSecurityException {
        Map<String, String> form = Http.form(exchange);
        boolean passwordGrant = "password".equals(form.get("grant_type"));
        String[] credentials = passwordGrant ? new String[] {form.get("username"), form.get("password")}
                : "client_credentials".equals(form.get("grant_type")) ? Http.basic(exchange) : null;
        if (credentials == null) {
            // A missing or unknown grant type gets 401 invalid_grant, where OAuth 2.0 answers 400
            // with unsupported_grant_type or invalid_request.
            Http.status(exchange, 401, "invalid_grant");
            return;
        }
        if (passwordGrant && adminUser.equals(credentials[0]) && adminPassword.equals(credentials[1])) {
            Http.json(exchange, 200, Map.of("access_token", issueVspToken(adminUser, adminRoles),
                    "token_type", "Bearer", "expires_in", 3600));
            return;
        }
        Account account = serviceAccounts.get(credentials[0]);
        if (account == null || !account.secret().equals(credentials[1])) {
            // A wrong user or password under the password grant answers 401, not the 400 that
            // OAuth 2.0 gives invalid_grant; a bad client secret answers 401 invalid_client, as
            // the standard allows.
            Http.status(exchange, 401, passwordGrant ? "invalid_grant" : "invalid_client");
            return;
        }
        Http.json(exchange, 200, Map.of("access_token", issueVspToken(credentials[0], credentials[0], account.roles(), 3600),
                "token_type", "Bearer", "expires_in", 3600));
    }

    private void vspLegacyLogin(HttpExchange exchange) throws IOException, GeneralSecurityException {
        JsonNode body = Http.jsonBody(exchange);
        if (!adminUser.equals(body.path("username").asText()) || !adminPassword.equals(body.path("password").asText())) {
            Http.status(exchange, 401, "Invalid credentials");
            return;
        }
        Http.json(exchange, 200, Map.of("token", issueVspToken(adminUser, adminRoles), "expiresIn", 3_600_000));
    }

    /** The service-account API is open to a VSP token issued here or to the admin's username and password. */
    private boolean vspCaller(HttpExchange exchange) throws IOException {
        String bearer = Http.bearer(exchange);
        String[] basic = Http.basic(exchange);
        if ((bearer != null && vspKey.verify(bearer) != null)
                || (basic != null && adminUser.equals(basic[0]) && adminPassword.equals(basic[1]))) {
            return true;
        }
        // This 401, like the others here, carries no WWW-Authenticate header, which HTTP requires
        // on every 401 answer.
        Http.status(exchange, 401, "Unauthorized");
        return false;
    }

    private void createServiceAccount(HttpExchange exchange) throws IOException {
        if (!vspCaller(exchange)) {
            return;
        }
        JsonNode body = Http.jsonBody(exchange);
        String clientId = body.path("componentType").asText() + "/" + body.path("componentId").asText() + "/"
                + body.path("clientName").asText();
        List<String[]> roles = new ArrayList<>();
        body.path("roles").forEach(role -> roles.add(new String[] {role.path("type").asText(), role.path("name").asText()}));
        String secret = UUID.randomUUID().toString();
        if (serviceAccounts.putIfAbsent(clientId, new Account(secret, roles)) != null) {
            Http.status(exchange, 409, "Service account exists: " + clientId);
            return;
        }
        Http.json(exchange, 200, Map.of("clientId", clientId, "clientSecret", secret));
    }

    private void deleteServiceAccount(HttpExchange exchange) throws IOException {
        if (!vspCaller(exchange)) {
            return;
        }
        String clientId = Http.formOrQuery(exchange.getRequestURI().getRawQuery()).get("clientId");
        if (clientId == null || serviceAccounts.remove(clientId) == null) {
            Http.status(exchange, 404, "No such service account: " + clientId);
            return;
        }
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }

    private void rotateSecret(HttpExchange exchange) throws IOException {
        if (!vspCaller(exchange)) {
            return;
        }
        JsonNode body = Http.jsonBody(exchange);
        String clientId = body.path("clientId").asText();
        Account account = serviceAccounts.get(clientId);
        if (account == null || !account.secret().equals(body.path("clientSecret").asText())) {
            Http.status(exchange, account == null ? 404 : 401, "Unknown service account or wrong secret");
            return;
        }
        String secret = UUID.randomUUID().toString();
        serviceAccounts.put(clientId, new Account(secret, account.roles()));
        Http.json(exchange, 200, Map.of("clientSecret", secret));
    }

    private void opsToken(HttpExchange exchange) throws IOException, GeneralSecurityException {
        JsonNode body = Http.jsonBody(exchange);
        String[] user = opsUsers.get(body.path("username").asText());
        if (user == null || !user[0].equals(body.path("password").asText())) {
            Http.status(exchange, 401, "Invalid credentials");
            return;
        }
        Http.json(exchange, 200, Map.of("token", issueOpsToken(body.path("username").asText(), user[1]),
                "validity", Instant.now().plusSeconds(3600).toEpochMilli()));
    }

    private boolean networksCredentials(JsonNode body) {
        return knownAccount(body.path("username").asText(), body.path("password").asText());
    }

    private void networksLogin(HttpExchange exchange) throws IOException {
        JsonNode body = Http.jsonBody(exchange);
        if (!networksCredentials(body)) {
            Http.status(exchange, 401, "Invalid credentials");
            return;
        }
        String session = UUID.randomUUID().toString();
        String csrf = UUID.randomUUID().toString();
        networksSessions.put(session, new String[] {body.path("username").asText(), csrf});
        exchange.getResponseHeaders().add("Set-Cookie", "VRNI-JSESSIONID=; Path=/; Max-Age=0");
        exchange.getResponseHeaders().add("Set-Cookie", "VRNI-JSESSIONID=" + session + "; Path=/; Secure; HttpOnly");
        Http.json(exchange, 200, Map.of("csrfToken", csrf));
    }

    private void networksToken(HttpExchange exchange) throws IOException {
        JsonNode body = Http.jsonBody(exchange);
        if (!networksCredentials(body)) {
            Http.status(exchange, 401, "Invalid credentials");
            return;
        }
        String token = UUID.randomUUID().toString();
        networksTokens.put(token, body.path("username").asText());
        Http.json(exchange, 200, Map.of("token", token, "expiry", Instant.now().plusSeconds(3600).toEpochMilli()));
    }

    public int networksTokensIssued() {
        return networksTokens.size();
    }

    /** Forgets every Operations for Networks session and token, as a restarted server would. */
    public void restartNetworksSessions() {
        networksSessions.clear();
        networksTokens.clear();
    }

    /** The users this server knows by password: the VSP admin, the Operations and Networks users, the service accounts. */
    public boolean knownAccount(String user, String password) {
        Account account = serviceAccounts.get(user);
        return (adminUser.equals(user) && adminPassword.equals(password))
                || (opsUser.equals(user) && opsPassword.equals(password))
                || (networksUser.equals(user) && networksPassword.equals(password))
                || (account != null && account.secret().equals(password));
    }

    /** Answers 200 with the principal of a credential this server issued or knows, 401 otherwise. */
    private void downstream(HttpExchange exchange) throws IOException {
        String principal = null;
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String bearer = Http.bearer(exchange);
        String[] basic = Http.basic(exchange);
        if (bearer != null) {
            JWTClaimsSet claims = vspKey.verify(bearer) != null ? vspKey.verify(bearer) : opsKey.verify(bearer);
            principal = claims == null ? null : claims.getSubject();
        } else if (basic != null) {
            principal = knownAccount(basic[0], basic[1]) ? basic[0] : null;
        } else if (authorization != null && authorization.startsWith("NetworkInsight ")) {
            principal = networksTokens.get(authorization.substring("NetworkInsight ".length()));
        } else if (exchange.getRequestHeaders().getFirst("Cookie") != null) {
            for (String cookie : exchange.getRequestHeaders().getFirst("Cookie").split(";")) {
                String[] session = cookie.trim().startsWith("VRNI-JSESSIONID=")
                        ? networksSessions.get(cookie.trim().substring("VRNI-JSESSIONID=".length())) : null;
                if (session != null && session[1].equals(exchange.getRequestHeaders().getFirst("x-vrni-csrf-token"))) {
                    principal = session[0];
                }
            }
        }
        if (principal == null) {
            Http.status(exchange, 401, "Unauthorized");
        } else {
            Http.json(exchange, 200, Map.of("principal", principal));
        }
    }
}
