/*
 * Starts ExampleApplication on a random port and points it, through dynamic properties, at the
 * STAND_INS servers: the IMDS endpoint, the truststore file, the VSP host and the internal
 * connector port. The static block runs once when the class is loaded, so every subclass sees the
 * same STAND_INS and the same internal port.
 */
package com.elberen.vcf.example;

import java.io.IOException;
import java.net.ServerSocket;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import standin.StandIns;

/**
 * Starts the example host against the in-process stand-ins; test classes that extend it share one context.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ExampleHostTestBase {

    protected static final StandIns STAND_INS;
    private static final int INTERNAL_PORT;

    static {
        // StandIns.shared() and freePort throw checked exceptions, which a static initializer
        // cannot. Wrapping them in IllegalStateException makes class loading fail with
        // ExceptionInInitializerError.
        try {
            STAND_INS = StandIns.shared();
            INTERNAL_PORT = freePort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void standInProperties(DynamicPropertyRegistry registry) {
        register(registry, INTERNAL_PORT);
    }

    /** Points a host context at the stand-ins, with the given internal port. */
    static void register(DynamicPropertyRegistry registry, int internalPort) {
        // Suppliers are registered rather than values, so each is read when Spring resolves the
        // property.
        registry.add("vcf.authzn.imds-endpoint", STAND_INS.imds::baseUrl);
        registry.add("vcf.truststore.mounted-config-map.path",
                () -> STAND_INS.dir.resolve("server-truststore.jks").toString());
        registry.add("example.vsp.fqdn", STAND_INS.https::hostAndPort);
        registry.add("internal.server.port", () -> internalPort);
    }

    protected static int internalPort() {
        return INTERNAL_PORT;
    }

    /**
     * Port 0 asks the operating system for any free port. The socket is closed on return so Tomcat
     * can bind that port afterwards.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
