/*
 * Gives each WisePad test a fresh WisePosController. Before each test the private static instance
 * field is cleared by reflection so getInstance builds a new controller bound to this test's
 * EventLog, after ReaderStandIn is attached. After each test both links are stopped before the
 * reader is detached; await and idle drain the main looper so callbacks posted there reach the
 * log.
 */
package com.bbpos.wisepad;

import static org.junit.Assert.assertTrue;

import com.bbpos.bbdevice.EventLog;
import com.bbpos.bbdevice.ReaderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Test support: a fresh WisePosController (its singleton reset) with a recording listener, and the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class WiseBase {
    protected EventLog log = new EventLog();
    protected WisePosController pos;
    protected ReaderStandIn reader;

    @Before
    public void newController() throws Exception {
        java.lang.reflect.Field instance = WisePosController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The target is null because the field is static.
        instance.set(null, null);
        reader = ReaderStandIn.attach();
        pos = WisePosController.getInstance(RuntimeEnvironment.getApplication(), log.listener(WisePosController.WisePosControllerListener.class));
    }

    @After
    public void close() {
        pos.stopSerial();
        pos.stopBTv4();
        ReaderStandIn.detach();
    }

    /** The arguments of the first call of the named listener method, running queued events meanwhile. */
    protected Object[] await(String name) throws InterruptedException {
        // Fails after about 5 s, listing the names recorded so far.
        assertTrue("no " + name + " among " + log.names(), GattStandIn.until(() -> log.count(name) > 0));
        return log.find(name, 0);
    }

    protected static void idle() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
