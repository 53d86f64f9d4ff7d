/*
 * Tests the TIMESTAMP check against the local clock for the token, authorization, parent and ISV
 * certificate windows. It also tests TrustedClock against a loopback HTTP server. serveDates
 * starts that server and registers an https socket factory with commons-httpclient so that every
 * https request, whatever its host, goes there. The dateServer field is shared by serveDates, the
 * socket factory and restoreHttps. The factory decides at connect time whether to refuse or to
 * connect, and restoreHttps undoes the registration after each test.
 */
package eu.calrenor.api;

import static eu.calrenor.api.LicenseEnforcement.calreNorVerificationConstants.TIMESTAMP;
import static eu.calrenor.api.LicenseEnforcementException.calreNorReturnCodes.*;
import static eu.calrenor.api.TokenIssuer.*;
import static org.junit.Assert.*;

import eu.calrenor.api.LicenseEnforcementException.calreNorReturnCodes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.junit.After;
import org.junit.Test;

/** Time stamps against the local clock and against the trusted clock. */
public class TimeStampTest {

	/**
	 * A null value makes every https connection fail with ConnectException.
	 */
	private ServerSocket dateServer;

	@After
	public void restoreHttps() throws IOException {
		// The Protocol registry is global, so leaving the factory registered would redirect https
		// for later tests. Closing the socket makes accept throw and ends the serving thread.
		Protocol.unregisterProtocol("https");
		if (dateServer != null) {
			dateServer.close();
		}
	}

	private static boolean validate(TokenIssuer issuer) throws Exception {
		// Each call issues a fresh token and validates only TIMESTAMP.
		return LicenseEnforcement.Factory.newInstance(issuer.issue(), ISV.cert, "").validate(EnumSet.of(TIMESTAMP));
	}

	/**
	 * The change is applied to a default issuer, so only the window it moves falls outside now.
	 */
	private static void assertRefused(calreNorReturnCodes code, Consumer<TokenIssuer> change) {
		TokenIssuer issuer = new TokenIssuer();
		change.accept(issuer);
		assertFails(code, () -> validate(issuer));
	}

