// Stand-in for the maker's VSP client: a client for one VSP instance, authenticated by a token or by a username and password.
package com.elberen.vcf.vsp.client;

import com.elberen.vcf.lcm.sdk.common.OkHttpClientFactory;
import com.elberen.vcf.vsp.api.client.IdentityApi;
import okhttp3.Credentials;

public class VspClientFactory {

    private final OkHttpClientFactory okHttpClientFactory;

    public VspClientFactory(OkHttpClientFactory okHttpClientFactory) {
        this.okHttpClientFactory = okHttpClientFactory;
    }

    public VspClient createVspClient(String fqdn, String token) {
        return new VspClient(new IdentityApi(okHttpClientFactory.createClient(), fqdn, "Bearer " + token));
    }

    public VspClient createVspClient(String fqdn, String username, String password) {
        return new VspClient(new IdentityApi(okHttpClientFactory.createClient(), fqdn, Credentials.basic(username, password)));
    }
}
