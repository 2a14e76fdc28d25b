/*
 * Checks the stores and links that background work relies on, each from a fresh process state set
 * up by `newProcess`. Jog XML is serialized in chunks and parsed back. Cookies and access tokens
 * are stored, lost on a simulated restart, reloaded, and then cleared. An HTTP redirect to another
 * host is checked for that host's bearer token. A Bluetooth heart-rate monitor reports a reading
 * and then reports itself disconnected when its socket stream closes.
 */
package com.bribero.jogtracker.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.alreno.smarthr.SmartHrService;
import com.bribero.biomonitor.BioMonitorListener;
import com.bribero.biomonitor.BioMonitorStatusManager;
import com.bribero.core.http.CookieMonster;
import com.bribero.core.http.HttpUtil;
import com.bribero.jogtracker.AppHost;
import com.bribero.jogtracker.serialization.JogXmlSerializer;
import com.bribero.mountie.AuthUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/** The stores and links the jobs rest on: jog XML, cookies, access tokens, the serial link. */
@RunWith(RobolectricTestRunner.class)
public class StorageAndLinksTest {
	@Before
	public void newProcess() throws Exception {
		AppHost.newProcess();
	}

	@Test
	public void jogXmlCarriesTheJogAndOnlyTheNextChunkOfLogs() throws Exception {
		Jog jog = new Jog();
		jog.setSyncID("6f1c1f44-0000-4000-8000-000000000001");
		jog.setActivityType("Cycling");
		jog.setCachedTotalDistanceKm(12.5f);
		jog.setJogLogs(new ArrayList<>());
		jog.setBioLogs(new ArrayList<>());
		for (int i = 0; i < 5; i++) {
			JogLog log = new JogLog();
			log.setElapsedTime(i * 1000L);
			log.setPointType(i == 0 ? 0 : i == 2 ? 2 : 4);
			log.setSpeedKmPerHour(20 + i);
			jog.getJogLogs().add(log);
			BioLog bio = new BioLog();
			bio.setElapsedTime(i * 1000L);
			bio.setHeartRate((short) (100 + i));
			jog.getBioLogs().add(bio);
		}
		// With five points and a chunk of 2, the serializer sends indices 2 and 3. The checks
		// below expect elapsed 2000, point type 2, and speed 20 + 3 = 23. Heart rates resume after
		// index 3, so only index 4, rate 104, is left.
		jog.setLastSyncedJogLogIndex(1);     // entries 0 and 1 were sent before
		jog.setLastSyncedBioLogIndex(3);

		String xml = JogXmlSerializer.serialize(jog, 2);
		Jog back = Jog.createFromXml(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));

