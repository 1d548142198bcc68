/*
 * Checks the host as a plain client sees it. A secured endpoint called without an Authorization
 * header answers 401, with a Bearer challenge header and an error code in the body. The skip-auth
 * public path answers 200 with no token at all.
 */
package com.elberen.vcf.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.elberen.vcf.lcm.common.api.model.ErrorResponse;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class ExampleHostStartupTest extends ExampleHostTestBase {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void protectedMethodWithoutTokenAnswers401AndSkipPathAnswers200() {
        ResponseEntity<ErrorResponse> denied = rest.getForEntity("/example/fleet", ErrorResponse.class);
        assertThat(denied.getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(denied.getHeaders().getFirst(HttpHeaders.WWW_AUTHENTICATE)).isEqualTo("Bearer realm=\"VCF\"");
        // The body parses as ErrorResponse, and its code names the missing-header case rather than
        // a bad token.
        assertThat(denied.getBody().getErrorCode()).isEqualTo("VCF_LCM_IAM_401_NULL_TOKEN_HEADER_ERR");

        assertThat(rest.getForEntity("/example/public/status", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
    }
}
