/*
 * Verifies Ed25519 JWS signatures for the Nimbus JOSE library, holding one public key for the
 * verifier's whole life. The key is given either as a JCA PublicKey or as an OKP JWK. For a JWK,
 * the raw x bytes are wrapped in a DER SubjectPublicKeyInfo and turned into a key by a KeyFactory.
 * verify builds a fresh Signature on each call, using the provider from the shared JCAContext when
 * one is set, and EdDSA is the only algorithm reported as supported.
 */
package com.elberen.vcf.trust.authzn.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.util.Base64URL;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.asn1.edec.EdECObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Ed25519 JWS Verifier
 *
 */

@Slf4j
public final class Ed25519JWSVerifier implements JWSVerifier {

    private final PublicKey key;
    /**
     * getJCAContext hands this out so callers can set a provider, and verify reads it on every
     * call, so a provider set after construction still takes effect.
     */
    private final JCAContext jcaContext =  new JCAContext();

    /**
     * Ed25519 verifier with public key.
     *
     * @param key Public key to be used in verification.
     */
    public Ed25519JWSVerifier(PublicKey key) {
        this.key = Objects.requireNonNull(key,"Public key cannot be null.");
    }

    /**
     * Ed25519 verifier with OctetKeyPair JWK
     *
     * @param okp OctetKeyPair
     */
    public Ed25519JWSVerifier(OctetKeyPair okp) {
        // Checked before the try, so a null OKP fails with NullPointerException rather than
        // IllegalArgumentException.
        Objects.requireNonNull(okp, "Public key extracted from Octet Key Pair cannot be null.");
        try{
            this.key= publicKeyFromOkpJwk(okp);
        }catch(JOSEException e){
            // Only JOSEException from key building is mapped here; a wrong curve already arrives
            // as IllegalArgumentException from publicKeyFromOkpJwk.
            throw new IllegalArgumentException("Invalid OctetKeyPair(OKP). Public key cannot be extracted from provided OKP");
        }
    }

    public static PublicKey publicKeyFromOkpJwk(OctetKeyPair okp) throws JOSEException {
        try {
            // Verify Ed25519 curve
            if (!"Ed25519".equalsIgnoreCase(okp.getCurve().getName())) {
                // The curve name is compared case-insensitively, so "ed25519" passes and any other
                // OKP curve is rejected. This exception is outside the JOSEException mapping
                // below.
                throw new IllegalArgumentException("Expected Ed25519 OKP");
            }

            // 1. Extract raw public key
           byte[] raw =   okp.getX().decode();

            // 2. Build SubjectPublicKeyInfo (required by Java EdDSA)
            AlgorithmIdentifier algId =
                    new AlgorithmIdentifier(EdECObjectIdentifiers.id_Ed25519);

            // X509EncodedKeySpec expects DER SubjectPublicKeyInfo rather than the bare 32-byte
            // Ed25519 key, so the raw bytes are tagged with the Ed25519 algorithm identifier
            // first.
            SubjectPublicKeyInfo spki =
                    new SubjectPublicKeyInfo(algId, raw);

           byte[] spkiBytes = spki.getEncoded("DER");

            // 3. Generate PublicKey
            KeyFactory kf = KeyFactory.getInstance("Ed25519");
            // The KeyFactory comes from the default provider lookup, not from jcaContext.
            log.debug("Will use the following security provider: {}",kf.getProvider().getName());
            return kf.generatePublic(new X509EncodedKeySpec(spkiBytes));

        } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new JOSEException("Failed to generate public key from OctetKeyPair", e);
        }
    }

    @Override
    public Set<JWSAlgorithm> supportedJWSAlgorithms() {
        // The header passed to verify is never inspected, so this set is the only place the
        // accepted algorithm is declared.
        return Collections.singleton(JWSAlgorithm.EdDSA);
    }

    @Override
    public boolean verify(
            final JWSHeader header,
            final byte[] signedContent,
            final Base64URL signatureB64)
            throws JOSEException {


        try {
            // Null means no provider was chosen, and the JCA default provider order then supplies
            // Ed25519.
            Provider desiredProvider = jcaContext.getProvider();

            //Use JCAContext security provider
            Signature signature = desiredProvider != null ? Signature.getInstance("Ed25519",desiredProvider) : Signature.getInstance("Ed25519");
            log.debug("Will use the following security provider for signature verification: {}",signature.getProvider().getName());
            // A new Signature per call means no signing state is shared between concurrent verify
            // calls.
            signature.initVerify(key);
            signature.update(signedContent);

            // Returns false for a well-formed but non-matching signature; provider errors such as
            // a badly encoded signature become JOSEException below.
            return signature.verify(signatureB64.decode());

        } catch (GeneralSecurityException e) {

            throw new JOSEException("Ed25519 verification failed", e);
        }
    }

    @Override
    public JCAContext getJCAContext() {
        // Returns the same mutable context instance that verify reads.
        return jcaContext;
    }
}
