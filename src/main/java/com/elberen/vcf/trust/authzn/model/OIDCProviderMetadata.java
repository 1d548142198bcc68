package com.elberen.vcf.trust.authzn.model;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Issuer;
import java.net.URI;
import lombok.Value;
import net.minidev.json.JSONObject;

/**
 * The parts of an OpenID provider's metadata that token validation uses: its issuer and JWK set URI.
 */
@Value
public class OIDCProviderMetadata {
    Issuer issuer;
    URI jwkSetURI;

    public static OIDCProviderMetadata parse(JSONObject jsonObject) throws ParseException {
        com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata metadata =
                com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata.parse(jsonObject);
        return new OIDCProviderMetadata(metadata.getIssuer(), metadata.getJWKSetURI());
    }
}
