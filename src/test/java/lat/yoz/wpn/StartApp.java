/*
 * Prints the server's base URL and every text of the first screen to standard output, so the app
 * can be looked at by hand; it asserts nothing.
 */
package lat.yoz.wpn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): launches MainActivity under Robolectric with the stand-ins and prints what
 * the screen shows. Run with mvn test -Dtest=StartApp (not part of the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppHarness app = new AppHarness();
        System.out.println("backend: " + AppHarness.SERVER.baseUrl());
        System.out.println("---- screen ----");
        for (String text : app.texts()) {
            System.out.println(text);
        }
        System.out.println("----------------");
    }
}
