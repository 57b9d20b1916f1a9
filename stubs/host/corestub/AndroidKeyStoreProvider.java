// Stand-in for the phone's Android keystore, which the JVM host lacks: a security provider named
// "AndroidKeyStore" whose key store keeps its entries in memory. Like the phone's, it hands out a
// private-key entry without a password and cannot be written to a stream.
package corestub;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the Android keystore");
        put("KeyStore.AndroidKeyStore", MemoryKeyStore.class.getName());
    }

    public static final class MemoryKeyStore extends KeyStoreSpi {

        private final Map<String, KeyStore.PrivateKeyEntry> m_entries = new ConcurrentHashMap<>();

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return m_entries.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = m_entries.get(alias);
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entry = m_entries.get(alias);
            return entry == null ? null : entry.getCertificateChain();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry entry = m_entries.get(alias);
            return entry == null ? null : entry.getCertificate();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        /**
         * Only private keys can be stored here, since a secret key fails the cast, unlike the
         * Android keystore, which also keeps secret keys.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            m_entries.put(alias, new KeyStore.PrivateKeyEntry((PrivateKey) key, chain));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("encoded keys are not stored");
        }

        /**
         * Trusted certificate entries are refused here, unlike the Android keystore, which stores
         * them; so engineIsCertificateEntry always answers false.
         */
        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("certificate entries are not stored");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            m_entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(m_entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return m_entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return m_entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return m_entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the keystore cannot be written to a stream");
        }

        /**
         * The stream and password are ignored here, unlike the Android keystore, which rejects a
         * non-null stream.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
