package scratch;

import com.dorvano.testing.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void t() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        com.dorvano.logs.Logger.setCrashlyticsAdapter((m, t) -> { System.out.println("LOG " + m); if (t != null) t.printStackTrace(System.out); });
        Backend.start();
        com.dorvano.client.layout.activities.ExpertActivity a = ExpertSession.signIn("erin@acme.example", "erin-pass").get();
        Await.idleFor(3000);
    }
}
