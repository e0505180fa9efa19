/*
 * Persists app settings and a ru-direct list to files and schedules alert alarms. Settings reads
 * go through VpnHelper.settingsCache, which is loaded lazily from the settings file under
 * VpnHelper.lock. Both update methods run a caller's Transformer on the current settings under
 * that same lock, store the result in the cache, bump VpnHelper.dnsVersion and write it through an
 * AtomicFile. The ru-direct list lives in the no-backup files directory as a magic number followed
 * by three length-prefixed parts, with size caps enforced on save and on load. Alarm scheduling is
 * guarded by a separate lock and is skipped when the requested list equals the last one scheduled.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Set;

public final class SettingsStore {
    /**
     * Last list passed to scheduleAlarms; it is compared with equals so that an unchanged list is
     * not rescheduled.
     */
    public static volatile List scheduled;
    /**
     * Guards only scheduleAlarms and scheduled; settings access uses VpnHelper.lock instead.
     */
    public static final Object lock = new Object();
    public final Context context;

    public SettingsStore(Context context) {
        Set set = LocaleUtil.allowedLanguages;
        // The stored context is the application context wrapped by LocaleUtil.localizedContext,
        // rather than the context passed in.
        Context applicationContext = context.getApplicationContext();
        applicationContext.getClass();
        this.context = LocaleUtil.localizedContext(applicationContext);
    }

    public SettingsStore(Context context, boolean raw) {
        // Stores the given context as is, with no application-context or locale wrapping.
        this.context = context;
    }

    public final void applyUpdate(Transformer transform) {
        Context context = this.context;
        context.getClass();
        Object obj = VpnHelper.lock;
        synchronized (obj) {
            // Running the transform and the write inside VpnHelper.lock makes concurrent
            // applyUpdate and saveUpdate calls apply one after another, each seeing the previous
            // result.
            Settings settings = (Settings) transform.transform(VpnHelper.getSettings(context));
            // The cache and dnsVersion change before the file write is attempted, and any encoding
            // or write exception below is dropped. Callers therefore see the new settings in
            // memory even when the file still holds the old ones.
            VpnHelper.settingsCache = settings;
            VpnHelper.dnsVersion++;
            Context applicationContext = context.getApplicationContext();
            applicationContext.getClass();
            AtomicFile settingsFile = VpnHelper.getSettingsFile(applicationContext);
            // AtomicFile replaces the file only on finishWrite, so a failed write leaves the
            // previous settings intact.
            try {
                byte[] serialized = RuDirectCodec.encodeSettings(settings);
                FileOutputStream startWrite = settingsFile.startWrite();
                try {
                    startWrite.write(serialized);
                    settingsFile.finishWrite(startWrite);
                } catch (Exception e3) {
                    settingsFile.failWrite(startWrite);
                    throw e3;
                }
            } catch (Exception e4) {
            }
        }
    }

    public final SubscriptionClient loadDirectList() {
        try {
            Context context = this.context;
            context.getClass();
            AtomicFile atomicFile = new AtomicFile(new File(context.getNoBackupFilesDir(), "ru-direct.list"));
            // Checked before reading so an oversized file is never loaded. 1115136 is the
            // 65536-byte header cap plus the 1048576-byte list cap plus 1024.
            if (atomicFile.getBaseFile().length() > 1115136L) {
                throw new IOException("ru-direct list too large");
            }
            try {
                PatternHolder patternHolder = RuDirectCodec.reasonPattern;
                byte[] readFully = atomicFile.readFully();
                readFully.getClass();
                return RuDirectCodec.parseList(readFully);
            } catch (FileNotFoundException e) {
                return null;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final Settings getSettings() {
        Context context = this.context;
        context.getClass();
        // The first read is outside the lock. Only when the cache is empty does it lock and check
        // again, so the file is parsed once while the cache stays set.
        Settings settings = VpnHelper.settingsCache;
        if (settings == null) {
            Object obj = VpnHelper.lock;
            synchronized (obj) {
                settings = VpnHelper.settingsCache;
                if (settings == null) {
                    PatternHolder patternHolder = RuDirectCodec.reasonPattern;
                    byte[] data = null;
                    try {
                        Context applicationContext = context.getApplicationContext();
                        applicationContext.getClass();
                        // Any read failure, including a missing file, leaves data null, and that
                        // null is what parseSettings receives.
                        data = VpnHelper.getSettingsFile(applicationContext).readFully();
                    } catch (Exception e) {
                    }
                    settings = RuDirectCodec.parseSettings(data);
                    VpnHelper.settingsCache = settings;
                }
            }
        }
        return settings;
    }

    public final void saveDirectList(SubscriptionClient subscriptionClient) {
        try {
            Context context = this.context;
            context.getClass();
            AtomicFile atomicFile = new AtomicFile(new File(context.getNoBackupFilesDir(), "ru-direct.list"));
            PatternHolder patternHolder = RuDirectCodec.reasonPattern;
            Charset charset = StandardCharsets.UTF_8;
            // Reason text comes from the settings field, list text from baseUrl and header bytes
            // from transport; both strings are encoded as UTF-8.
            byte[] reasonBytes = ((String) subscriptionClient.settings).getBytes(charset);
            reasonBytes.getClass();
            byte[] listBytes = ((String) subscriptionClient.baseUrl).getBytes(charset);
            listBytes.getClass();
            byte[] header = (byte[]) subscriptionClient.transport;
            // Header is at most 65536 bytes and list at most 1048576 bytes. A non-empty reason
            // must pass isPrintableAscii; an empty one is written with length 0.
            if (header.length > 65536 || (((String) subscriptionClient.settings).length() > 0 && !RuDirectCodec.isPrintableAscii((String) subscriptionClient.settings)) || listBytes.length > 1048576) {
                throw new IOException("ru-direct list out of bounds");
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // magic number, then each part as length-prefixed bytes
            try {
                dataOutputStream.writeInt(1381319729);
                // Parts are written as header, reason, list, each as a 4-byte big-endian length
                // followed by the bytes, so the file is 16 bytes plus the three lengths. With
                // header and list at their caps that is 1114128 bytes, leaving 1008 bytes of
                // reason under the load limit.
                for (byte[] part : (List<byte[]>) ListUtil.listOf(new byte[][]{header, reasonBytes, listBytes})) {
                    dataOutputStream.writeInt(part.length);
                    dataOutputStream.write(part);
                }
            } catch (Throwable th) {
                // On failure the stream is closed with the original error kept, and that error is
                // then rethrown.
                try {
                    throw th;
                } finally {
                    VpnHelper.closeWithSuppressed(dataOutputStream, th);
                }
            }
            dataOutputStream.close();
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArray.getClass();
            // The whole file is built in memory before startWrite; a failed write is rolled back
            // with failWrite and rethrown.
            FileOutputStream startWrite = atomicFile.startWrite();
            try {
                startWrite.write(byteArray);
                atomicFile.finishWrite(startWrite);
            } catch (Exception e) {
                atomicFile.failWrite(startWrite);
                throw e;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void scheduleAlarms(List list) {
        Object obj = lock;
        synchronized (obj) {
            // An equal list returns without touching any alarm; otherwise the alarms in slots 0 to
            // 2 are cancelled before the new ones are set.
            if (!list.equals(scheduled)) {
                for (int i = 0; i < 3; i++) {
                    cancelAlarm(i);
                }
                AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(AlarmManager.class);
                int nextIndex = 0;
                // Each item from ListUtil.take3 gets the next slot index, starting at 0. That same
                // index identifies its PendingIntent, which cancelAlarm recreates by index.
                for (Object item : ListUtil.take3(list)) {
                    int index = nextIndex;
                    nextIndex++;
                    // Only reachable if the counter wraps past Integer.MAX_VALUE.
                    if (index < 0) {
                        throw new ArithmeticException("Index overflow has happened.");
                    }
                    TeamAlertRecord teamAlertRecord = (TeamAlertRecord) item;
                    PendingIntent alertIntent = VpnHelper.createAlertIntent(this.context, index, teamAlertRecord, true);
                    // A missing intent or AlarmManager skips the item, and scheduling exceptions
                    // are dropped, so one failing item does not stop the others.
                    if (alertIntent != null && alarmManager != null) {
                        try {
                            alarmManager.setAndAllowWhileIdle(0, teamAlertRecord.time.toEpochMilli(), alertIntent);
                        } catch (Exception e) {
                        }
                    }
                }
                // Recorded even if some alarms were not set, so the same list is not retried until
                // a different one arrives.
                scheduled = list;
            }
        }
    }

    public final void cancelAlarm(int index) {
        Context context = this.context;
        // Builds the slot's PendingIntent with no record and false as the last argument; a null
        // result means there is nothing to cancel.
        PendingIntent alertIntent = VpnHelper.createAlertIntent(context, index, null, false);
        if (alertIntent == null) {
            return;
        }
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(AlarmManager.class);
            if (alarmManager != null) {
                alarmManager.cancel(alertIntent);
            }
        } catch (Exception e) {
        }
        // Runs even when AlarmManager is absent or its cancel throws, so the PendingIntent itself
        // is still cancelled.
        alertIntent.cancel();
    }

    public final boolean isEnabled() {
        Context context = this.context;
        // Uses the same double-checked lazy load as getSettings, then reports only the enabled
        // flag.
        Settings settings = VpnHelper.settingsCache;
        if (settings == null) {
            synchronized (VpnHelper.lock) {
                settings = VpnHelper.settingsCache;
                if (settings == null) {
                    PatternHolder patternHolder = RuDirectCodec.reasonPattern;
                    byte[] data = null;
                    try {
                        Context applicationContext = context.getApplicationContext();
                        applicationContext.getClass();
                        data = VpnHelper.getSettingsFile(applicationContext).readFully();
                    } catch (Exception e) {
                    }
                    settings = RuDirectCodec.parseSettings(data);
                    VpnHelper.settingsCache = settings;
                }
            }
        }
        if (settings.enabled) {
            return true;
        }
        return false;
    }

    public final void saveUpdate(Transformer transform) {
        try {
            Context context = this.context;
            context.getClass();
            synchronized (VpnHelper.lock) {
                // Unlike applyUpdate, this method changes the cache and dnsVersion only after
                // finishWrite succeeds, and it rethrows any failure, so a failed save leaves the
                // cached settings as they were.
                Settings settings = (Settings) transform.transform(VpnHelper.getSettings(context));
                Context applicationContext = context.getApplicationContext();
                applicationContext.getClass();
                AtomicFile settingsFile = VpnHelper.getSettingsFile(applicationContext);
                byte[] serialized = RuDirectCodec.encodeSettings(settings);
                FileOutputStream startWrite = settingsFile.startWrite();
                try {
                    startWrite.write(serialized);
                    settingsFile.finishWrite(startWrite);
                    VpnHelper.settingsCache = settings;
                    VpnHelper.dnsVersion++;
                } catch (Exception e) {
                    settingsFile.failWrite(startWrite);
                    throw e;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
