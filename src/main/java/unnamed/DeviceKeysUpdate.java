/*
 * Swaps the device keys inside a MobileState through MobileState.copy, with kind choosing which
 * pair goes in. Kinds 0 and 1 build a new DeviceKeys from one key and its expiry, with null in the
 * third and fourth arguments. Every other kind keeps the existing DeviceKeys and goes through
 * withPending with two nulls. Every kind calls MobileState.copy with the same three null arguments
 * and mask 62, so the kinds differ only in the DeviceKeys they pass.
 */
package unnamed;

/**
 * Returns a copy of the MobileState with its device keys replaced. Kind 0 keeps the current key
 * and its expiry. Kind 1 puts the previous key and its expiry in those same slots. Any other kind
 * uses DeviceKeys.copy with two nulls.
 */
public final class DeviceKeysUpdate implements Transformer {
    public final byte kind;
    public final DeviceKeys settings;

    public DeviceKeysUpdate(DeviceKeys deviceKeys, byte b) {
        this.kind = b;
        this.settings = deviceKeys;
    }

    @Override
    public final Object transform(Object obj) {
        byte b = this.kind;
        DeviceKeys deviceKeys = this.settings;
        switch (b) {
            case 0:
                MobileState mobileState = (MobileState) obj;
                return MobileState.copy(mobileState, new DeviceKeys(deviceKeys.current, deviceKeys.expiresAt, null, null, 60), null, null, null, 62);
            case 1:
                MobileState mobileState2 = (MobileState) obj;
                // Builds the same shape as kind 0, but from the previous key and its expiry.
                return MobileState.copy(mobileState2, new DeviceKeys(deviceKeys.previous, deviceKeys.previousExpiresAt, null, null, 60), null, null, null, 62);
            default:
                MobileState mobileState3 = (MobileState) obj;
                // The DeviceKeys instance passed in is reused here instead of rebuilt from one
                // key.
                return MobileState.copy(mobileState3, DeviceKeys.withPending(deviceKeys, null, null), null, null, null, 62);
        }
    }
}
