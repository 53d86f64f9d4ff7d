/*
 * Tests input-file hashes, MAC binding, the online reservation status and feature lookup on tokens
 * from TokenIssuer. Hashed files live in a per-test TemporaryFolder. The online tests start a
 * loopback HttpServer that echoes a status, set a ValidationURL pointing to it, and mark the token
 * as not offline.
 */
package eu.calrenor.api;

import static eu.calrenor.api.LicenseEnforcement.calreNorVerificationConstants.*;
import static eu.calrenor.api.LicenseEnforcementException.calreNorReturnCodes.*;
import static eu.calrenor.api.TokenIssuer.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import eu.calrenor.api.LicenseEnforcementException.calreNorReturnCodes;
import eu.calrenor.schemas.x2009.x05.license.token.FeatureType;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Input-file hashes, MAC binding, the online status and feature queries. */
public class TokenContentTest {

	/**
	 * JUnit makes a new folder before each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static LicenseEnforcement load(TokenIssuer issuer, String inputFilesDir) throws Exception {
		return LicenseEnforcement.Factory.newInstance(issuer.issue(), ISV.cert, inputFilesDir);
	}

	/**
	 * The token's algorithm name and the JCA digest name are passed separately. The digest is
	 * written as lowercase hex of the UTF-8 content.
	 */
	private static String inputHash(String fileName, String algorithm, String digest, String content) throws Exception {
		return "<InputHash fileName=\"" + fileName + "\" hashAlgorithm=\"" + algorithm + "\">"
				+ HexFormat.of().formatHex(MessageDigest.getInstance(digest).digest(content.getBytes(StandardCharsets.UTF_8)))
				+ "</InputHash>";
	}

	/** @return an issuer whose token hashes a.txt (sha256) and b.txt (md5) as they are written here */
	private TokenIssuer hashedFiles() throws Exception {
		// newFile fails if the file already exists, so this is called once per test.
		Files.writeString(folder.newFile("a.txt").toPath(), "alpha");
		Files.writeString(folder.newFile("b.txt").toPath(), "beta");
		TokenIssuer issuer = new TokenIssuer();
		// One SHA-256 entry and one MD5 entry cover two algorithms.
		issuer.hashes = inputHash("a.txt", "sha256", "SHA-256", "alpha") + inputHash("b.txt", "md5", "MD5", "beta");
		return issuer;
	}

	@Test
	public void inputFilesMatchingTheirHashesPass() throws Exception {
		TokenIssuer issuer = hashedFiles();
		String dir = folder.getRoot().getPath();
		assertTrue(load(issuer, dir).validate(EnumSet.of(INPUTHASH)));
		// Both the bare directory path and the one ending in a separator are expected to work.
		assertTrue(load(issuer, dir + File.separator).verifyHash(new File(dir, "b.txt")));
	}

	@Test
	public void inputHashFailuresAreReported() throws Exception {
		TokenIssuer issuer = hashedFiles();
		String dir = folder.getRoot().getPath() + File.separator;
		// The hash in the token still describes "alpha", so a.txt no longer matches it.
		Files.writeString(new File(dir, "a.txt").toPath(), "changed");
		assertFails(FILEHASH_INVALID, () -> load(issuer, dir).validate(EnumSet.of(INPUTHASH)));
		// c.txt exists but has no InputHash entry.
		assertFails(FILE_UNHASHED, () -> load(issuer, dir).verifyHash(folder.newFile("c.txt")));

		// crc32 is expected to be an unknown algorithm name.
		issuer.hashes = "<InputHash fileName=\"b.txt\" hashAlgorithm=\"crc32\">00</InputHash>";
		assertFails(HASH_ALGORITHM_UNKNOWN, () -> load(issuer, dir).verifyHash(new File(dir, "b.txt")));

		issuer.hashes = null;
		// A null value omits the InputHashes element altogether.
		assertFails(INPUTHASHES_NODE_NOT_FOUND, () -> load(issuer, dir).validate(EnumSet.of(INPUTHASH)));
	}

	@Test
	public void macBindsTheTokenToThisMachine() throws Exception {
		String mac = null;
		// The loop keeps the last interface that has a hardware address and formats it as
		// lowercase hex pairs joined by '-'. Interfaces with a null or empty address, such as
		// loopback, are skipped.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			byte[] address = ni.getHardwareAddress();
			if (address != null && address.length > 0) {
				mac = HexFormat.ofDelimiter("-").formatHex(address);
			}
		}
		// The test is skipped rather than failed on machines with no hardware address.
		Assume.assumeNotNull(mac);
		TokenIssuer issuer = new TokenIssuer();
		// The value is a comma-separated list, and one foreign address ahead of the local one
		// still passes.
		issuer.features = "<Feature name=\"__CALRENOR_MAC_ARRAY__\" value=\"0a-1b-2c-3d-4e-5f," + mac + "\"/>";
		assertTrue(load(issuer, "").validate(EnumSet.of(MAC)));

