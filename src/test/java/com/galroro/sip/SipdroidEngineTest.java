package com.galroro.sip;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sip.SipServer;

import static org.junit.Assert.assertTrue;

/**
 * The engine registers with the SIP server named by the holo preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class SipdroidEngineTest {

	private final SipServer server = new SipServer(0, u -> "7".equals(u) ? "pw7" : null).start();

	@After
	public void tearDown() {
		Receiver.StopEngine();
		server.stop();
	}

	@Test
	public void engineRegistersWithTheServerFromThePreferences() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		ctx.getSharedPreferences("com.galroro.holo_preferences", 0).edit().putString("username", "7").putString("password", "pw7")
				.putString("server", "127.0.0.1").putString("port", String.valueOf(server.getPort())).commit();
		SipdroidEngine engine = Receiver.engine(ctx);
		engine.register("test");
		for (int i = 0; i < 50 && !engine.isRegistered(); i++)
			Thread.sleep(100);
		assertTrue(engine.isRegistered());
	}
}
