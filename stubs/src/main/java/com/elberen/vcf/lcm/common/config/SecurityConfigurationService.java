// Stand-in for the maker's common library: the TLS cipher suites a service may use.
package com.elberen.vcf.lcm.common.config;

import org.springframework.stereotype.Service;

@Service
public class SecurityConfigurationService {

    private static final String[] CIPHER_SUITES = {
            "TLS_AES_256_GCM_SHA384",
            "TLS_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"
    };

    public String[] getCipherSuites() {
        return CIPHER_SUITES.clone();
    }
}
