/*
 * Keeps a settings record and other keyed files in one directory, with every store for the same
 * absolute path sharing a single StoreState, and so a single lock, version counter and cached
 * settings. Settings are parsed on first use and cached, and every write goes to a ".pending"
 * sibling that is then moved over the target. update and clearAll raise the version and delete
 * stored files, and writeIfMatches rejects a write whose expected version or revision has gone
 * stale. Checked I/O failures surface unchecked through rethrow.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/** Persists ru-abroad state in size-bounded local files, written through a pending file. */
public final class RuAbroadStore {

    /**
     * Keyed by absolute path, so separate stores on one directory synchronize on the same lock.
     */
    public static final ConcurrentHashMap<String, StoreState> CACHES =
            new ConcurrentHashMap<>();

    public final File directory;
    public final StoreState state;

    public RuAbroadStore(File directory) {
        this.directory = directory;
        String key = directory.getAbsolutePath();
        StoreState cached = CACHES.get(key);
        if (cached == null) {
            StoreState fresh = new StoreState();
            // If another thread registered first, its state is adopted and fresh is discarded, so
            // both stores still share one object.
            StoreState existing = CACHES.putIfAbsent(key, fresh);
            cached = existing != null ? existing : fresh;
        }
        state = cached;
    }

    public CacheState getSettings() {
        CacheState cached = state.cached;
        // Double-checked: the field is read outside the lock, then read again under it so only one
        // thread parses.
        if (cached == null) {
            synchronized (state.lock) {
                cached = state.cached;
                if (cached == null) {
                    try {
                        cached = NetworkParsers.parseSettings(
                                readFile(CacheKey.SETTINGS));
                        state.cached = cached;
                    } catch (Exception e) {
                        // A read or parse failure returns defaults without caching them, so the
                        // next call tries the file again.
                        cached = new CacheState();
                    }
                }
            }
        }
        return cached;
    }

    public void saveSettings(CacheState settings) {
        String endReason = "";
        StopReason reason = settings.reason;
        if (reason != null) {
            // Enum name lowercased with Locale.ROOT so the stored text does not depend on the
            // device locale; with no reason the line is written as "end=".
            endReason = reason.name();
            Locale root = Locale.ROOT;
            endReason = endReason.toLowerCase(root);
        }
        // A header line followed by key=value lines, joined with newlines and encoded as UTF-8.
        byte[] value = ListUtil.joinToString(ListUtil.listOf(
                "wpn.ru-abroad.settings.v1",
                "enabled=" + (settings.enabled ? "1" : "0"),
                "seen=" + nullToEmpty(settings.seen),
                "end=" + endReason,
                "etag=" + nullToEmpty(settings.etag),
                "consent=" + settings.consent,
                "revision=" + settings.revision
        ), "\n", null, 62).getBytes(StandardCharsets.UTF_8);
        writeFile(CacheKey.SETTINGS, value);
        state.cached = settings;
    }

    public byte[] readFile(CacheKey file) {
        try {
            File f = new File(directory, file.fileName);
            Path path = f.toPath();
            // Size is checked before reading, so an oversized file fails with an IOException
            // instead of being loaded whole.
            if (Files.size(path) > 1114112L) {
                throw new IOException("ru-abroad file too large");
            }
            return Files.readAllBytes(path);
        } catch (NoSuchFileException e) {
            return null;
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    public void writeFile(CacheKey file, byte[] value) {
        try {
            Path target = new File(directory, file.fileName).toPath();
            // A null value means delete, which update and clearAll rely on.
            if (value == null) {
                Files.deleteIfExists(target);
                return;
            }
            String pendingName = file.fileName + ".pending";
            Path pending = new File(directory, pendingName).toPath();
            try {
                Files.write(pending, value);
                // Readers see either the old or the new file contents, never a partial write; a
                // failed move removes the pending file and rethrows.
                Files.move(pending, target,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception e) {
                try {
                    Files.deleteIfExists(pending);
                } catch (Exception ignored) {}
                throw e;
            }
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    public void update(ActionDispatcher transform) {
        try {
            synchronized (state.lock) {
                // Raising the version first makes any writeIfMatches holding the older version
                // fail once this lock is released.
                state.version += 1L;
                CacheState transformed = (CacheState) transform.transform(getSettings());
                // The transformed settings are saved with the revision raised by one.
                CacheState next = CacheState.copy(transformed, false,
                        null, null, null, 0, transformed.revision + 1, 30);
                Exception savingFailure = null;
                try {
                    saveSettings(next);
                } catch (Exception e) {
                    savingFailure = e;
                }
                // Every file except settings is deleted along with its pending copy; the first
                // failure is kept and thrown after the loop, so one failure does not stop the
                // remaining deletions.
                ReadOnlyIterator files = new ReadOnlyIterator(CacheKey.ENTRIES, (byte) 0);
                while (files.hasNext()) {
                    CacheKey file = (CacheKey) files.next();
                    if (file == CacheKey.SETTINGS) {
                        continue;
                    }
                    try {
                        writeFile(file, null);
                    } catch (Exception e) {
                        if (savingFailure == null) {
                            savingFailure = e;
                        }
                    }
                    try {
                        File stale = new File(directory, file.fileName + ".pending");
                        Path path = stale.toPath();
                        Files.deleteIfExists(path);
                    } catch (Exception e) {
                        if (savingFailure == null) {
                            savingFailure = e;
                        }
                    }
                }
                if (savingFailure != null) {
                    throw savingFailure;
                }
            }
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    public void writeIfMatches(CacheKey file, byte[] value,
                               Long expectedVersion, Integer expectedRevision) {
        synchronized (state.lock) {
            // A null expectation skips that check. Example: a caller captured version 4, update
            // ran and made it 5, so this write throws AuthException instead of writing.
            if (expectedVersion != null
                    && expectedVersion.longValue() != state.version) {
                throw rethrow(new AuthException((byte) 1));
            }
            if (expectedRevision != null) {
                CacheState current = getSettings();
                // Disabled settings also count as a mismatch, so nothing is written while the
                // feature is off.
                boolean revisionChanged = !current.enabled
                        || current.revision != expectedRevision.intValue();
                if (revisionChanged) {
                    throw rethrow(new AuthException((byte) 1));
                }
            }
            writeFile(file, value);
        }
    }

    public void clearAll() {
        try {
            synchronized (state.lock) {
                state.version += 1L;
                // Dropping the cache makes the next getSettings read the file again.
                state.cached = null;
                Exception clearingFailure = null;
                ReadOnlyIterator files = new ReadOnlyIterator(CacheKey.ENTRIES, (byte) 0);
                while (files.hasNext()) {
                    CacheKey file = (CacheKey) files.next();
                    // Both the file and any leftover pending copy are deleted, settings included.
                    for (String name : ListUtil.listOf(
                            file.fileName,
                            file.fileName + ".pending")) {
                        try {
                            File target = new File(directory, name);
                            Path path = target.toPath();
                            Files.deleteIfExists(path);
                        } catch (Exception e) {
                            if (clearingFailure == null) {
                                clearingFailure = e;
                            }
                        }
                    }
                }
                if (clearingFailure != null) {
                    throw clearingFailure;
                }
            }
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original checked exception propagates; the return
        // type lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }
}
