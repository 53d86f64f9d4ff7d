/*
 * Runs CheckToken.main on sample files under example/, resolved from the working directory. The
 * test captures standard output and checks three of its lines.
 */
package eu.calrenor.api.example;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The example on the sample data under example/. */
public class CheckTokenTest {

	@Test
	public void sampleTokenPassesTheExamplesChecks() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output goes to a buffer until the finally block restores the real stream.
		System.setOut(new PrintStream(printed, true));
		try {
			// MAC is not requested, so only these three checks run.
			CheckToken.main(new String[] { "example/token.xml", "example/isv.pem", "example/input", "SIGNATURE",
					"TIMESTAMP", "INPUTHASH" });
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		assertTrue(text, text.contains("authorized by the ISV certificate: true")
				&& text.contains("input file validation: PASSED") && text.contains("edition=professional"));
	}
}
