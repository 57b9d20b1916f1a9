/*
 * Wraps symmetric key strings with RSA key pairs kept in the Android key store, one pair per
 * alias. encryptSymmetricKey uses the alias's existing pair, or gets a new pair from the key
 * generator as PEM text and imports it. It then encrypts with the public key and proves the result
 * by decrypting it again through decryptSymmetricKey before returning it. deleteKeyEncryptionInfo
 * and cleanEncryptionInfos remove pairs by alias. Every public key-store method shares one lazily
 * loaded KeyStore instance and runs under the s_keystoreLock monitor. Failures come back as
 * CogAndroidHelper.errorString values rather than exceptions.
 */
package com.melleno.selene;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Enumeration;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.json.JSONObject;

/**
 * All members are static, so the key store cache and the lock are shared by every caller in the
 * process.
 */
public class CogKeyStore {

    /**
     * Function the key-pair step calls through s_generator; its result must be JSON text with
     * string fields "private" and "public", or null or empty to signal failure.
     */
    public interface IGenerateKeyPair
    {
        String generatePrivateKeySSL(int keysize);
    }

    /**
     * Declared native, so its library must be linked before the first key pair is generated, or
     * the call throws UnsatisfiedLinkError.
     */
    public static native String generatePrivateKeySSL(int keysize);

    /**
     * Default generator; generateAndStoreKeyPair is the only reader.
     */
    private static IGenerateKeyPair s_generator = CogKeyStore::generatePrivateKeySSL;

    /**
     * Strips PEM armour: drops every line beginning with "----" (the BEGIN and END markers), joins
     * the remaining body lines and Base64-decodes them into the DER bytes.
     */
    private static byte[] getCertificateBytes(String pem)
    {
        String base64_chunk = "";
        BufferedReader reader = new BufferedReader(new StringReader(pem));

        String line;
        while (true)
        {
            try
            {
                if (((line = reader.readLine()) == null))
                {
                    break;
                }
                if (!line.startsWith("----"))
                {
                    base64_chunk += line;
                }
            } catch (Exception e)
            {
                // A read error is treated like end of input, so whatever body text was gathered so
                // far is still decoded.
                line = null;
            }
            if (line == null)
            {
                break;
            }
        }

        // Bad Base64 makes Android's decoder throw IllegalArgumentException, which the caller's
        // catch turns into an import error.
        return Base64.decode(base64_chunk, Base64.DEFAULT);
    }

    /**
     * Provider name passed to KeyStore.getInstance.
     */
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    /**
     * Monitor for all key-store access in this class; decryptSymmetricKey re-enters it from inside
     * encryptSymmetricKey on the same thread, which Java monitors allow.
     */
    private static final Boolean s_keystoreLock = false;
    /**
     * Null until the first successful load, and reset to null after a failed one, so the next call
     * tries again.
     */
    private static KeyStore s_keystore = null;