		issuer.features = "<Feature name=\"__CALRENOR_MAC_ARRAY__\" value=\"0a-1b-2c-3d-4e-5f\"/>";
		assertFails(MAC_INVALID, () -> load(issuer, "").validate(EnumSet.of(MAC)));

		issuer.features = "<Feature name=\"other\" value=\"1\"/>";
		assertFails(MAC_FEATURE_NOT_FOUND, () -> load(issuer, "").validate(EnumSet.of(MAC)));
	}

	/** Validates an online token whose first feature has the reservation id, against a server that answers each id with the id itself as status. */
	private static boolean validateOnline(String reservationId, String path) throws Exception {
		// Port 0 picks a free port, and a backlog of 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Any path under /status/ is answered with its last segment as the first line, followed by
		// one more line. A path outside it gets HttpServer's 404.
		server.createContext("/status/", exchange -> {
			String uri = exchange.getRequestURI().getPath();
			byte[] status = (uri.substring(uri.lastIndexOf('/') + 1) + "\nmore\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, status.length);
			exchange.getResponseBody().write(status);
			exchange.close();
		});
		server.start();
		try {
			// The server stops in finally, so its port is freed even when validation throws.
			return validateOnline(reservationId, server.getAddress().getPort(), path);
		} finally {
			server.stop(0);
		}
	}

	/** Validates an online token whose first feature has the reservation id, against the path on the loopback port. */
	private static boolean validateOnline(String reservationId, int port, String path) throws Exception {
		TokenIssuer issuer = new TokenIssuer();
		issuer.offline = false;
		// A null path leaves out the ValidationURL.
		issuer.validationUrl = path == null ? null : "http://127.0.0.1:" + port + path;
		issuer.features = "<Feature name=\"first\" value=\"1\""
				+ (reservationId == null ? "" : " reservationId=\"" + reservationId + "\"") + "/>";
		// The online status is expected to be checked as part of SIGNATURE validation for a token
		// that is not used offline.
		return load(issuer, "").validate(EnumSet.of(SIGNATURE));
	}

	private static void assertOnlineFails(calreNorReturnCodes code, String reservationId, String path) {
		assertFails(code, () -> validateOnline(reservationId, path));
	}

	@Test
	public void onlineTokenNeedsARunningReservation() throws Exception {
		assertTrue(validateOnline("running", "/status"));
		// The expectations are: canceled gives NOT_RUNNING, paused gives ONLINESTATUS_INVALID, and
		// a 404 gives NOT_RUNNING. No URL gives VALIDATION_URL_MISSING, and no reservationId gives
		// ATTRIBUTE_NOT_FOUND.
		assertOnlineFails(NOT_RUNNING, "canceled", "/status");
		assertOnlineFails(ONLINESTATUS_INVALID, "paused", "/status");
		assertOnlineFails(NOT_RUNNING, "running", "/missing");
		assertOnlineFails(VALIDATION_URL_MISSING, "running", null);
		assertOnlineFails(ATTRIBUTE_NOT_FOUND, null, "/status");
	}

	@Test(timeout = 60000)
	public void silentValidationServerFailsInsteadOfHanging() throws Exception {
		// This socket never accepts, so a connection sits in the backlog unanswered. The 60-second
		// timeout bounds the test.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			assertFails(NOT_RUNNING, () -> validateOnline("running", silent.getLocalPort(), "/status"));
		}
	}

	@Test
	public void featuresAreFoundByName() throws Exception {
		LicenseEnforcement enforcement = load(new TokenIssuer(), "");
		List<String> names = enforcement.getFeatures().stream().map(FeatureType::getName).collect(Collectors.toList());
		// Features are expected in the order the token lists them.
		assertEquals(List.of("first", "second"), names);
		assertEquals("2", enforcement.getFeature("second").getValue());
		assertTrue(enforcement.hasFeature("first"));
		assertFalse(enforcement.hasFeature("unknown"));
		assertFails(FEATURE_NOT_FOUND, () -> enforcement.getFeature("unknown"));
		// A blank name is refused like an unknown one.
		assertFails(FEATURE_NOT_FOUND, () -> enforcement.getFeature(" "));
	}
}
