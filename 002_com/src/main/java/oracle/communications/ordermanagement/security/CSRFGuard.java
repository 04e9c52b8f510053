/*
 * Issues a random token per HTTP session and rejects requests that do not echo it. setToken stores
 * a fresh token as a session attribute under TOKEN_NAME. validateRequest compares that attribute
 * with the request parameter of the same name and throws SecurityException on a mismatch, and
 * removeToken clears the attribute. Only token generation needs an instance, for its SecureRandom
 * and Base64 encoder; checking, reading and removal are static.
 */
package oracle.communications.ordermanagement.security;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.LogFactory;

/** Defends against CSRF attacks by generating and validating security tokens.
 */
public final class CSRFGuard {

    public static final String TOKEN_NAME = "_osm.ctrl-state";
    /**
     * Alphabet for replacement characters, filled by the static block in the order lower case,
     * upper case, digits: exactly 26 + 26 + 10 = 62 entries.
     */
    private static final char[] TOKEN_CHARS = new char[62]; // alphanumeric
    private final Config config;
    private final Base64 encoder;
    private final SecureRandom rng;

    static {
        int i = 0;
        for (char c = 'a'; c <= 'z'; c++) {
            TOKEN_CHARS[i++] = c;
        }
        for (char c = 'A'; c <= 'Z'; c++) {
            TOKEN_CHARS[i++] = c;
        }
        for (char c = '0'; c <= '9'; c++) {
            TOKEN_CHARS[i++] = c;
        }
    }

    public CSRFGuard() throws NoSuchAlgorithmException {
        this.config = new Config();
        this.encoder = new Base64();
        // Construction throws NoSuchAlgorithmException if the platform has no SHA1PRNG provider.
        this.rng = SecureRandom.getInstance(this.config.getAlgorithm());
    }

    /**
     * Checks only a session that already exists and already holds a token, so a null request, no
     * session or no stored token passes unchecked. A missing request parameter is null and so
     * counts as a mismatch.
     */
    public static void validateRequest(HttpServletRequest request) throws SecurityException {
        HttpSession session = (request != null) ? request.getSession(false) : null;
        if (session != null) {
            String sessionToken = getToken(session);
            if (sessionToken != null) {
                // The token is only read from the request parameters.
                String requestToken = getToken(request);
                if (!sessionToken.equals(requestToken)) {
                    String user = request.getRemoteUser();
                    String address = request.getRemoteAddr();
                    // Names the sender as user@address when a remote user is known, otherwise by
                    // address alone.
                    String source = (user != null) ? user + '@' + address : address;
                    throw new SecurityException("Security token mismatch on '" +
                            request.getPathInfo() + "' request from " + source);
                }
            }
        }
    }

    public static String getToken(HttpSession session) {
        String token = null;
        if (session != null) {
            Object attr = session.getAttribute(TOKEN_NAME);
            // An attribute value that is not a String is treated as no token.
            if (attr instanceof String) {
                token = (String) attr;
            }
        }
        return token;
    }

    /**
     * Each call replaces any earlier token with a new one; on an invalidated session the error is
     * logged and no token is stored.
     */
    public void setToken(HttpSession session) {
        if (session != null) {
            String token = generateToken();
            try {
                session.setAttribute(TOKEN_NAME, token);
            } catch (IllegalStateException e) {
                LogFactory.getLog(CSRFGuard.class).error("Cannot set security token on invalidated session.", e );
            }
        }
    }

    public static void removeToken(HttpSession session) {
        if (session != null) {
            try {
                session.removeAttribute(TOKEN_NAME);
            } catch (IllegalStateException e) {
                LogFactory.getLog(CSRFGuard.class).warn("Cannot remove security token from invalidated session.", e );
            }
        }
    }

    private static String getToken(HttpServletRequest request) {
        return request.getParameter(TOKEN_NAME);
    }

    private String generateToken() {
        // Twenty random bytes Base64-encode to 28 characters ending in one '=' pad; normalize then
        // replaces that pad and any '+' or '/' so the token is 28 alphanumerics.
        byte[] bytes = new byte[this.config.getTokenLength()];
        this.rng.nextBytes(bytes);
        String token = new String(this.encoder.encode(bytes));
        return normalize(token);
    }

    /** Replaces every non-alphanumeric character of the token with a random alphanumeric one. */
    private String normalize(String token) {
        StringBuilder output = new StringBuilder(token.length());

        StringCharacterIterator iter = new StringCharacterIterator(token);
        for (char c =  iter.first(); c != CharacterIterator.DONE; c = iter.next()) {
            if (isValidChar(c)) {
                output.append(c);
            } else {
                output.append(generateRandomChar());
            }
        }

        return output.toString();
    }

    private char generateRandomChar() {
        int rInt = this.rng.nextInt();
        // nextInt may be negative, so the remainder lies in -61..61 and Math.abs maps it to 0..61;
        // e.g. -125 % 62 = -1 gives index 1, 'b'.
        int index = rInt % CSRFGuard.TOKEN_CHARS.length;
        return CSRFGuard.TOKEN_CHARS[Math.abs(index)];
    }

    private static boolean isValidChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')|| (c >= '0' && c <= '9');
    }

    private static final class Config {

        private static final String RNG_ALGORITHM = "SHA1PRNG";
        private static final short TOKEN_LENGTH = 20;

        public String getAlgorithm() {
            return RNG_ALGORITHM;
        }

        public short getTokenLength() {
            return TOKEN_LENGTH;
        }

    }

}
