/*
 * Checks that TokenFactory.createToken reports each failing step with its own message. The steps
 * are a missing properties file, an EPR that is not a URL, and a licence client whose
 * createLicenseAgreement always throws "refused".
 */
package eu.calrenor.api.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import eu.calrenor.schemas.x2009.x05.lsdl.LicenseDescriptionType;

import java.io.File;

import org.junit.Test;

/** TokenFactory through the stand-in client, whose licence service always refuses. */
public class TokenFactoryTest {

	@Test
	public void createTokenReportsEachFailingStep() throws Exception {
		LicenseDescriptionType description = LicenseDescriptionType.Factory.newInstance();
		// The file is empty but exists, so loading properties succeeds and later steps are
		// reached.
		File properties = File.createTempFile("client", ".properties");
		properties.deleteOnExit();

		TokenCreationException e = assertThrows(TokenCreationException.class, () -> TokenFactory
				.createToken(description, "http://localhost/licence", "/nonexistent/client.properties"));
		assertEquals("Could not load client properties file.", e.getMessage());

		// "no url" is not a URL, so the client rejects the EPR.
		e = assertThrows(TokenCreationException.class,
				() -> TokenFactory.createToken(description, "no url", properties.getPath()));
		assertTrue(e.getMessage(), e.getMessage().startsWith("Could not create user client instance: "));

		// With valid arguments, the failure comes from the agreement request.
		e = assertThrows(TokenCreationException.class,
				() -> TokenFactory.createToken(description, "http://localhost/licence", properties.getPath()));
		assertTrue(e.getMessage(), e.getMessage().startsWith("Could not create token: ")
				&& e.getMessage().contains("refused"));
	}
}
