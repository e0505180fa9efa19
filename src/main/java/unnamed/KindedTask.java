/*
 * Runs one of several jobs chosen by kind and casts payload to what that job needs. The jobs build
 * connect parameters under the account lock, check and parse the stored package answer, decrypt
 * the sealed account file, build device headers, tear down the VPN session, or hand a value
 * straight back. ResolveTask (kind 8, a headers map) and the package path (kind 4, a
 * PackageAnswer) use the pass-through kinds to fit a plain value into a Supplier slot. Every
 * Throwable leaves get() unchanged through rethrow.
 */
package unnamed;

import android.content.ContextWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import lat.yoz.wpn.WpnVpnService;

import org.json.JSONObject;

import garledor.Garledor;

public final class KindedTask implements Supplier {
    /**
     * Selects the branch in get(); a payload of the wrong type for that branch fails with
     * ClassCastException.
     */
    public final byte kind;
    public final Object payload;

    public KindedTask(Object obj, byte b) {
        this.kind = b;
        this.payload = obj;
    }

    @Override
    public final Object get() {
        try {
            byte b = this.kind;
            Object obj = this.payload;
            switch (b) {
                case 0:
                    return new ViewFactory(((DialogController) obj).activity);
                case 1: {
                    AccountService authController = (AccountService) ((RuDirectResolver) obj).target;
                    ConnectParams connectParams;
                    // The pattern holder starts empty and may be filled during executeWithRetry.
                    // The flow takes whatever it holds afterwards, all under authController.lock.
                    synchronized (authController.lock) {
                        PatternHolder patternHolder = new PatternHolder((byte) 0);
                        patternHolder.pattern = "";
                        AbroadState account = (AbroadState) authController.executeWithRetry(new ActionDispatcher(authController, patternHolder, (byte) 2));
                        // If executeWithRetry throws, the lock is released and the exception
                        // leaves through rethrow, and no ConnectParams is built.
                        AbroadKeyFence authFlow = new AbroadKeyFence(authController.lock, (String) patternHolder.pattern,
                                new StatusSupplier(authController, (byte) 0), new StatusSupplier(authController, (byte) 1),
                                new ApiAction(authController, (byte) 11));
                        connectParams = new ConnectParams(account, authFlow);
                    }
                    return connectParams;
                }
                case 2: {
                    PackageReader reader = (PackageReader) obj;
                    byte[] empty = new byte[0];
                    StateStore updateController = reader.stateStore;
                    // The stored package is read and parsed only after checkPackage returns;
                    // anything it throws leaves get() unchanged.
                    Garledor.checkPackage(empty,
                            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE6cZMQ53xhwKDOsdEpgJra_nADnUM71TnYfVMvKwcJMPW4S37qp9yNElnwNoTVmUD9zPjyyf-7JyjfS1sNO-7WQ",
                            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEBXb8_fmAdBC7aLPWT09U5eXQol6jOCEVZB79X93emWp_H-EaN0_jmub013gvkKhtBAVXujdTixpeceP72mRkjw",
                            updateController);
                    String storedPackage = Garledor.storedPackage(updateController);
                    JSONObject object = new JSONObject(storedPackage);
                    String status = ApiUtils.getRequiredString(object, "status");
                    String result = ApiUtils.optString(object, "result");
                    // Status must be none, fresh or update; result may be absent but, if present,
                    // must be accepted, expired or rejected. Example: status "fresh" with no
                    // result passes, while status "fresh" with result "pending" throws
                    // AuthException kind 2.
                    if (!ListUtil.listOf(new String[]{"none", "fresh", "update"}).contains(status)
                            || result != null && !ListUtil.listOf(new String[]{"accepted", "expired", "rejected"}).contains(result)) {
                        throw new AuthException((byte) 2);
                    }
                    // Missing routes or reserve arrays become empty lists, while a missing result
                    // or reason stays null.
                    PackageAnswer answer = new PackageAnswer(status, readList(object, "routes"),
                            readList(object, "reserve"), result, ApiUtils.optString(object, "reason"));
                    KindedTask answerTask = new KindedTask(answer, (byte) 4);
                    // The answer passes through submitTransform wrapped in a kind 4 task, which returns
                    // it unchanged.
                    return (PackageAnswer) updateController.owner.submitTransform(updateController,
                            new ActionDispatcher(updateController, answerTask, (byte) 9));
                }
                case 3: {
                    StateStore updateController = (StateStore) obj;
                    // Wraps the store's cachedState as it is at this call.
                    return new ServerEntry(updateController, updateController.cachedState);
                }
                case 4:
                    return (PackageAnswer) obj;
                case 5: {
                    SealedAccountStore sealedAccountStore = (SealedAccountStore) obj;
                    byte[] bArr;
                    try {
                        // The whole file is read; on a read failure the stream is closed through
                        // closeWithSuppressed before the original error is rethrown.
                        FileInputStream openRead = sealedAccountStore.atomicFile.openRead();
                        try {
                            bArr = SealedAccountStore.readAll(openRead);
                        } catch (Throwable th) {
                            VpnHelper.closeWithSuppressed(openRead, th);
                            throw th;
                        }
                        openRead.close();
                    } catch (FileNotFoundException e) {
                        // No sealed file: leftover backups or a stored key mean the data was lost
                        List backupFiles = sealedAccountStore.backupFiles();
                        if (!backupFiles.isEmpty()) {
                            Iterator iterator = backupFiles.iterator();
                            while (iterator.hasNext()) {
                                if (((File) iterator.next()).exists()) {
                                    throw new SecureStorageException();
                                }
                            }
                        }
                        // Null is returned only when there is no file, no existing backup and no
                        // key under keyAlias, which callers can take as nothing stored yet.
                        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                        keyStore.load(null);
                        if (!keyStore.containsAlias(sealedAccountStore.keyAlias)) {
                            return null;
                        }
                        throw new SecureStorageException();
                    }
                    int length = bArr.length;
                    // Layout: byte 0 must be 1, bytes 1 to 12 are the GCM nonce, and the rest is
                    // ciphertext with its 128-bit tag. Files shorter than 33 bytes, or of 1589249
                    // bytes or more, are refused.
                    if (33 > length || length >= 1589249 || bArr[0] != 1) {
                        throw new SecureStorageException();
                    }
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // Mode 2 is Cipher.DECRYPT_MODE; the key comes from loadKey(false).
                    cipher.init(2, sealedAccountStore.loadKey(false), new GCMParameterSpec(128, ArrayUtils.sliceBytes(bArr, 1, 13)));
                    // The AAD must equal the bytes used when sealing; any mismatch or altered byte
                    // makes doFinal throw instead of returning data.
                    cipher.updateAAD(sealedAccountStore.aad);
                    byte[] doFinal = cipher.doFinal(ArrayUtils.sliceBytes(bArr, 13, bArr.length));
                    try {
                        return SealedAccountStore.parse(doFinal);
                    } finally {
                        // The plaintext is zeroed after parse, whether parse succeeds or throws.
                        Arrays.fill(doFinal, 0, doFinal.length, (byte) 0);
                    }
                }
                case 6:
                    return ApiUtils.buildDeviceHeaders((ContextWrapper) obj);
                case 7: {
                    WpnVpnService service = (WpnVpnService) obj;
                    // Closes and clears the shared session before resetting state and
                    // releasing the pending connect, then queues the follow-up job on the single
                    // executor.
                    ExtraPanel session = WpnVpnService.session;
                    if (session != null) {
                        session.resetPending();
                    }
                    WpnVpnService.session = null;
                    AppState.resetState();
                    AccountState.sequence.release(service.lastConnect);
                    WpnVpnService.singleExecutor.execute(new VpnServiceTask(service, (byte) 0));
                    // Returns UnitValue.ONE once the follow-up job is queued; that job runs later
                    // on the single executor.
                    return UnitValue.ONE;
                }
                // Any other kind, such as 8 from ResolveTask, returns the payload map as is.
                default: {
                    Map map = (Map) obj;
                    ExecutorService executor = WpnVpnService.singleExecutor;
                    return map;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /** The strings of an optional JSON array; an absent key reads as an empty list. */
    private static java.util.ArrayList readList(JSONObject object, String key) throws org.json.JSONException {
        org.json.JSONArray array = object.optJSONArray(key);
        java.util.ArrayList list = new java.util.ArrayList();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /**
     * Throws the given Throwable as is, checked or not, so get() needs no throws clause and wraps
     * nothing; the return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