    /**
     * Not synchronized itself; every caller here invokes it while holding s_keystoreLock. A
     * KeyStore must be loaded before any other call, hence load(null) right after getInstance.
     */
    private static KeyStore getAndroidKeyStore() {
        if (s_keystore == null) {
            try {
                s_keystore = KeyStore.getInstance(ANDROID_KEYSTORE);
                s_keystore.load(null);
            } catch (Exception e)
            {
                CLogger.LogStackTrace(CLogger.MODULE_KEYSTORE, "Failed to load android keystore : ", e);
                s_keystore = null;
            }
        }
        return s_keystore;
    }
    /**
     * Returns "ok" or an error string. setKeyEntry replaces any entry already stored under key_id.
     * Generation failures and import failures are caught separately, so the error text shows which
     * stage failed.
     */
    private static String generateAndStoreKeyPair(KeyStore ks, String key_id, int keysize)
    {
        CLogger.Log(CLogger.LOG_INFO, CLogger.MODULE_KEYSTORE, "generateAndStoreKeyPair : Create keypair - alias=" + key_id);

        /* Generate the keys */
        String pk = "";
        String pub = "";
        try
        {
            String public_private = s_generator.generatePrivateKeySSL(keysize);
            // Null or empty output is how the generator reports failure.
            if (public_private == null || public_private.isEmpty())
            {
                return CogAndroidHelper.errorString("Native error generating public/private keys");
            }

            // getString throws JSONException when a field is missing, and the catch below reports
            // it.
            JSONObject jsonkeys = new JSONObject(public_private);

            pk = jsonkeys.getString("private");
            pub = jsonkeys.getString("public");
        }
        catch(Exception e)
        {
            CLogger.LogStackTrace(CLogger.MODULE_KEYSTORE, "Failed to generate public/private key : ", e);
            return CogAndroidHelper.errorString("Failed to generate public/private key : " + e.getMessage());
        }

        try
        {
            /* Convert the certificates to the correct formats */
            CLogger.Log(CLogger.LOG_INFO, CLogger.MODULE_KEYSTORE, "generateAndStoreKeyPair : convert keys - alias=" + key_id);
            // Only the private part is unwrapped here; the public part goes to CertificateFactory
            // as PEM text.
            byte[] pk_bytes = getCertificateBytes(pk);

            /* Load into the Android key store */
            CLogger.Log(CLogger.LOG_INFO, CLogger.MODULE_KEYSTORE, "generateAndStoreKeyPair : load keys - alias=" + key_id);
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(pk_bytes);
            // The private key must be RSA PKCS#8; any other algorithm fails in generatePrivate.
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = kf.generatePrivate(spec);

            // The "public" field must hold an X.509 certificate, because the key store entry needs
            // a certificate chain; here it has one element.
            Certificate[] chain = { CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(pub.getBytes()))  };

            // Store the key pair in the keystore.
            ks.setKeyEntry(key_id, privateKey, null, chain);
        }
        catch(Exception e)
        {
            CLogger.LogStackTrace(CLogger.MODULE_KEYSTORE, "Failed to import public/private key : ", e);
            return CogAndroidHelper.errorString("Failed to import public/private key : " + e.getMessage());
        }
        CLogger.Log(CLogger.LOG_INFO, CLogger.MODULE_KEYSTORE, "generateAndStoreKeyPair : create keypair done - alias=" + key_id);
        return "ok";
    }

    /**
     * Returns Base64 ciphertext, with ":algorithm:base64params" appended when the cipher reports
     * parameters, or an error string. The lock is held through all attempts and through the
     * verifying decrypt.
     */
    public static String encryptSymmetricKey(String key_id, String symmkey) {
        synchronized (s_keystoreLock) {
            KeyStore ks = getAndroidKeyStore();
            if (ks == null) {
                return CogAndroidHelper.errorString("Failed to load android keystore : ");
            }

            boolean hasAlias;
            try {
                // Checked once before the loop; when the alias already existed, every retry reuses
                // that same pair.
                hasAlias = ks.containsAlias(key_id);
            }
            catch(Exception e)
            {
                CLogger.LogStackTrace(CLogger.MODULE_KEYSTORE, "Failed to check presence of key in android keystore : ", e);
                return CogAndroidHelper.errorString("Failed to check presence of key in android keystore : " + e.getMessage());
            }

            // Counts passes 1 to 3; the check after the labelled block stops the loop on success
            // or once attempt reaches 3.
            short attempt=1;
            // Holds the generation status until an attempt succeeds, then the ciphertext; on
            // overall failure it is replaced by the error string.
            String retVal = null;
            boolean stored = false;
            // Up to three attempts to encrypt the key and read it back; without an initial keypair
            // every attempt generates a new one.
            while (true)
            {
                // Each "break attemptBlock" abandons only the current attempt and falls through to
                // the retry check, not out of the while loop.
                attemptBlock:
                {
                    if (!hasAlias)
                    {
                        // 1280 bits is tried only when the 2048-bit generation or import returned
                        // an error.
                        retVal = generateAndStoreKeyPair(ks, key_id, 2048);
                        if (CogAndroidHelper.isErrorString(retVal)) {
                            CLogger.Log(CLogger.LOG_INFO, CLogger.MODULE_KEYSTORE, "Failed to encrypt with our default keysize (2048). Falling back to the previous keysize (1280) : " + retVal);
                            retVal = generateAndStoreKeyPair(ks, key_id, 1280);
                            if (CogAndroidHelper.isErrorString(retVal)) {
                                CLogger.Log(CLogger.LOG_ALERT, CLogger.MODULE_KEYSTORE, "Backup keysize failed : " + retVal);
                                break attemptBlock;
                            }
                        }
                    }
                    else
                    {
                        CLogger.Log(CLogger.LOG_INFO, CLogger.MODULE_KEYSTORE, "encryptSymmetricKey : Using existing keypair - alias=" + key_id);
                    }

                    // Encrypt the message using the public key
                    PublicKey publicKey;
                    try
                    {
                        // getEntry with null protection returns the stored entry; any other entry
                        // type fails the cast, and the catch ends this attempt.
                        publicKey = ((KeyStore.PrivateKeyEntry)ks.getEntry(key_id, null)).getCertificate().getPublicKey();
                    }
                    catch (Exception e) {
                        CLogger.LogStackTrace(CLogger.MODULE_KEYSTORE, "Failed to get public key from keystore : ", e);
                        break attemptBlock;
                    }

                    if (publicKey == null) {
                        CLogger.Log(CLogger.LOG_ALERT, CLogger.MODULE_KEYSTORE, "Failed to get public key");
                        break attemptBlock;
                    }

                    Cipher cipher;
                    try {
                        CLogger.Log(CLogger.LOG_INFO, CLogger.MODULE_KEYSTORE, "encryptSymmetricKey : encrypt key start - alias=" + key_id);

                        // With PKCS#1 v1.5 padding, ECB RSA encrypts one block of at most modulus
                        // bytes minus 11. That allows 256 - 11 = 245 UTF-8 bytes of symmkey with a
                        // 2048-bit key and 160 - 11 = 149 with 1280 bits.
                        cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                    }
                    catch(Exception e)
                    {
                        CLogger.LogStackTrace(CLogger.MODULE_KEYSTORE, "Failed to initialise cipher : ", e);
                        break attemptBlock;
                    }

                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    CipherOutputStream cipherOutputStream = new CipherOutputStream(
                            outputStream, cipher);

                    try {
                        cipherOutputStream.write(symmkey.getBytes(StandardCharsets.UTF_8));
                        // Closing is what runs the cipher's final step and writes the ciphertext
                        // into outputStream, so toByteArray must come after this close.
                        cipherOutputStream.close();
                    }
                    catch(Exception e)
                    {
                        CLogger.Log(CLogger.LOG_ALERT, CLogger.MODULE_KEYSTORE, "Failed to write to encrypted stream : " + e.getMessage());
                        break attemptBlock;
                    }

                    byte [] result = outputStream.toByteArray();

                    try
                    {
                        outputStream.close();
                    }
                    catch(Exception e)
                    {
                        CLogger.Log(CLogger.LOG_ALERT, CLogger.MODULE_KEYSTORE, "Failed to write to encrypted stream when closing  : " + e.getMessage());
                        break attemptBlock;
                    }

                    CLogger.Log(CLogger.LOG_INFO, CLogger.MODULE_KEYSTORE, "encryptSymmetricKey : encrypt key end - alias=" + key_id);

                    // Base64.DEFAULT wraps lines with newlines. For example, 256 ciphertext bytes
                    // become 344 characters plus line breaks; the decoder on the decrypt side
                    // accepts them.
                    String encryptedKey = Base64.encodeToString(result, Base64.DEFAULT);

                    try {
                        // A failure to persist is only logged and does not abandon the attempt.
                        ks.store(null);
                    }
                    catch(Exception e)
                    {
                        CLogger.LogStackTrace(CLogger.MODULE_KEYSTORE, "Failed to persist keystore", e);
                    }

                    try
                    {
                        // Base64 never contains ':', so decryptSymmetricKey can split this string
                        // into exactly ciphertext, algorithm name and encoded parameters.
                        AlgorithmParameters params = cipher.getParameters();
                        if (params != null) {
                            byte[] encodedParams;
                            encodedParams = params.getEncoded();
                            encryptedKey = encryptedKey + ":" + cipher.getParameters().getAlgorithm() + ":" + Base64.encodeToString(encodedParams, Base64.DEFAULT);
                        } else {
                            CLogger.Log(CLogger.LOG_INFO, CLogger.MODULE_KEYSTORE, "no parameter object provided for the key.");
                        }
                    }
                    catch(IOException e)
                    {
                        // Only IOException from getEncoded is caught here; it abandons the
                        // attempt.
                        CLogger.Log(CLogger.LOG_WARNING, CLogger.MODULE_KEYSTORE, "Failed to get store key parameters: " + e.getMessage());
                        break attemptBlock;
                    }

                    // Round trip through the private key. A missing alias, bad entry or cipher
                    // failure shows up here as an error string and costs one attempt.
                    String decryptedKey = CogKeyStore.decryptSymmetricKey(key_id, encryptedKey);
                    if( decryptedKey == null || CogAndroidHelper.isErrorString(decryptedKey) ) {
                        CLogger.Log(CLogger.LOG_WARNING, CLogger.MODULE_KEYSTORE, String.format(Locale.ENGLISH, "Failed to store and retrieve key. Attempt %d of %d ", attempt, 3));
                        break attemptBlock;
                    }

                    retVal = encryptedKey;
                    stored = true;
                }

                if (stored || attempt == 3)
                {
                    break;
                }
                attempt++;
            }

            if(!stored) //If we end up trying thrice and fail, we return here
            {
                CLogger.Log(CLogger.LOG_ALERT, CLogger.MODULE_KEYSTORE, "Failed to store Key");
                return CogAndroidHelper.errorString("Failed to store Key.");
            }

            return retVal;
        }
    }


    /**
     * Returns the decrypted UTF-8 text or an error string. Unlike encryption, a missing alias is
     * an error here and no pair is generated.
     */
    public static String decryptSymmetricKey(String key_id, String encryptedkey) {
        synchronized (s_keystoreLock) {
            // open the private key for decrypting
            KeyStore ks = getAndroidKeyStore();
            if (ks == null) {
                return CogAndroidHelper.errorString("Failed to load android keystore : ");
            }

            AlgorithmParameters params = null;
            CLogger.Log(CLogger.LOG_INFO, CLogger.MODULE_KEYSTORE, "decryptSymmetricKey : Using keypair - alias=" + key_id);
            try {
                // Checked first so an unknown alias gets a clear error rather than a failed cast
                // on a null entry.
                if (!ks.containsAlias(key_id)) {
                    return CogAndroidHelper.errorString("Failed to get keystore entry for key");
                }
            }
            catch(Exception e)
            {
                CLogger.LogStackTrace(CLogger.MODULE_KEYSTORE, "Failed to check presence of key in android keystore : ", e);
                return CogAndroidHelper.errorString("Failed to check presence of key in android keystore : " + e.getMessage());
            }

            PrivateKey privateKey;
            try
            {
                privateKey = ((KeyStore.PrivateKeyEntry)ks.getEntry(key_id, null)).getPrivateKey();
            }
            catch (Exception e) {
                CLogger.LogStackTrace(CLogger.MODULE_KEYSTORE, "Failed to get private key from keystore : ", e);
                return CogAndroidHelper.errorString("Failed to get private key from keystore : " + e.getMessage());
            }

            if (privateKey == null) {
                return CogAndroidHelper.errorString("Failed to get private key");
            }

            // The key may carry its cipher parameters as "key:algorithm:params"; keys without them are accepted too.
            if (encryptedkey.contains(":")) {
                try {
                    // Part 0 replaces encryptedkey, so the decode further down sees only the
                    // ciphertext.
                    String[] encryptedkeyparts = encryptedkey.split(":");
                    encryptedkey = encryptedkeyparts[0];
                    String paramsalgorithm = encryptedkeyparts[1];
                    byte[] encodedParams = Base64.decode(encryptedkeyparts[2], Base64.DEFAULT);
                    params = AlgorithmParameters.getInstance(paramsalgorithm);
                    params.init(encodedParams);
                } catch (IOException | NoSuchAlgorithmException e) {
                    // On these errors decryption carries on rather than returning an error.
                    CLogger.Log(CLogger.LOG_WARNING, CLogger.MODULE_KEYSTORE, "Failed to get decode parameters from encryptionString: " + e.getMessage() + " Trying without using the params.");
                }
            }

            Cipher cipher = null;
            try {
                cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                // Parameters are used only when the suffix was present and decoding got far enough
                // to set params.
                if (params != null) {
                    cipher.init(Cipher.DECRYPT_MODE, privateKey, params);
                }
                else {
                    cipher.init(Cipher.DECRYPT_MODE, privateKey);
                }
            } catch(Exception e)
            {
                CLogger.LogStackTrace(CLogger.MODULE_KEYSTORE, "Failed to initialise cipher : ", e);
                return CogAndroidHelper.errorString("Failed to initialise cipher : " + e.getMessage());
            }

            // The base64 text is longer than the data it decrypts to, so its length leaves enough room.
            byte[] roomForData = new byte[encryptedkey.length()];

            // Base64 decoding runs eagerly here; the cipher runs as bytes are read.
            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(Base64.decode(encryptedkey, Base64.DEFAULT)), cipher);

            int numWritten;
            try
            {
                // One read fills the buffer. For example, a 2048-bit ciphertext gives at least 344
                // Base64 characters, so the buffer has room for the plaintext of at most 245
                // bytes.
                numWritten = cipherInputStream.read(roomForData);
            }
            catch(Exception e)
            {
                return CogAndroidHelper.errorString("Failed to read from cipher input stream : " + e.getMessage());
            }

            String msg = "";
            try
            {
                // Decodes with UTF-8, matching the encoding used when encrypting. A read count of
                // -1 makes this constructor throw, which the catch reports as an error.
                msg = new String(roomForData, 0, numWritten, "UTF-8");
            }
            catch (Exception e)
            {
                return CogAndroidHelper.errorString("Failed to convert decrypyted byte values into a base64 string : " + e.getMessage());
            }

            return msg;
        }
    }

    /**
     * Returns the string "true" whether or not the alias existed; only a failed lookup or delete
     * returns an error.
     */
    public static String deleteKeyEncryptionInfo(String server_id) {
        synchronized (s_keystoreLock) {
            KeyStore ks = getAndroidKeyStore();
            if (ks == null) {
                return CogAndroidHelper.errorString("Failed to load android keystore : ");
            }

            try {
                if( ks.containsAlias(server_id) ) {
                    CLogger.Log(CLogger.LOG_INFO, CLogger.MODULE_KEYSTORE, "deleteKeyEncryptionInfo : Deleting keypair - alias=" + server_id);
                    ks.deleteEntry(server_id);
                }
            }
            catch(Exception e)
            {
                CLogger.LogStackTrace(CLogger.MODULE_KEYSTORE, "Failed to delete from android keystore : ", e);
                return CogAndroidHelper.errorString("Failed to delete from android keystore : " + e.getMessage());
            }

            try {
                // Persist errors are ignored; the delete has already been applied to the loaded
                // store.
                ks.store(null);
            } catch (Exception e) {
            }

            return "true";
        }
    }

    /**
     * keys is a JSON object whose keys are aliases to keep. Every alias beginning with user_id
     * that lacks a true value is deleted; other aliases are left alone. Example: user_id "u1" with
     * keys {"u1a":true} keeps "u1a" and "u2x" but deletes "u1b".
     */
    public static String cleanEncryptionInfos(String user_id, String keys)
    {
        JSONObject jkeys = null;
        try
        {
            // Parsed before taking the lock, so malformed JSON returns an error without touching
            // the key store.
            jkeys = new JSONObject(keys);
        }
        catch (Exception e)
        {
            return CogAndroidHelper.errorString("Failed to parse key ids JSON object : " + e.getMessage());
        }

        CLogger.Log(CLogger.LOG_INFO, CLogger.MODULE_KEYSTORE, "cleanEncryptionInfos(" + user_id+")");
        Enumeration<String> aliases = null;
        synchronized (s_keystoreLock) {
            KeyStore ks = getAndroidKeyStore();
            if (ks == null) {
                return CogAndroidHelper.errorString("Failed to load android keystore : ");
            }

            try
            {
                aliases = ks.aliases();
            }
            catch(Exception e)
            {
                CLogger.LogStackTrace(CLogger.MODULE_KEYSTORE, "Failed to enumerate android keystore : ", e);
                return CogAndroidHelper.errorString("Failed to enumerate android keystore : " + e.getMessage());
            }

            while(aliases.hasMoreElements())
            {
                String nextAlias = aliases.nextElement();
                // optBoolean gives false for a missing key, so any alias absent from the JSON
                // counts as unknown.
                if(nextAlias.startsWith(user_id) && !jkeys.optBoolean(nextAlias, false) )
                {
                    try
                    {
                        CLogger.Log(CLogger.LOG_INFO, CLogger.MODULE_KEYSTORE, "cleanEncryptionInfoscleanEncryptionInfos : Deleting unknown keypair - alias=" + nextAlias);
                        ks.deleteEntry(nextAlias);
                    }
                    catch(Exception e)
                    {
                        CLogger.LogStackTrace(CLogger.MODULE_KEYSTORE, "Failed to delete key " + nextAlias + " : ", e);
                        // Stops at the first failed delete; aliases already deleted stay deleted,
                        // and store is not called.
                        return CogAndroidHelper.errorString("Failed to delete key " + nextAlias + " : " + e.getMessage());
                    }
                }
                else
                {
                    CLogger.Log(CLogger.LOG_INFO, CLogger.MODULE_KEYSTORE, "cleanEncryptionInfoscleanEncryptionInfos : Leaving keypair alias=" + nextAlias);
                }
            }

            try {
                ks.store(null);
            } catch (Exception e) {
            }

            // Success is the string "true", as in deleteKeyEncryptionInfo.
            return "true";
        }
    }

}
