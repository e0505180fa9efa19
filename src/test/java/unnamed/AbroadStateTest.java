/*
 * Drives one RuAbroadStore through unavailable answers and saved settings, then reads the
 * resulting card status through DialogController.computeState after each step, so each check
 * depends on the ones before.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The abroad card's status rules for the answers that RuDirectAbroadTest does not reach through
 * the screen (which covers off, on, and not_paid ending a mode that was on).
 */
@RunWith(RobolectricTestRunner.class)
public class AbroadStateTest {
    /**
     * Wraps the store in a SessionManager whose other seven arguments are null.
     */
    private static AbroadStatus stateOf(RuAbroadStore store) {
        return DialogController.computeState(new SessionManager(store, null, null, null, null, null, null, null));
    }

    private static void answer(RuAbroadStore store, String reason) {
        // Records one unavailable answer carrying the given reason string into the shared store.
        store.update(new ActionDispatcher(new BooleanHolder(), new UnavailableState(reason), (byte) 0));
    }

    @Test
    public void unavailableAnswersAndPending() throws Exception {
        RuAbroadStore store = new RuAbroadStore(Files.createTempDirectory("abroad").toFile());
        assertEquals(AbroadStatus.UNANSWERED, stateOf(store));
        // A mode that was never on shows paid-only; disabled or limited stop or limit it.
        answer(store, "not_paid");
        assertEquals(AbroadStatus.PAID_ONLY, stateOf(store));
        answer(store, "disabled");
        assertEquals(AbroadStatus.STOPPED, stateOf(store));
        answer(store, "limited");
        assertEquals(AbroadStatus.LIMITED, stateOf(store));

        // Once a mode that was on has ended, a later not_paid keeps the recorded end.
        store.saveSettings(CacheState.copy(store.getSettings(), true, "ready", null, null, 1, 0, 0));
        // Two not_paid answers in a row check that the second does not replace the end the first
        // recorded.
        answer(store, "not_paid");
        answer(store, "not_paid");
        assertEquals(AbroadStatus.ENDED, stateOf(store));

        // Settings saved with the status string pending give PREPARING even after the earlier
        // answers.
        store.saveSettings(new CacheState(true, "pending", null, null, 1, 1));
        assertEquals(AbroadStatus.PREPARING, stateOf(store));
    }
}
