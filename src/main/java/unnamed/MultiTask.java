/*
 * Runs one of several small jobs behind a single Supplier, choosing the job by the kind byte and
 * taking its two operands from first and second, whose types depend on kind. The jobs include
 * switching abroad routing on the running tunnel, opening links, storing an invite, regex search
 * and work on the encrypted account store. Kind 6 hands out a StateStore tied to the store's
 * current gate object. The default kind serializes, encrypts, writes and re-reads the account
 * file, and replaces the gate whenever the stored carrier changes.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

import android.util.AtomicFile;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Instant;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import lat.yoz.wpn.WpnVpnService;

import org.json.JSONObject;

public final class MultiTask implements Supplier {
    public final Object first;
    public final byte kind;
    public final Object second;

    /**
     * Nothing is checked here; an operand of the wrong type for the chosen kind shows up as a
     * ClassCastException only when get runs.
     */
    public MultiTask(Object first, Object second, byte kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Cases 1, 2 and 5 end in UnitValue.ONE. Every exception, checked or not, leaves through
     * sneakyThrow unwrapped.
     */
    @Override
    public final Object get() {
        try {
            switch (this.kind) {
                case 0:
                    RuDirectResolver ruDirectResolver = (RuDirectResolver) this.first;
                    CacheEntry cacheEntry = (CacheEntry) this.second;
                    ExecutorService executorService = WpnVpnService.singleExecutor;
                    boolean z = WpnVpnService.tunFd != null;
                    VpnTask task = new VpnTask((byte) 2);
                    // With no tunnel descriptor nothing is applied and DOWN is returned, so on
                    // this path applyPackage runs only while a tunnel is open.
                    if (!z) {
                        return ToggleState.DOWN;
                    }
                    ExecutorService executorService2 = WpnVpnService.singleExecutor;
                    // The third argument is the abroad routing state as it stands before the call:
                    // abroad mode on, a current server and an open tunnel.
                    ruDirectResolver.applyPackage(cacheEntry, true, WpnVpnService.abroadMode && WpnVpnService.currentServer != null && WpnVpnService.tunFd != null, task);
                    ExecutorService executorService3 = WpnVpnService.singleExecutor;
                    // This is recomputed after applyPackage, so the result reflects the state
                    // after that call rather than the value passed in.
                    boolean on = WpnVpnService.abroadMode && WpnVpnService.currentServer != null && WpnVpnService.tunFd != null;
                    if (on) {
                        return ToggleState.ON;
                    }
                    // Example: abroad mode off while a server and a tunnel remain gives OFF; if
                    // the server or the tunnel is gone after applyPackage, the result is FAILED.
                    if (WpnVpnService.currentServer != null && WpnVpnService.tunFd != null) {
                        return ToggleState.OFF;
                    }
                    return ToggleState.FAILED;
                case 1:
                    ((MainScreen) this.first).openUrl((String) this.second);
                    break;
                case 2:
                    PatternHolder patternHolder = (PatternHolder) this.first;
                    MainScreen mainScreen = (MainScreen) this.second;
                    DeviceInvite deviceInvite = (DeviceInvite) patternHolder.pattern;
                    // A null invite leaves both the pending invite and the current screen
                    // unchanged.
                    if (deviceInvite != null) {
                        AccountState.INSTANCE.pendingInvite = deviceInvite;
                        mainScreen.screen = HomeTab.INVITE;
                        break;
                    }
                    break;
                case 3:
                    return ((Transformer) this.first).transform(((RefreshResult) this.second).config);
                case 4:
                    PatternHolder patternHolder2 = (PatternHolder) this.first;
                    CharSequence charSequence = (CharSequence) this.second;
                    patternHolder2.getClass();
                    charSequence.getClass();
                    Matcher matcher = ((Pattern) patternHolder2.pattern).matcher(charSequence);
                    matcher.getClass();
                    // find(0) resets the matcher and searches from the first character, so a match
                    // anywhere in the text counts, not only one at its start; no match yields
                    // null.
                    if (matcher.find(0)) {
                        return new MatchResultImpl(matcher, charSequence);
                    }
                    return null;
                case 5:
                    ((ExtraPanel) this.first).openLink((String) this.second);
                    break;
                case 6:
                    SealedAccountStore sealedAccountStore = (SealedAccountStore) this.first;
                    Guard guard = (Guard) this.second;
                    StateStore stateStore;
                    // Reading and capturing the gate under the store lock ties them together: the
                    // StateStore receives the gate that matched the contents just read, and an
                    // unreadable store throws instead.
                    synchronized (sealedAccountStore.lock) {
                        if (sealedAccountStore.read() == null) {
                            throw new SecureStorageException();
                        }
                        Object slotValue = sealedAccountStore.guard.gate;
                        stateStore = new StateStore(sealedAccountStore, slotValue, guard);
                    }
                    return stateStore;
                default:
                    SealedAccountStore sealedAccountStore2 = (SealedAccountStore) this.first;
                    MobileState mobileState = (MobileState) this.second;
                    MobileState read = sealedAccountStore2.read();
                    AtomicFile atomicFile = sealedAccountStore2.atomicFile;
                    LockHolder holder = sealedAccountStore2.guard;
                    // When the carrier differs from the one on disk, including null against
                    // non-null, a new gate object replaces the old one, so StateStores made
                    // earlier by kind 6 no longer hold the current gate.
                    if (!VpnHelper.equalsNullSafe(read != null ? read.carrier : null, mobileState.carrier)) {
                        holder.gate = new Object();
                    }
                    DeviceKeys sessionData = mobileState.source;
                    Instant expiresAt = sessionData.expiresAt;
                    Instant pendingAt = sessionData.pendingAt;
                    Instant previousExpiresAt = sessionData.previousExpiresAt;
                    // Null timestamps and keys are passed as null, which org.json's put treats as
                    // removing the key, so those entries are absent from the keys object.
                    JSONObject put = new JSONObject().put("version", 1).put("keys", new JSONObject().put("current", sessionData.current).put("expiresAt", expiresAt != null ? expiresAt.toString() : null).put("pending", sessionData.pending).put("pendingAt", pendingAt != null ? pendingAt.toString() : null).put("previous", sessionData.previous).put("previousExpiresAt", previousExpiresAt != null ? previousExpiresAt.toString() : null));
                    SubscriptionLinks subscriptionLinks = mobileState.carrier;
                    if (subscriptionLinks != null) {
                        JSONObject put2 = new JSONObject().put("subscriptionUrl", subscriptionLinks.primaryLink);
                        Object obj2 = subscriptionLinks.secondaryLink;
                        // Unlike the timestamps, missing links are written as JSONObject.NULL, so
                        // their keys appear with an explicit null value.
                        if (obj2 == null) {
                            obj2 = JSONObject.NULL;
                        }
                        JSONObject put3 = put2.put("fallbackSubscriptionUrl", obj2);
                        Object obj3 = subscriptionLinks.tertiaryLink;
                        if (obj3 == null) {
                            obj3 = JSONObject.NULL;
                        }
                        JSONObject put4 = put3.put("packageUrl", obj3);
                        Object obj4 = subscriptionLinks.fallbackLink;
                        if (obj4 == null) {
                            obj4 = JSONObject.NULL;
                        }
                        put.put("links", put4.put("fallbackPackageUrl", obj4).put("reissued", subscriptionLinks.autoRenew));
                    }
                    String str = mobileState.region;
                    if (str != null) {
                        ConcurrentHashMap concurrentHashMap = SealedAccountStore.holders;
                        // Decoding runs before the value is stored, so region text that fails to
                        // decode aborts the whole write through the outer catch.
                        ApiUtils.decodeBase64Strict(str);
                        put.put("packageState", str);
                    }
                    // These flags are written only when set, so a missing key stands for false.
                    if (mobileState.enabled) {
                        put.put("limited", true);
                    }
                    String str2 = mobileState.label;
                    if (str2 != null) {
                        put.put("abroadLink", str2);
                    }
                    if (mobileState.verified) {
                        put.put("fromCode", true);
                    }
                    String jSONObject = put.toString();
                    jSONObject.getClass();
                    byte[] bytes = jSONObject.getBytes(StandardCharsets.UTF_8);
                    bytes.getClass();
                    Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
                    byte[] bArr;
                    try {
                        // Mode 1 is Cipher.ENCRYPT_MODE; with no explicit parameters the GCM
                        // provider picks a fresh IV, which getIV then returns for storing.
                        instance.init(1, sealedAccountStore2.loadKey(true));
                        instance.updateAAD(sealedAccountStore2.aad);
                        // The stored layout is one format byte 1, the 12-byte IV, then the
                        // ciphertext with its 16-byte GCM tag; for example, a 100-byte JSON text
                        // gives 1 + 12 + 100 + 16 = 129 bytes.
                        byte[] ivParams = ArrayUtils.concatBytes(new byte[]{1}, instance.getIV());
                        byte[] doFinal = instance.doFinal(bytes);
                        doFinal.getClass();
                        bArr = ArrayUtils.concatBytes(ivParams, doFinal);
                    } finally {
                        // The plaintext JSON bytes are zeroed whether or not encryption succeeds.
                        Arrays.fill(bytes, 0, bytes.length, (byte) 0);
                    }
                    // The IV length and size cap are checked before the file is touched, so a blob
                    // that fails them never replaces the existing file.
                    if (instance.getIV().length != 12 || bArr.length > 1589248) {
                        throw new SecureStorageException();
                    }
                    // AtomicFile writes to a side file; finishWrite commits it in place of the old
                    // file, while failWrite discards it and keeps the previous contents.
                    FileOutputStream startWrite = atomicFile.startWrite();
                    try {
                        startWrite.write(bArr);
                        atomicFile.finishWrite(startWrite);
                    } catch (Exception e) {
                        atomicFile.failWrite(startWrite);
                        throw e;
                    }
                    FileInputStream openRead = atomicFile.openRead();
                    byte[] readLimited;
                    try {
                        readLimited = SealedAccountStore.readAll(openRead);
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } finally {
                            // On a read failure the stream and the failure are both handed to
                            // closeWithSuppressed, and the original failure is what propagates.
                            VpnHelper.closeWithSuppressed(openRead, th);
                        }
                    }
                    // Only the success path reaches this close; the failure path has already
                    // closed the stream above.
                    openRead.close();
                    // Read the file back to make sure what was written matches
                    if (!Arrays.equals(readLimited, bArr)) {
                        throw new SecureStorageException();
                    }
                    return UnitValue.ONE;
            }
            return UnitValue.ONE;
        } catch (Throwable thrown) {
            // Checked exceptions from Cipher, file IO and SecureStorageException pass through get
            // as they are instead of being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown unchanged; the
        // declared return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
