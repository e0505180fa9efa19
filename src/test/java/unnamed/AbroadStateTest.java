package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a stored abroad state and an unavailable server answer become the card's status. */
@RunWith(RobolectricTestRunner.class)
public class AbroadStateTest {
    private static SessionManager managerOver(RuAbroadStore store) {
        return new SessionManager(store, null, null, null, null, null, null, null);
    }

    @Test
    public void unavailableAnswerEndsOrLimitsTheMode() throws Exception {
        RuAbroadStore store = new RuAbroadStore(Files.createTempDirectory("abroad").toFile());
        assertEquals(AbroadStatus.UNANSWERED, DialogController.computeState(managerOver(store)));

        // While on, not_paid turns the mode off and records that it ended.
        store.saveSettings(CacheState.copy(store.getSettings(), true, "ready", null, null, 1, 0, 0));
        BooleanHolder wasOn = new BooleanHolder();
        store.update(new ActionDispatcher(wasOn, new UnavailableState("not_paid"), (byte) 0));
        assertTrue(wasOn.value);
        assertFalse(store.getSettings().enabled);
        assertEquals(1, store.getSettings().revision);
        assertEquals(AbroadStatus.ENDED, DialogController.computeState(managerOver(store)));

        // Once off, the recorded end is kept. A mode that was never on shows paid-only, and
        // disabled or limited stop or limit it.
        store.update(new ActionDispatcher(new BooleanHolder(), new UnavailableState("not_paid"), (byte) 0));
        assertEquals(AbroadStatus.ENDED, DialogController.computeState(managerOver(store)));
        RuAbroadStore fresh = new RuAbroadStore(Files.createTempDirectory("abroad").toFile());
        fresh.update(new ActionDispatcher(new BooleanHolder(), new UnavailableState("not_paid"), (byte) 0));
        assertEquals(AbroadStatus.PAID_ONLY, DialogController.computeState(managerOver(fresh)));
        fresh.update(new ActionDispatcher(new BooleanHolder(), new UnavailableState("disabled"), (byte) 0));
        assertEquals(AbroadStatus.STOPPED, DialogController.computeState(managerOver(fresh)));
        fresh.update(new ActionDispatcher(new BooleanHolder(), new UnavailableState("limited"), (byte) 0));
        assertEquals(AbroadStatus.LIMITED, DialogController.computeState(managerOver(fresh)));
    }

    @Test
    public void pendingThenReadyWhileOn() throws Exception {
        File dir = Files.createTempDirectory("abroad").toFile();
        RuAbroadStore store = new RuAbroadStore(dir);
        store.saveSettings(new CacheState(true, "pending", null, null, 1, 1));
        assertEquals(AbroadStatus.PREPARING, DialogController.computeState(managerOver(store)));
        // Without a tunnel the core is not asked, and an enabled, ready mode counts as on.
        store.saveSettings(CacheState.copy(store.getSettings(), false, "ready", null, "etag-1", 0, 0, 49));
        assertEquals(AbroadStatus.ON, DialogController.computeState(managerOver(store)));
        assertEquals("etag-1", store.getSettings().etag);
    }
}
