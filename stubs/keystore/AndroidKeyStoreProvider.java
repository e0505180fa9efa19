// Stand-in for the device's "AndroidKeyStore": a JCA provider with a KeyStore of that type and an
// AES KeyGenerator that takes android.security.keystore.KeyGenParameterSpec and keeps the plain AES
// key it makes under the spec's alias, in memory. Cipher work stays with the JDK's own provider.
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    // alias -> key; one map per installed provider, shared by its KeyStore and KeyGenerator.
    private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    /**
     * Registers a fresh, empty key store under "AndroidKeyStore", replacing an earlier one, the
     * way a fresh device (or a test's fresh app data) starts without keys.
     */
    public static synchronized void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "in-memory AndroidKeyStore stand-in");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new Store(keys); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new Generator(keys); }
        });
    }

    /** Holds secret keys only; it is never stored anywhere, so load and store take nothing. */
    static final class Store extends KeyStoreSpi {
        private final Map<String, SecretKey> keys;

        Store(Map<String, SecretKey> keys) { this.keys = keys; }

        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Gives the time of the call, unlike Android Keystore, which reports when the entry was
         * made.
         */
        @Override public Date engineGetCreationDate(String alias) { return keys.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (!(key instanceof SecretKey)) throw new KeyStoreException("only secret keys");
            keys.put(alias, (SecretKey) key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("only secret keys");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("only secret keys");
        }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    /** Makes an AES key of the spec's size (Android's default 128) and keeps it under the alias. */
    static final class Generator extends KeyGeneratorSpi {
        private final Map<String, SecretKey> keys;
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        Generator(Map<String, SecretKey> keys) { this.keys = keys; }

        @Override protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
        }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
            }
            // Only the alias and key size are read; unlike Android Keystore, the purposes, block
            // modes, paddings and authentication settings are not enforced.
            spec = (KeyGenParameterSpec) params;
            if (random != null) this.random = random;
        }
        @Override protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
        }
        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("not initialised");
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 128) / 8];
            random.nextBytes(bytes);
            // A plain SecretKeySpec whose getEncoded gives the raw bytes, unlike Android Keystore
            // keys, whose getEncoded returns null.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            keys.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
