package ir.torlavia.smssender.data;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ed25519 verifier for the license token, client-side (Bouncycastle). The signing input is the
 * SHA-256 of the ASCII "<b64url(header)>.<b64url(payload)>", verified with the public key.
 */
public final class LicenseVerifier {

    /**
     * Production verifying key (base64url, 32-byte Ed25519) pinned into the app. When set, it is
     * used instead of the server-delivered key; leave empty to fall back to that key.
     */
    public static final String PINNED_PUBLIC_KEY_B64 = "uEaj1vv0tZyGcFLDuEICe6DNtlCAY8ON_ajwc1AGWbg";

    private LicenseVerifier() {
    }

    /** The key to verify against: the pinned production key if set, else the server-delivered one. */
    public static String effectivePublicKey(String serverDelivered) {
        // A non-empty pinned key always wins over the server-delivered one.
        return PINNED_PUBLIC_KEY_B64 == null || PINNED_PUBLIC_KEY_B64.isEmpty()
                ? serverDelivered
                : PINNED_PUBLIC_KEY_B64;
    }

    public static final class Payload {
        public final String account;
        public final String device;
        public final String plan;
        public final long expires;
        /** Entitlement end (unix seconds) for active free trials, null otherwise. */
        public final Long trialEnds;
        public final long offlineUntil;
        public final long issued;

        /**
         * Missing claims get defaults: plan "free" and times 0, so a token without offline_until
         * is offline-expired at once. trialEnds is null when the key is absent or JSON null.
         */
        Payload(JSONObject claims) {
            this.account = claims.optString("account", "");
            this.device = claims.optString("device", "");
            this.plan = claims.optString("plan", "free");
            this.expires = claims.optLong("expires", 0L);
            this.trialEnds = claims.isNull("trial_ends") ? null : claims.optLong("trial_ends", 0L);
            this.offlineUntil = claims.optLong("offline_until", 0L);
            this.issued = claims.optLong("issued", 0L);
        }

        /** A paid entitlement; anything else is treated as free and subject to the quota. */
        public boolean isPaid() {
            // Any plan value other than exactly "free" counts as paid.
            return !"free".equals(plan);
        }
    }

    /**
     * PlanPrice constants for the license feature.
     */
    public static final class PlanPrice {
        private PlanPrice() {
        }

        public static final long MONTHLY_RIAL = 3_000_000L;
        public static final long QUARTERLY_RIAL = 8_000_000L;
        public static final long HALFYEAR_RIAL = 15_000_000L;
        public static final long YEARLY_RIAL = 21_000_000L;
    }

    /**
     * Verifies the token against the Ed25519 public key (base64url) and returns the claims, or null
     * if the signature is invalid / malformed. Callers should pass {@link #effectivePublicKey} so
     * the pinned key is enforced.
     */
    public static Payload verify(String token, String publicKeyB64) {
        if (token == null || publicKeyB64 == null || publicKeyB64.isEmpty()) {
            return null;
        }
        // split drops trailing empty strings, so "a.b." yields two parts and is rejected.
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            byte[] signature = decode(parts[2]);
            // Ed25519 signatures are 64 bytes and public keys 32 bytes.
            if (signature == null || signature.length != 64) {
                return null;
            }
            byte[] publicKey = decode(publicKeyB64);
            if (publicKey == null || publicKey.length != 32) {
                return null;
            }

            // The signature covers the SHA-256 digest of "header.payload", not the raw text, so
            // the signer must hash the same way.
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            String signingInput = parts[0] + "." + parts[1];
            byte[] digest = sha.digest(signingInput.getBytes(StandardCharsets.US_ASCII));

            Ed25519Signer verifier = new Ed25519Signer();
            verifier.init(false, new Ed25519PublicKeyParameters(publicKey, 0));
            verifier.update(digest, 0, digest.length);
            if (!verifier.verifySignature(signature)) {
                return null;
            }

            // alg must match the non-downgradable constant — never trust the header.
            JSONObject header = new JSONObject(new String(decode(parts[0]), StandardCharsets.UTF_8));
            // The header is parsed only after the signature has passed.
            if (!"Ed25519".equals(header.optString("alg"))) {
                return null;
            }
            JSONObject claims = new JSONObject(new String(decode(parts[1]), StandardCharsets.UTF_8));
            // Only claims version 1 is accepted.
            if (claims.optInt("v", 0) != 1) {
                return null;
            }
            return new Payload(claims);
        } catch (NoSuchAlgorithmException | JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns null instead of throwing on invalid base64url.
     */
    private static byte[] decode(String base64url) {
        try {
            return Base64.getUrlDecoder().decode(base64url);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
