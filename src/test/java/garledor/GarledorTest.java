package garledor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric, so that the native core is loaded once, by the same class loader as every other test.
@RunWith(RobolectricTestRunner.class)
public class GarledorTest {
    @Test
    public void coreRunsTheConfigItWasStartedWithUntilStopped() throws Exception {
        assertTrue(Garledor.summary("#wpn-reserve\nvless://r@reserve.test:443").startsWith("error"));
        String config = "vless://a@one.test:443\nvless://b@two.test:443\n#wpn-reserve\nvless://r@reserve.test:443";
        assertEquals("{\"servers\":2,\"reserve\":1}", Garledor.summary(config));

        List<String> log = new ArrayList<>();
        ParcelFileDescriptor tun = ParcelFileDescriptor.createPipe()[0];
        Garledor.start(config, "{\"mtu\":1400,\"logLevel\":\"none\",\"ruDirect\":true}", tun.getFd(), fd -> true, log::add);
        String status = Garledor.status();
        assertTrue(status, status.contains("\"status\":\"connected\"") && status.contains("\"mode\":\"active\"") && status.contains("\"ruDirect\":true")
                && status.contains("\"servers\":2") && status.contains("\"abroad\":{\"state\":\"off\"}"));
        assertEquals("core started: 2 servers, 1 reserve, mtu 1400", log.get(0));

        Garledor.stop();
        assertFalse(Garledor.status().contains("\"status\""));
        try {
            Garledor.start("", "{}", tun.getFd(), fd -> true, log::add);
            throw new AssertionError("an empty config started");
        } catch (Exception expected) {
            assertFalse(Garledor.status().contains("\"status\""));
        }
    }
}
