package com.galroro.sip;

import com.galroro.codecs.Codec;
import com.galroro.codecs.Codecs;
import com.galroro.net.RtpPacket;
import com.galroro.net.RtpSocket;
import com.galroro.net.SipdroidSocket;
import com.galroro.sip.address.NameAddress;
import com.galroro.sip.provider.SipProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import sip.SipServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The stack's own RegisterAgent and UserAgent against the SipServer stand-in on loopback.
 */
public class SipStackTest {

	private SipServer server;
	private final Map<String, SipProvider> providers = new HashMap<String, SipProvider>();
	private final BlockingQueue<String> events = new ArrayBlockingQueue<String>(50);

	@Before
	public void setUp() {
		Map<String, String> passwords = new HashMap<String, String>();
		passwords.put("7", "pw7");
		passwords.put("8", "pw8");
		server = new SipServer(0, passwords::get).start();
	}

	@After
	public void tearDown() {
		for (SipProvider p : providers.values())
			p.halt();
		server.stop();
	}

	private SipProvider provider(String user) throws Exception {
		SipProvider p = new SipProvider(null, 0);
		p.setOutboundProxy("127.0.0.1", server.getPort());
		providers.put(user, p);
		return p;
	}

	private String domain() {
		return "127.0.0.1:" + server.getPort();
	}

	private String register(String user, String password) throws Exception {
		SipProvider p = provider(user);
		RegisterAgent ra = new RegisterAgent(p, "sip:" + user + "@" + domain(), p.getContactUrl(user), user, password,
				new RegisterAgentListener() {
					public void onUaRegistrationSuccess(RegisterAgent ra, NameAddress target, NameAddress contact, String result) {
						events.add("registered " + result);
					}

					public void onUaRegistrationFailure(RegisterAgent ra, NameAddress target, NameAddress contact, String result) {
						events.add("failed " + result);
					}

					public void onMWIUpdate(RegisterAgent ra, boolean waiting, int count, String uri) {
					}
				});
		ra.register(3600);
		return next();
	}

	private String next() throws InterruptedException {
		return events.poll(5, TimeUnit.SECONDS);
	}

	private UserAgent agent(final String user, final boolean answer) throws Exception {
		return new UserAgent(providers.containsKey(user) ? providers.get(user) : provider(user), user, domain(), new UserAgent.Listener() {
			public void onUaCallIncoming(UserAgent ua, NameAddress caller) {
				events.add(user + " incoming " + caller.getAddress().getUserName());
				if (answer)
					ua.accept(4000);
			}

			public void onUaCallRinging(UserAgent ua) {
				events.add(user + " ringing");
			}

			public void onUaCallAccepted(UserAgent ua) {
				events.add(user + " accepted");
			}

			public void onUaCallClosed(UserAgent ua, String reason) {
				events.add(user + " closed " + reason);
			}
		});
	}

	@Test
	public void registersWithDigestAuthentication() throws Exception {
		assertEquals("registered 200 OK", register("7", "pw7"));
	}

	@Test
	public void wrongPasswordFailsRegistration() throws Exception {
		assertEquals("failed 403 Forbidden", register("7", "nope"));
	}

	@Test
	public void echoCallTo601SendsThePcmuAudioBack() throws Exception {
		UserAgent ua = agent("7", false);
		SipdroidSocket socket = new SipdroidSocket(0);
		assertTrue(ua.call("601", socket.getLocalPort()));
		assertEquals("7 ringing", next());
		assertEquals("7 accepted", next());
		assertEquals(0, ua.payloadType);

		Codec pcmu = Codecs.get(ua.payloadType);
		RtpSocket rtp = new RtpSocket(socket, InetAddress.getByName(ua.remoteRtpHost), ua.remoteRtpPort);
		short[] lin = new short[160];
		for (int i = 0; i < lin.length; i++)
			lin[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
		RtpPacket out = new RtpPacket(new byte[172], 0);
		out.setHeader(0, 1, 160, 1234);
		out.setPayloadLength(pcmu.encode(lin, 0, out.getPacket(), 160));
		rtp.send(out);

		socket.setSoTimeout(5000);
		RtpPacket in = new RtpPacket(new byte[1036], 0);
		rtp.receive(in);
		assertEquals(160, in.getPayloadLength());
		assertEquals(1, in.getSequenceNumber());
		short[] back = new short[160];
		pcmu.decode(in.getPacket(), back, in.getPayloadLength());
		for (int i = 0; i < lin.length; i++)
			assertEquals(lin[i], back[i], 8000 / 16 + 16);

		ua.hangup();
		assertEquals(UserAgent.IDLE, ua.getState());
		socket.close();
	}

	@Test
	public void callBetweenRegisteredUsersThroughTheProxy() throws Exception {
		assertEquals("registered 200 OK", register("7", "pw7"));
		assertEquals("registered 200 OK", register("8", "pw8"));
		UserAgent caller = agent("7", false);
		UserAgent callee = agent("8", true);
		assertTrue(caller.call("8", 4002));
		java.util.Set<String> got = new java.util.HashSet<String>(java.util.Arrays.asList(next(), next(), next()));
		assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("8 incoming 7", "7 ringing", "7 accepted")), got);
		assertEquals(4000, caller.remoteRtpPort);
		callee.hangup();
		assertEquals("7 closed BYE", next());
		assertEquals(UserAgent.IDLE, caller.getState());
	}
}
