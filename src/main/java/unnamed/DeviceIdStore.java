/*
 * Keeps a random device identifier encrypted with AES-GCM in an app file that is excluded from
 * backup. getOrCreateDeviceId first tries readDeviceId; otherwise it generates a new id, stores it
 * with writeDeviceId and reads it back to confirm. Reading and writing both get the same Android
 * Keystore key through getOrCreateKey and bind the ciphertext to the aad bytes. The two must
 * therefore agree on the file layout: a version byte, a 12-byte IV, then the ciphertext.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class DeviceIdStore {
    public static volatile DeviceIdStore instance;
    public static final Object lock = new Object();
    public volatile String cachedId;
    public final AtomicFile file;
    public final String keyAlias;
    /**
     * Additional authenticated data mixed into every encrypt and decrypt; a file sealed with
     * different aad fails the GCM tag check on read.
     */
    public final byte[] aad;

    public DeviceIdStore(Context context) {
        Pattern pattern = Pattern.compile("[a-z0-9-]{1,48}");
        pattern.getClass();

        // The name must be 1 to 48 lowercase letters, digits or dashes before it is used in the
        // file name and the aad.
        if (!pattern.matcher("device-id").matches()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        else {
            // getNoBackupFilesDir keeps the sealed file out of Android automatic backups.
            File file = new File(context.getNoBackupFilesDir(), "device-id".concat(".sealed"));
            this.file = new AtomicFile(file);
            this.keyAlias = "lat.yoz.wpn.device-id.v1";
            byte[] bytes = "wpn.device-id.v1:".concat("device-id").getBytes(StandardCharsets.UTF_8);
            bytes.getClass();
            this.aad = bytes;
        }
    }

    public final SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore it = KeyStore.getInstance("AndroidKeyStore");
        it.load(null);
        String alias = this.keyAlias;

        // The key stays inside the keystore, and an existing entry under the alias is reused so
        // that earlier files stay decryptable.
        final Key existingKey = it.getKey(alias, null);
        if (existingKey instanceof SecretKey) {
            return (SecretKey) existingKey;
        } else {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // Purpose 3 combines encrypt and decrypt. Randomized encryption makes the keystore
            // choose each IV, which writeDeviceId then reads back from the cipher.
            KeyGenParameterSpec spec = (new KeyGenParameterSpec.Builder(alias, 3)).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).setRandomizedEncryptionRequired(true).build();

            generator.init(spec);
            SecretKey generated = generator.generateKey();
            generated.getClass();
            return generated;
        }
    }

    public final String getOrCreateDeviceId() throws IOException {
        try {
            String existing = this.readDeviceId();
            // A stored value is reused only if it decrypts and passes InputSanitizer.isUserCode.
            // Any exception, such as a tag mismatch, falls through to generating a fresh id.
            if (existing != null && InputSanitizer.isUserCode(existing)) {
                return existing;
            }
        } catch (Exception e) {
        }

        PatternHolder pattern = InputSanitizer.SAFE_TEXT_PATTERN;
        byte[] randomBytes = new byte[16];
        SecureRandom randomizer = new SecureRandom();
        randomizer.nextBytes(randomBytes);
        StringBuilder sb = new StringBuilder();
        sb.append((CharSequence) "");
        int count = 0;

        // Hex-encode the random bytes
        for (int index = 0; index < 16; index++) {
            byte nextByte = randomBytes[index];
            if (++count > 1) {
                sb.append((CharSequence) "");
            }

            // Masking with 255 maps a signed byte to 0..255, so -1 becomes "ff" rather than a
            // negative number; 16 bytes yield a 32-character id.
            String f = String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(nextByte & 255)}, 1));

            sb.append((CharSequence) f);
        }

        sb.append((CharSequence) "");
        String deviceIdString = sb.toString();

        String validated = null;
        try {
            this.writeDeviceId(deviceIdString);
            String readBack = this.readDeviceId();
            // The new id is returned only if it was written and reads back equal. A failed write
            // or read, or a mismatch, returns null instead of throwing.
            validated = !VpnHelper.equalsNullSafe(readBack, deviceIdString) ? null : deviceIdString;
        } catch (Exception e) {
        }
        return validated;
    }

    // Reads the sealed file: version byte 1, 12-byte IV, then ciphertext with tag
    public final String readDeviceId() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] payload;

        try {
            // A missing file means nothing has been stored yet and yields null.
            payload = this.file.readFully();
        } catch (FileNotFoundException e) {
            return null;
        }

        int bytesLength = payload.length;
        // The minimum of 30 is 1 version byte, 12 IV bytes, 16 tag bytes and at least one
        // plaintext byte; a 32-character id makes 61 bytes. Any other version or size returns
        // null.
        if (30 <= bytesLength && bytesLength < 257 && payload[0] == 1) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 2 is decrypt; bytes 1 to 12 are the IV, and the tag is 128 bits.
            cipher.init(2, this.getOrCreateKey(), new GCMParameterSpec(128, ArrayUtils.sliceBytes(payload, 1, 13)));
            cipher.updateAAD(this.aad);
            // doFinal verifies the tag over the ciphertext and aad, and throws if either was
            // altered or the key differs.
            byte[] plaintext = cipher.doFinal(ArrayUtils.sliceBytes(payload, 13, payload.length));
            plaintext.getClass();

            Charset charset = StandardCharsets.UTF_8;
            return new String(plaintext, charset);
        } else {
            return null;
        }
    }

    public final void writeDeviceId(String plaintext) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Mode 1 is encrypt; no IV is passed, so the cipher generates one.
        cipher.init(1, this.getOrCreateKey());
        cipher.updateAAD(this.aad);
        byte[] version = new byte[] {1};
        byte[] iv = cipher.getIV();
        iv.getClass();
        byte[] header = ArrayUtils.concatBytes(version, iv);

        byte[] bytes = plaintext.getBytes(StandardCharsets.UTF_8);
        bytes.getClass();

        byte[] ciphertext = cipher.doFinal(bytes);
        ciphertext.getClass();
        byte[] payload = ArrayUtils.concatBytes(header, ciphertext);
        // The reader slices exactly 12 IV bytes, so any other IV length is refused before the file
        // is touched.
        if (cipher.getIV().length != 12)
            throw new IllegalStateException("iv");
        else {
            AtomicFile fileout = this.file;
            // finishWrite commits the new content, while failWrite abandons it so the previously
            // stored file stays readable.
            FileOutputStream output = fileout.startWrite();

            try {
                output.write(payload);
                fileout.finishWrite(output);
            } catch (Exception e) {
                fileout.failWrite(output);
                throw e;
            }
        }
    }
}