		assertEquals(jog.getSyncID(), back.getSyncID());
		assertEquals("Cycling", back.getActivityType());
		assertEquals(12.5f, back.getCachedTotalDistanceKm(), 0f);
		assertEquals(2, back.getJogLogs().size());
		assertEquals(2000L, back.getJogLogs().get(0).getElapsedTime());
		assertEquals(2, back.getJogLogs().get(0).getPointType());
		assertEquals(23f, back.getJogLogs().get(1).getSpeedKmPerHour(), 0f);
		assertEquals(1, back.getBioLogs().size());
		assertEquals(104, back.getBioLogs().get(0).getHeartRate());
	}

	@Test
	public void cookiesSurviveARestart() throws Exception {
		List<HttpCookie> cookies = new ArrayList<>();
		cookies.add(new HttpCookie("JTSESSION", "abc"));
		CookieMonster.addOrUpdateCookies("localhost", cookies);
		CookieMonster.storeCookies(AppHost.app(), "localhost");
		AppHost.newProcess();
		assertTrue(CookieMonster.getCookies("localhost") == null || CookieMonster.getCookies("localhost").isEmpty());
		CookieMonster.buyCookies(AppHost.app(), "localhost");
		assertEquals("abc", CookieMonster.getCookies("localhost").get(0).getValue());

		CookieMonster.clearCookies(AppHost.app(), "localhost");
		AppHost.newProcess();
		CookieMonster.buyCookies(AppHost.app(), "localhost");
		assertTrue(CookieMonster.getCookies("localhost") == null || CookieMonster.getCookies("localhost").isEmpty());
	}

	@Test
	public void accessTokensAreKeptAndCleared() throws Exception {
		// The token survives a restart only once `loadAccessTokens` reads it back. Clearing it and
		// reloading leaves the host unauthorized.
		AuthUtil.setAccessToken(AppHost.app(), "localhost", "token-1", "MountieChild.BribeRo.JogTracker.ann", true);
		AppHost.newProcess();
		assertFalse(AuthUtil.isAuthorized("localhost"));
		AuthUtil.loadAccessTokens(AppHost.app());
		assertTrue(AuthUtil.isAuthorized("localhost"));
		assertEquals("token-1", AuthUtil.getAuthorization(AppHost.app(), "localhost").getAccessToken());
		assertEquals("MountieChild.BribeRo.JogTracker.ann", AuthUtil.getAuthorization(AppHost.app(), "localhost").getUserName());

		AuthUtil.clearAccessToken(AppHost.app(), "localhost", true);
		AppHost.newProcess();
		AuthUtil.loadAccessTokens(AppHost.app());
		assertFalse(AuthUtil.isAuthorized("localhost"));
	}

	@Test
	public void aRedirectToAnotherHostCarriesThatHostsToken() throws Exception {
		List<String> authorizations = new ArrayList<>();
		// Port 0 takes a free port. Both host names reach this one server, so the recorded headers
		// show which token went with each request.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			authorizations.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
			if (exchange.getRequestURI().getPath().equals("/moved")) {
				// The redirect points to the same server under the other host name. A length of -1
				// sends no body.
				exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + server.getAddress().getPort() + "/here");
				exchange.sendResponseHeaders(302, -1);
			} else {
				exchange.sendResponseHeaders(200, -1);
			}
			exchange.close();
		});
		server.start();
		try {
			HttpUtil.setAccessToken("localhost", "token-localhost");
			HttpUtil.setAccessToken("127.0.0.1", "token-127");
			HttpUtil.get(new URL("http://localhost:" + server.getAddress().getPort() + "/moved")).disconnect();
			// Each request must carry the token set for its own host, including the one made after
			// the redirect.
			assertEquals(List.of("/moved Bearer token-localhost", "/here Bearer token-127"), authorizations);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aLostSerialLinkReportsTheMonitorDisconnected() throws Exception {
		BluetoothAdapter adapter = ((BluetoothManager) AppHost.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// The device is bonded under the name the monitor service is created with.
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(device).setName("SmartHR-2");
		shadowOf(adapter).setBondedDevices(Set.of(device));
		List<String> events = new ArrayList<>();
		BioMonitorStatusManager.addListener(new BioMonitorListener() {
			public void onSerialNumberReceived(long serialNumber) { }
			public void onDeviceListen() { }
			public void onDeviceConnecting() { events.add("connecting"); }
			public void onDeviceConnected() { events.add("connected"); }
			public void onDeviceDisconnecting() { }
			public void onDeviceDisconnected() { events.add("disconnected"); }
			public void onUserIdReceived(String uid) { }
			public void onHeartRateReceived(short heartRate) { events.add("hr " + heartRate); }
		});
		SmartHrService monitor = new SmartHrService("SmartHR-2");
		monitor.connect(AppHost.app());
		AppHost.idleUntil(() -> events.contains("connected"));
		// The socket is reached through private fields. Writing to its feeder is what the monitor
		// reads as incoming data.
		Object serial = field(monitor, "mSerialService");
		BluetoothSocket socket = (BluetoothSocket) field(field(serial, "mConnectedThread"), "mSocket");
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { (byte) 0xf2, (byte) 0xff, (byte) 0xf2, 90 });
		AppHost.idleUntil(() -> events.contains("hr 90"));
		assertFalse(events.contains("hr 255"));        // 255 means no reading
		// Closing the feed ends the input stream, which must lead to a disconnected event.
		// `connecting` must still be the first event recorded.
		shadowOf(socket).getInputStreamFeeder().close();
		AppHost.idleUntil(() -> events.contains("disconnected"));
		assertEquals("connecting", events.get(0));
	}

	/**
	 * `getDeclaredField` searches only the runtime class itself, not its superclasses.
	 */
	private static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
