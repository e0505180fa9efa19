/*
 * Keeps one MobileState in a file under the no-backup directory, with a 256-bit AES-GCM key
 * created on demand in the Android keystore under a fixed alias. Every instance built for the same
 * absolute path shares one LockHolder from a static map, so their synchronized blocks exclude each
 * other and erase can invalidate stores tied to the old gate. read and write hand the actual work
 * to KindedTask and MultiTask under that lock and turn any Exception into SecureStorageException.
 * parse checks the decoded JSON strictly, and update chains read, transform and write.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

/** Mobile account slot sealed by an Android Keystore AES-GCM key. */
public final class SealedAccountStore {
    /**
     * One LockHolder per absolute file path, shared by all instances for that path within the
     * process.
     */
    public static final ConcurrentHashMap<String, LockHolder> holders = new ConcurrentHashMap<>();
    public final File file;
    public final AtomicFile atomicFile;
    public final String keyAlias;
    public final LockHolder guard;
    public final Object lock;
    public final byte[] aad;

    public SealedAccountStore(Context context) {
        // The slot name must be 1 to 48 lowercase letters, digits or hyphens; "mobile-account"
        // fits, and it also appears in the file name and the aad bytes.
        if (Pattern.compile("[a-z0-9-]{1,48}").matcher("mobile-account").matches()) {
            this.file = new File(context.getNoBackupFilesDir(), "mobile-account.sealed");
            this.atomicFile = new AtomicFile(this.file);
            this.keyAlias = "lat.yoz.wpn.mobile-account.v1";
            String path = this.file.getAbsolutePath();
            ConcurrentHashMap<String, LockHolder> concurrentHashMap = holders;
            LockHolder lockHolder = concurrentHashMap.get(path);
            if (lockHolder == null) {
                LockHolder created = new LockHolder();
                // If another thread registered a holder between the get and this call, its holder
                // wins, so both instances end up with the same lock.
                LockHolder locked = concurrentHashMap.putIfAbsent(path, created);
                lockHolder = locked != null ? locked : created;
            }
            this.guard = lockHolder;
            this.lock = this.guard.lock;
            byte[] bytes = "wpn.mobile.v1:mobile-account".getBytes(StandardCharsets.UTF_8);
            this.aad = bytes;
            return;
        }
        throw new IllegalArgumentException("Failed requirement.");
    }

