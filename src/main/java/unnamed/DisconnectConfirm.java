/*
 * Two-step disconnect flow for one device. Kind 0 shows a confirmation dialog and passes it a
 * kind-1 copy of this object as the confirm action. Kind 1 then calls refreshWith on the screen
 * with a kind-3 ActionDispatcher for the same device.
 */
package unnamed;

import lat.yoz.wpn.R;

public final class DisconnectConfirm implements Supplier {
    public final MainScreen owner;
    public final DeviceRecord config;
    public final byte kind;

    public DisconnectConfirm(MainScreen mainScreen, DeviceRecord deviceRecord, byte b) {
        this.kind = b;
        this.owner = mainScreen;
        this.config = deviceRecord;
    }

    @Override
    public Object get() {
        switch (this.kind) {
            case 0:
                DeviceRecord deviceRecord = this.config;
                String str = deviceRecord.kind;
                MainScreen mainScreen = this.owner;
                // For a device whose kind is "app", the message embeds the app name. Other devices
                // get a client message, chosen through resolveStatusString from planActive, and
                // true as the third argument.
                mainScreen.showConfirm(
                        str.equals("app") ? mainScreen.getString(R.string.devices_confirm_app, mainScreen.getString(R.string.app_name)) : mainScreen.getString(VpnHelper.resolveStatusString(R.string.devices_confirm_client, mainScreen.planActive)),
                        R.string.devices_disconnect,
                        !str.equals("app"),
                        new DisconnectConfirm(mainScreen, deviceRecord, (byte) 1)
                );
                return UnitValue.ONE;
            default:
                this.owner.refreshWith(new ActionDispatcher(this.config, this.owner, (byte) 3));
                return UnitValue.ONE;
        }
    }
}
