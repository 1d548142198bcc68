/*
 * Boots the example application on a random port with vcf.authzn.enable-authzn set to false. It
 * checks that the fleet GET, fleet POST and sddc POST endpoints each answer 200 to requests that
 * carry no token. Before the context starts, the dynamic property source feeds it the settings
 * built by ExampleHostTestBase.register.
 */
package com.elberen.vcf.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "vcf.authzn.enable-authzn=false")
class PermitAllTest {

    @Autowired
    private TestRestTemplate rest;

    @DynamicPropertySource
    static void standInProperties(DynamicPropertyRegistry registry) throws IOException {
        // This class does not extend ExampleHostTestBase, so it calls that class's static helpers
        // directly and passes them a freshly found free port.
        ExampleHostTestBase.register(registry, ExampleHostTestBase.freePort());
    }

    @Test
    void everyMethodAnswersWithoutTokenWhenAuthorizationIsOff() {
        assertThat(rest.getForEntity("/example/fleet", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(rest.postForEntity("/example/fleet", null, String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(rest.postForEntity("/example/sddc", null, String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
    }
}
