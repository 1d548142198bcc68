// Stand-in helper: a token-signing key of a stand-in identity provider (Ed25519 for VSP, RSA for Operations).
package standin;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

/**
 * Holds a newly generated Ed25519 or 2048-bit RSA key pair under a random key ID and signs claims
 * into compact JWS tokens directly through java.security. It accepts back only tokens that carry
 * its own key ID, a valid signature and a future expiry.
 */
public final class SigningKey {

    public final String kid = UUID.randomUUID().toString();
    private final JWSAlgorithm algorithm;
    private final String signatureAlgorithm;
    private final String provider;
    private final KeyPair pair;

    private SigningKey(JWSAlgorithm algorithm, String signatureAlgorithm, String provider, KeyPair pair) {
        this.algorithm = algorithm;
        this.signatureAlgorithm = signatureAlgorithm;
        this.provider = provider;
        this.pair = pair;
    }

    static SigningKey ed25519() throws GeneralSecurityException {
        return new SigningKey(JWSAlgorithm.EdDSA, "Ed25519", "SunEC",
                KeyPairGenerator.getInstance("Ed25519", "SunEC").generateKeyPair());
    }

    static SigningKey rsa() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(2048);
        return new SigningKey(JWSAlgorithm.RS256, "SHA256withRSA", "SunRsaSign", generator.generateKeyPair());
    }

    public String sign(JWTClaimsSet claims) throws GeneralSecurityException {
        return sign(new JWSHeader.Builder(algorithm).type(JOSEObjectType.JWT).keyID(kid).build(), claims,
                pair.getPrivate(), signatureAlgorithm, provider);
    }

    /** A compact JWS of the claims under the header, signed with the key. */
    static String sign(JWSHeader header, JWTClaimsSet claims, PrivateKey key, String signatureAlgorithm, String provider)
            throws GeneralSecurityException {
        String input = header.toBase64URL() + "." + Base64URL.encode(claims.toString());
        Signature signature = Signature.getInstance(signatureAlgorithm, provider);
        signature.initSign(key);
        signature.update(input.getBytes(StandardCharsets.US_ASCII));
        return input + "." + Base64URL.encode(signature.sign());
    }

    /** The claims of an unexpired token this key signed, or null. */
    public JWTClaimsSet verify(String token) {
        try {
            String[] parts = token.split("\\.");
            if (parts.length != 3 || !kid.equals(JWSHeader.parse(new Base64URL(parts[0])).getKeyID())) {
                return null;
            }
            Signature signature = Signature.getInstance(signatureAlgorithm, provider);
            signature.initVerify(pair.getPublic());
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!signature.verify(new Base64URL(parts[2]).decode())) {
                return null;
            }
            JWTClaimsSet claims = JWTClaimsSet.parse(new Base64URL(parts[1]).decodeToString());
            return claims.getExpirationTime() != null && claims.getExpirationTime().after(new Date()) ? claims : null;
        } catch (Exception e) {
            return null;
        }
    }

    JWK publicJwk() {
        if (algorithm == JWSAlgorithm.EdDSA) {
            byte[] encoded = pair.getPublic().getEncoded();
            // An X.509-encoded Ed25519 public key ends with the 32 raw key bytes, which is the
            // value an OKP JWK's x field holds.
            return new OctetKeyPair.Builder(Curve.Ed25519, Base64URL.encode(Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length)))
                    .keyID(kid).algorithm(algorithm).keyUse(KeyUse.SIGNATURE).build();
        }
        return new RSAKey.Builder((RSAPublicKey) pair.getPublic()).keyID(kid).algorithm(algorithm).keyUse(KeyUse.SIGNATURE).build();
    }
}