	/**
	 * Starts an HTTP server on loopback whose answers carry the given Date
	 * headers, and sends commons-httpclient's https requests, whatever their
	 * host, to it; with no dates, the connections are refused, or left
	 * unanswered by a server opened beforehand.
	 */
	private void serveDates(Supplier<Date> dates) throws IOException {
		if (dates != null) {
			// Port 0 picks a free port, and binding to loopback keeps the server local.
			dateServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			Thread thread = new Thread(() -> {
				// Once the socket is closed, accept throws, the catch swallows it, and the loop
				// condition ends the thread.
				while (!dateServer.isClosed()) {
					try (Socket socket = dateServer.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						// Request headers are consumed up to the blank line before answering, and
						// no body is read.
						for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
						}
						// The Date header is RFC 1123 in UTC, so it has whole seconds only.
						// "Connection: close" means each request needs a new connection.
						socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nDate: "
								+ DateTimeFormatter.RFC_1123_DATE_TIME.format(dates.get().toInstant().atOffset(ZoneOffset.UTC))
								+ "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					} catch (IOException e) {
						// closed
					}
				}
			});
			// A daemon thread cannot keep the JVM alive if the socket is never closed.
			thread.setDaemon(true);
			thread.start();
		}
		// The factory is registered even when dates is null, so refused and silent servers are
		// also reached through it.
		Protocol.registerProtocol("https", new Protocol("https", new ProtocolSocketFactory() {
			public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
					HttpConnectionParams params) throws IOException {
				// Local address and connection parameters, timeouts included, are ignored. Every
				// overload ends in the two-argument form.
				return createSocket(host, port);
			}

			public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
				return createSocket(host, port);
			}

			public Socket createSocket(String host, int port) throws IOException {
				// The field is read at connect time, so a server opened by the test itself is used
				// too.
				if (dateServer == null) {
					throw new ConnectException("refused by the test");
				}
				return new Socket(InetAddress.getLoopbackAddress(), dateServer.getLocalPort());
			}
		}, 443));
	}

	private static Date seconds(Date date) {
		// Whole seconds match the Date header's precision. For example, 1234567 ms becomes 1234000
		// ms.
		return new Date(date.getTime() / 1000 * 1000);
	}

	@Test
	public void tokensInsideAllTheirWindowsPass() throws Exception {
		assertTrue(validate(new TokenIssuer()));
		TokenIssuer delegated = new TokenIssuer();
		delegated.delegate = DELEGATE;
		assertTrue(validate(delegated));
	}

	@Test
	public void tokensOutsideAWindowAreRefused() throws Exception {
		// Half a day puts one bound clearly past now. The defaults are ±1 day for the token, ±2
		// days for the authorization and ±3 days for the parent.
		assertRefused(TOKEN_EXPIRED, t -> t.tokenTo = days(-0.5));
		assertRefused(TOKEN_INACTIVE, t -> t.tokenFrom = days(0.5));
		assertRefused(AUTHORIZATION_EXPIRED, t -> t.authTo = days(-0.5));
		assertRefused(AUTHORIZATION_INACTIVE, t -> t.authFrom = days(0.5));
		assertRefused(PARENT_AUTHORIZATION_EXPIRED, t -> {
			t.delegate = DELEGATE;
			t.parentTo = days(-0.5);
		});
		assertRefused(AUTHORIZATION_INVALID, t -> {
			t.delegate = DELEGATE;
			// A delegated authorization ending at +5 days outlasts its parent's +3 days, and the
			// test expects that to be refused as invalid.
			t.authTo = days(5);
		});
		// This certificate was valid from 10 days ago to 1 day ago, and it signs the token.
		Party expired = new Party("expired", days(-10), days(-1));
		assertRefused(ISV_CERTIFICATE_EXPIRED, t -> t.issuer = expired);
	}

	@Test
	public void trustedClockReturnsTheTimeTheServersAgreeOn() throws Exception {
		// The date lies 100 days away from the local clock, so equality shows that the served time
		// is returned.
		Date served = seconds(days(100));
		serveDates(() -> served);
		assertEquals(served, new TrustedClock().getTrustedClock());
	}

	@Test
	public void trustedClockRefusesClocksThatDisagree() throws Exception {
		Date base = days(0);
		AtomicInteger answers = new AtomicInteger();
		// Consecutive answers are 30 seconds apart, at 0 s, 30 s, 60 s and so on.
		serveDates(() -> new Date(base.getTime() + answers.getAndIncrement() * 30000L));
		LicenseEnforcementException e = assertFails(UNTRUSTED_CLOCK, () -> new TrustedClock().getTrustedClock());
		assertEquals("Clocks inaccurate.", e.getMessage());
	}

	@Test
	public void trustedClockNeedsEnoughAnswers() throws Exception {
		// With no server at all, every connection is refused.
		serveDates(null);
		LicenseEnforcementException e = assertFails(UNTRUSTED_CLOCK, () -> new TrustedClock().getTrustedClock());
		assertEquals("Not enough successful requests", e.getMessage());
	}

	@Test(timeout = 60000)
	public void trustedClockGivesUpOnSilentServers() throws Exception {
		// No thread accepts on this socket. Connections complete in the backlog but are never
		// answered, and the timeout bounds the test if nothing gives up.
		dateServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		serveDates(null);
		LicenseEnforcementException e = assertFails(UNTRUSTED_CLOCK, () -> new TrustedClock().getTrustedClock());
		assertEquals("Not enough successful requests", e.getMessage());
	}

	@Test
	public void trustedClockDecidesTheExpiry() throws Exception {
		// The served date, 5 days ahead, lies past the default token expiry of +1 day, although
		// the local clock is inside the window.
		serveDates(() -> days(5));
		LicenseEnforcement enforcement = LicenseEnforcement.Factory.newInstance(new TokenIssuer().issue(), ISV.cert, "");
		enforcement.useTrustedClock(true);
		assertFails(TOKEN_EXPIRED, () -> enforcement.validate(EnumSet.of(TIMESTAMP)));
	}
}