    /** Reads the whole stream, refusing anything larger than the sealed file may be. */
    public static byte[] readAll(FileInputStream stream) throws IOException, SecureStorageException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] payload = new byte[4096];
        while (true) {
            int n = stream.read(payload);
            if (n < 0) {
                break;
            }
            // Checked before writing, so the buffer never passes 1589248 bytes: a stream of
            // exactly that size is accepted and one byte more throws.
            if (output.size() + n > 1589248) {
                throw new SecureStorageException();
            }
            output.write(payload, 0, n);
        }
        byte[] decoded = output.toByteArray();
        return decoded;
    }

    public static MobileState parse(byte[] bytes) throws CharacterCodingException, JSONException, WpnException, SecureStorageException {
        // The newDecoder call reports malformed UTF-8 as CharacterCodingException instead of
        // substituting characters.
        JSONObject object = new JSONObject(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString());
        requireKnownKeys(object, VpnHelper.setOf(new String[]{"version", "keys", "links", "packageState", "limited", "abroadLink", "fromCode"}));
        // version must be present (get throws JSONException otherwise) and must equal 1.
        if (!VpnHelper.equalsNullSafe(object.get("version"), 1)) {
            throw new SecureStorageException();
        }
        JSONObject keys = object.getJSONObject("keys");
        requireKnownKeys(keys,
                VpnHelper.setOf(new String[]{"current", "expiresAt", "pending", "pendingAt", "previous", "previousExpiresAt"}));
        SubscriptionLinks links;
        // links may be absent or JSON null; both give null.
        if (object.has("links") && !object.isNull("links")) {
            JSONObject linksObject = object.getJSONObject("links");
            requireKnownKeys(linksObject,
                    VpnHelper.setOf(new String[]{"subscriptionUrl", "fallbackSubscriptionUrl", "packageUrl", "fallbackPackageUrl",
                    "reissued"}));
            links = ApiUtils.parseSubscriptionInfo(linksObject);
        } else {
            links = null;
        }
        String packageState;
        if (object.has("packageState")) {
            packageState = ApiUtils.getRequiredString(object, "packageState");
            // packageState must be a string that decodes as strict base64; the decoded bytes are
            // discarded and the text is kept.
            ApiUtils.decodeBase64Strict(packageState);
        } else {
            packageState = null;
        }
        String abroadLink = object.has("abroadLink") ? ApiUtils.getRequiredString(object, "abroadLink") : null;
        String current = ApiUtils.getRequiredString(keys, "current");
        String expiresAt = ApiUtils.optString(keys, "expiresAt");
        Instant expiresAtInstant = expiresAt != null ? Instant.parse(expiresAt) : null;
        String pending = ApiUtils.optString(keys, "pending");
        String pendingAt = ApiUtils.optString(keys, "pendingAt");
        Instant pendingAtInstant = pendingAt != null ? Instant.parse(pendingAt) : null;
        String previous = ApiUtils.optString(keys, "previous");
        String previousExpiresAt = ApiUtils.optString(keys, "previousExpiresAt");
        Instant previousExpiresAtInstant = previousExpiresAt != null ? Instant.parse(previousExpiresAt) : null;
        // DeviceKeys throws IllegalArgumentException if the stored keys break its rules, and a bad
        // timestamp makes Instant.parse throw; neither of these is a SecureStorageException.
        DeviceKeys deviceKeys = new DeviceKeys(current, expiresAtInstant, pending, pendingAtInstant, previous, previousExpiresAtInstant);
        // limited and fromCode default to false when absent, but when present they must be
        // booleans.
        boolean limited = object.has("limited") && ApiUtils.getRequiredBoolean(object, "limited");
        boolean fromCode = object.has("fromCode") && ApiUtils.getRequiredBoolean(object, "fromCode");
        return new MobileState(deviceKeys, links, packageState, limited, abroadLink, fromCode);
    }

    /** Rejects objects that carry any key outside the allowed set. */
    public static void requireKnownKeys(JSONObject object, Set set) throws SecureStorageException {
        // Only extra names are rejected; missing names pass here, so an empty object is accepted
        // and required fields are checked later by the getters.
        Iterator<String> iterator = object.keys();
        IteratorSource sequence = new IteratorSource(iterator);
        Iterator names = sequence.iterator();
        while (names.hasNext()) {
            if (!set.contains((String) names.next())) {
                throw new SecureStorageException();
            }
        }
    }

    public final SecretKey loadKey(boolean create) throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            SecureStorageException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        SecretKey key = null;
        // load(null) initialises the keystore before any alias lookup.
        keyStore.load(null);
        String alias = this.keyAlias;
        if (keyStore.containsAlias(alias)) {
            Key existing = keyStore.getKey(alias, null);
            if (existing instanceof SecretKey) {
                key = (SecretKey) existing;
            }
            // An alias holding something other than a SecretKey is treated as a storage failure
            // rather than replaced.
            if (key == null) {
                throw new SecureStorageException();
            }
            return key;
        }
        // With create false, a missing key is an error rather than a reason to make one.
        if (!create) {
            throw new SecureStorageException();
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // Purposes 3 = encrypt | decrypt.
        generator.init(new KeyGenParameterSpec.Builder(alias, 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding")
                .setKeySize(256).setRandomizedEncryptionRequired(true).build());
        // Randomized encryption is required, so the keystore picks the GCM IV on each encryption;
        // generateKey stores the new key under the alias.
        SecretKey generated = generator.generateKey();
        return generated;
    }

    /** Returns the stored state, or null; any failure surfaces as SecureStorageException. */
    public final MobileState read() {
        try {
            MobileState state;
            // The lock is reentrant, so update can call read and write while it already holds it.
            synchronized (this.lock) {
                KindedTask task = new KindedTask(this, (byte) 5);
                Object result;
                try {
                    result = task.get();
                } catch (Exception e) {
                    // Any Exception from the task is replaced by SecureStorageException, dropping
                    // the original cause; the outer catch rethrows it undeclared.
                    throw new SecureStorageException();
                }
                state = (MobileState) result;
            }
            return state;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void write(MobileState state) throws SecureStorageException {
        synchronized (this.lock) {
            MultiTask task = new MultiTask(this, state, (byte) 7);
            try {
                task.get();
            } catch (Exception e) {
                throw new SecureStorageException();
            }
        }
    }

    public final void update(Transformer change) {
        try {
            synchronized (this.lock) {
                MobileState state = read();
                if (state != null) {
                    // Read, transform and write run within one hold of the lock, so no other
                    // instance on the same path can write between them; an absent state throws.
                    write((MobileState) change.transform(state));
                } else {
                    throw new SecureStorageException();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void erase() throws SecureStorageException {
        synchronized (this.lock) {
            // The new gate is set first, so from now on any StateStore whose lock is the old gate
            // fails DeferredTask's identity check, even if the deletion later fails.
            this.guard.gate = new Object();
            boolean failed = true;
            boolean deleteFailed = true;
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                keyStore.deleteEntry(this.keyAlias);
                // deleteFailed stays true when the keystore step throws, and the file step below
                // can set it again, so either failure makes erase throw.
                deleteFailed = false;
            } catch (Exception e) {
            }
            try {
                this.atomicFile.delete();
            } catch (Exception e2) {
                deleteFailed = true;
            }
            // The erase only counts once neither the key nor any of the files is left.
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                if (!keyStore.containsAlias(this.keyAlias)) {
                    boolean leftover = false;
                    for (File candidate : backupFiles()) {
                        if (candidate.exists()) {
                            leftover = true;
                            break;
                        }
                    }
                    if (!leftover) {
                        // Example: the key and file deletes both succeed but a .bak copy still
                        // exists; leftover is true, failed stays true and erase throws.
                        failed = deleteFailed;
                    }
                }
            } catch (Exception e3) {
            }
            if (failed) {
                throw new SecureStorageException();
            }
        }
    }

    /**
     * The transformer's result is returned to the caller without being written back.
     */
    public final Object submitTransform(StateStore store, Transformer transformer) throws AuthException {
        // Kind 3 runs DeferredTask's default branch through store.options.
        return store.options.invoke(new DeferredTask(this, store, transformer, (byte) 3));
    }

    public final List<File> backupFiles() {
        // The base file and its .bak and .new siblings; erase requires all three to be absent.
        return ListUtil.listOf(new File[]{this.file, new File(this.file.getPath() + ".bak"), new File(this.file.getPath() + ".new")});
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast lets a checked throwable leave without a throws clause; this never
        // returns normally.
        throw (T) thrown;
    }
}
