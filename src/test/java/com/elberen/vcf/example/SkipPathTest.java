/*
 * Boots the example application together with an extra controller mapped under /example/public,
 * added through the classes list of @SpringBootTest. It shows that the host's skip path lets a GET
 * through without a token. A method on the same path that carries @SecureByFleetLcmAdmin is still
 * refused with 403.
 */
package com.elberen.vcf.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.elberen.vcf.trust.authzn.annotations.SecureByFleetLcmAdmin;
import java.io.IOException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@SpringBootTest(classes = {ExampleApplication.class, SkipPathTest.SkipPathMethod.class},
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SkipPathTest {

    /** A method under the host's skip path that still demands a role. */
    @RestController
    static class SkipPathMethod {
        @PostMapping("/example/public/restart")
        @SecureByFleetLcmAdmin
        public String restart() {
            return "restarted";
        }
    }

    @Autowired
    private TestRestTemplate rest;

    @DynamicPropertySource
    static void standInProperties(DynamicPropertyRegistry registry) throws IOException {
        // Supplies the same host settings as the other tests, on a free port found at start-up.
        ExampleHostTestBase.register(registry, ExampleHostTestBase.freePort());
    }

    @Test
    void skipPathNeedsNoTokenButGrantsNoRole() {
        assertThat(rest.getForEntity("/example/public/status", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        // Without a token the request has no role, so the role check answers 403 even though the
        // path needed no token to reach the method.
        assertThat(rest.postForEntity("/example/public/restart", null, String.class).getStatusCode())
                .isEqualTo(HttpStatus.FORBIDDEN);
    }
}
