package com.zensavia.jira.tokens.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.mindrot.jbcrypt.BCrypt;

public class TokensEncryption {

    /**
     * 35 characters from the 62 symbols of ALPHABET.
     */
    public final static int TOKEN_LENGTH = 35;
    public final static String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom rnd = new SecureRandom();

    private TokensEncryption() {}

    /**
     * This method can be used to generate a string representing an account password
     * suitable for storing in a database. It will be an OpenBSD-style crypt(3) formatted
     * hash string of length=60
     * The default bcrypt workload of the library is used.
     * This automatically handles secure 128-bit salt generation and storage within the hash.
     * @return String - a secure authentication token to be stored in database
     */
    public static String hashToken(String plainToken) {
        return BCrypt.hashpw(plainToken, BCrypt.gensalt());
    }


    /**
     * This method can be used to verify a computed hash from a plaintext (e.g. during a login
     * request) with that of a stored hash from a database. The password hash from the database
     * must be passed as the second variable.
     * @return boolean - true if the password matches the password of the stored hash, false otherwise
     */
    public static boolean checkToken(String plainToken, String hashedToken) {
        return BCrypt.checkpw(plainToken, hashedToken);
    }


    public static String generateKeyForToken(String username) {
        StringBuilder key = new StringBuilder(username + System.nanoTime());
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
            // Only reached once SHA-256 is available. Otherwise the builder keeps username plus
            // nanoTime, and that comes back with the prefix.
            key.setLength(0);
            byte[] sha256Hash = md.digest((username + System.nanoTime()).getBytes(StandardCharsets.UTF_8));
            for (int i=0; i<16; i++) {
                // Only the first 16 digest bytes are used, each reduced mod 62; byte 200 gives 200
                // % 62 = 14, which is 'E'. The result is "asp_" plus 16 characters.
                key.append(ALPHABET.charAt(Byte.toUnsignedInt(sha256Hash[i]) % ALPHABET.length()));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "asp_" + key;
    }

    public static String generateToken() {
        StringBuilder sb = new StringBuilder(TOKEN_LENGTH);
        for( int i = 0; i < TOKEN_LENGTH; i++ )
            sb.append(ALPHABET.charAt(rnd.nextInt(ALPHABET.length())));
        return sb.toString();
    }

    public static long getPasswordIndex(String username, String plainToken) {
        // Deterministic, so the same username and token always give the same index; the first 20
        // lowercase hex characters of the digest feed the loop.
        String twentyCharsFromHash = StringUtils.left(DigestUtils.sha256Hex("(" + username + "/" + plainToken + ")"), 20);
        byte[] bytes = twentyCharsFromHash.getBytes(StandardCharsets.UTF_8);
        long index = 1;
        for(int i = 0; i < bytes.length; i++) {
            // At i = 0 the term is zero, so the first character never changes the index; products
            // wrap on long overflow.
            index += bytes[i] * index * i;
        }
        return Math.abs(index);
    }




}
