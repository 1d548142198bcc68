// Stand-in for the maker's VSP client: the APIs of one VSP instance.
package com.elberen.vcf.vsp.client;

import com.elberen.vcf.vsp.api.client.IdentityApi;

public class VspClient {

    private final IdentityApi identityApi;

    public VspClient(IdentityApi identityApi) {
        this.identityApi = identityApi;
    }

    public IdentityApi identityApi() {
        return identityApi;
    }
}
