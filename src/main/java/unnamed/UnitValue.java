/*
 * Multipurpose class whose kind byte sets its role. ZERO marks an unset LazyValue, and ONE is the
 * plain completion value returned by the Supplier classes here. It also forwards log messages to
 * WpnVpnService.logMessage, runs a Supplier for Guard.invoke, and builds the broadcast
 * PendingIntent for trial alerts.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

import lat.yoz.wpn.TrialAlertReceiver;
import lat.yoz.wpn.WpnVpnService;

import garledor.Logger;

public final class UnitValue implements Guard, Logger {
    public static final UnitValue ZERO = new UnitValue((byte) 0);
    public static final UnitValue ONE = new UnitValue((byte) 1);
    public final byte kind;

    public UnitValue(ContextSupplier probeTask, ActionFunction actionFunction, ContextSupplier probeTask2, MethodReference shownFlag, ActionFunction actionFunction2) {
        this.kind = (byte) 4;
        int defaultFlags = ElapsedRealtimeRef.DEFAULT_FLAGS;
        new AtomicBoolean(false);
    }

    @Override
    public void log(String msg) {
        // getClass acts as a null check: a null message throws NullPointerException before
        // anything is logged.
        msg.getClass();
        WpnVpnService.logMessage(msg);
    }

    @Override
    public Object invoke(Supplier function) {
        return function.get();
    }

    @Override
    public String toString() {
        // Kind 1, as in ONE, prints a fixed name. Every other kind uses Object's default text.
        switch (kind) {
            case 1:
                return "kotlin.Unit";
            default:
                return super.toString();
        }
    }

    public UnitValue(byte kind) {
        this.kind = kind;
    }

    public UnitValue(WpnVpnService service) {
        this.kind = (byte) 6;
    }

    public static PendingIntent createTrialAlertIntent(Context context, TrialAlertKind type, boolean update, String body) {
        // The action includes the alert type's name, and the request code below is the ordinal
        // plus 100, so each TrialAlertKind has its own PendingIntent.
        Intent putExtra = new Intent(context, TrialAlertReceiver.class).setAction("lat.yoz.wpn.TRIAL_ALERT." + type.name());
        putExtra.getClass();
        // A null body adds no extra.
        if (body != null) {
            putExtra.putExtra("body", body);
        }
        // FLAG_UPDATE_CURRENT or FLAG_NO_CREATE, always with FLAG_IMMUTABLE
        int flags = (update ? 134217728 : 536870912) | 67108864;
        // With the no-create flag, getBroadcast returns null when no matching PendingIntent exists
        // yet.
        return PendingIntent.getBroadcast(context, type.ordinal() + 100, putExtra, flags);
    }
}
