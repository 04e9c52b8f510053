package com.brivanex.oms.useradmin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a password for a configuration file. The key is derived (PBKDF2) from the user name
 * the password belongs to and the salt kept in a salt store file; the salt store is created with
 * a new random salt the first time it is used, so every password written beside it shares that
 * salt. The result is the random initialisation vector followed by the AES/CBC cipher text.
 */
public class OSMEncryptionMgmt {

  private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA256";
  private static final String CIPHER = "AES/CBC/PKCS5Padding";
  /**
   * Each encrypt call runs 65536 PBKDF2 rounds. Changing the iterations, key size, algorithms or
   * salt length changes the key, so earlier outputs no longer match it.
   */
  private static final int KEY_ITERATIONS = 65536;
  private static final int KEY_BITS = 128;
  private static final int SALT_BYTES = 16;
  private static final int IV_BYTES = 16;

  private final char[] keyOwner;
  private File saltStore;

  /**
   * @param keyOwner the user name the encrypted password belongs to; it is copied
   */
  public OSMEncryptionMgmt(char[] keyOwner) {
    // Copied so a caller clearing its own array afterwards does not change the key; a null array
    // throws NullPointerException.
    this.keyOwner = Arrays.copyOf(keyOwner, keyOwner.length);
  }

  /**
   * Sets the file that holds the salt; it need not exist yet, but must be set before encrypt.
   */
  public void setSaltStore(File saltStore) {
    this.saltStore = saltStore;
  }

  /**
   * Encrypts the text (UTF-8).
   *
   * @param text the text to encrypt
   * @return initialisation vector followed by the cipher text
   * @throws IOException when the salt store cannot be read or created
   * @throws GeneralSecurityException when the key or cipher cannot be set up
   */
  public byte[] encrypt(String text) throws IOException, GeneralSecurityException {
    byte[] salt = readOrCreateSalt();
    PBEKeySpec keySpec = new PBEKeySpec(keyOwner, salt, KEY_ITERATIONS, KEY_BITS);
    SecretKey key;
    try {
      byte[] keyBytes = SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(keySpec).getEncoded();
      key = new SecretKeySpec(keyBytes, "AES");
    } finally {
      // The spec's copy of the name is cleared even when derivation fails; keyOwner itself is kept
      // for later calls.
      keySpec.clearPassword();
    }
    byte[] iv = new byte[IV_BYTES];
    // A fresh IV on every call, so the same text encrypts differently each time. Example: 5 bytes
    // of text pad to 16, giving 16 + 16 = 32 bytes.
    new SecureRandom().nextBytes(iv);
    Cipher cipher = Cipher.getInstance(CIPHER);
    cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
    byte[] cipherText = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    byte[] result = new byte[iv.length + cipherText.length];
    System.arraycopy(iv, 0, result, 0, iv.length);
    System.arraycopy(cipherText, 0, result, iv.length, cipherText.length);
    return result;
  }

  /**
   * Reads the salt from the store; creates the store with a new random salt when it does not
   * exist.
   */
  private byte[] readOrCreateSalt() throws IOException {
    // saltStore must be set first, else NullPointerException. An existing store is read whole,
    // whatever its length, and used as the salt.
    if (saltStore.exists()) {
      return Files.readAllBytes(saltStore.toPath());
    }
    byte[] salt = new byte[SALT_BYTES];
    new SecureRandom().nextBytes(salt);
    // A relative path is made absolute first, so its folder is created under the working
    // directory.
    File parent = saltStore.getAbsoluteFile().getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
      throw new IOException("Cannot create the folder of salt store " + saltStore);
    }
    Files.write(saltStore.toPath(), salt);
    return salt;
  }
}
