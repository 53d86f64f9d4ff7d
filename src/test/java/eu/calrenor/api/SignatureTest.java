/*
 * Tests the loading of tokens built by TokenIssuer, SIGNATURE validation over normal and delegated
 * authorization chains, and isTokenAuthorizedBy. Each refusal is checked with assertFails, so the
 * exception must carry exactly one expected code.
 */
package eu.calrenor.api;

import static eu.calrenor.api.LicenseEnforcement.calreNorVerificationConstants.SIGNATURE;
import static eu.calrenor.api.LicenseEnforcementException.calreNorReturnCodes.*;
import static eu.calrenor.api.TokenIssuer.*;
import static org.junit.Assert.*;

import java.net.URL;
import java.util.EnumSet;

import org.junit.Test;

/** Loading a token, the signatures of its chain and whom it is authorized by. */
public class SignatureTest {

	private static LicenseEnforcement load(URL token) throws Exception {
		// An empty input directory is enough, because these tests never run the INPUTHASH check.
		return LicenseEnforcement.Factory.newInstance(token, ISV.cert, "");
	}

	/**
	 * The delegated chain runs from ISV, which signs the parent authorization for DELEGATE, to
	 * DELEGATE, which signs the issuer's authorization.
	 */
	private static TokenIssuer delegated() {
		TokenIssuer issuer = new TokenIssuer();
		issuer.delegate = DELEGATE;
		return issuer;
	}

	@Test
	public void normalTokenLoadsAndIsSignedByTheIsv() throws Exception {
		LicenseEnforcement enforcement = load(new TokenIssuer().issue());
		assertTrue(enforcement.validate(EnumSet.of(SIGNATURE)));
		assertTrue(enforcement.isTokenAuthorizedBy(ISV.cert));
		// OTHER has a valid self-signed certificate of its own, so a false result shows that
		// authorization depends on the one certificate given and not on any certificate.
		assertFalse(enforcement.isTokenAuthorizedBy(OTHER.cert));
	}

	@Test
	public void delegatedTokenIsSignedThroughTheChain() throws Exception {
		LicenseEnforcement enforcement = load(delegated().issue());
		assertTrue(enforcement.validate(EnumSet.of(SIGNATURE)));
		assertTrue(enforcement.isTokenAuthorizedBy(ISV.cert));
		assertFalse(enforcement.isTokenAuthorizedBy(OTHER.cert));
	}

	@Test
	public void loadingRefusesMissingOrBrokenTokens() throws Exception {
		assertFails(TOKEN_NOT_SPECIFIED, () -> LicenseEnforcement.Factory.newInstance(null, ISV.cert, ""));
		assertFails(ISV_PUBLIC_KEY_NOT_SPECIFIED,
				() -> LicenseEnforcement.Factory.newInstance(new TokenIssuer().issue(), null, ""));
		// Text that is not XML is expected to give TOKEN_MALFORMED. XML in the token namespace
		// that lacks the required elements is expected to give TOKEN_INVALID.
		assertFails(TOKEN_MALFORMED, () -> load(write("not xml")));
		assertFails(TOKEN_INVALID, () -> load(write(
				"<LicenseToken xmlns=\"http://schemas.calrenor.eu/2009/05/license/token\"><TokenId>x</TokenId></LicenseToken>")));
		assertFails(FILE_NOT_FOUND, () -> load(new URL("file:/nonexistent/token.xml")));
	}

	@Test
	public void signatureValidationRefusesForgeries() throws Exception {
		// The default features contain value="1" only in the feature named first, so this changes
		// signed content after signing.
		String changed = new TokenIssuer().tokenXml().replace("value=\"1\"", "value=\"9\"");
		assertFails(SIGNATURE_INVALID, () -> load(write(changed)).validate(EnumSet.of(SIGNATURE)));

		TokenIssuer foreign = new TokenIssuer();
		// Here the chain ends at OTHER rather than at the ISV certificate given to the factory.
		foreign.isv = OTHER;
		assertFails(SIGNATURE_INVALID, () -> load(foreign.issue()).validate(EnumSet.of(SIGNATURE)));

		TokenIssuer foreignParent = delegated();
		// The chain is well formed down to DELEGATE, so only the parent's signer is wrong.
		foreignParent.isv = OTHER;
		assertFails(SIGNATURE_INVALID, () -> load(foreignParent.issue()).validate(EnumSet.of(SIGNATURE)));

		// (?s) lets the dot match line breaks. Only the token's own Signature appears as plain
		// text, because the authorization signatures sit inside Base64.
		String unsigned = new TokenIssuer().tokenXml().replaceAll("(?s)<Signature.*</Signature>", "");
		LicenseEnforcementException e = assertFails(TOKEN_INVALID,
				() -> load(write(unsigned)).validate(EnumSet.of(SIGNATURE)));
		assertEquals("Token signature not found!", e.getMessage());
	}

	@Test
	public void localizedMessageListsTheCodes() {
		// Codes are given to EnumSet.of in a different order from the one expected in the text.
		assertEquals("x\nDetails: TOKEN_EXPIRED MAC_INVALID",
				new LicenseEnforcementException(EnumSet.of(MAC_INVALID, TOKEN_EXPIRED), "x").getLocalizedMessage());
	}
}
