/*
 * Builds signed licence tokens as XML text for the tests. Each Party holds an RSA key pair and a
 * self-signed certificate, and four shared parties are created once when the class is initialized.
 * The public fields describe the next token. tokenXml builds one authorization signed by isv, or a
 * parent signed by isv plus a child signed by delegate. It embeds them as Base64 and signs the
 * whole token with issuer. issue writes that text to a temporary file and returns its URL.
 */
package eu.calrenor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import eu.calrenor.api.LicenseEnforcementException.calreNorReturnCodes;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.function.ThrowingRunnable;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Issues signed licence tokens for the tests. Its fields describe the next
 * token; by default an offline token with a normal authorization, inside all
 * its windows.
 */
public class TokenIssuer {

	/** An RSA key pair and its self-signed certificate. */
	public static class Party {
		public final KeyPair keys;
		public final X509Certificate cert;

		public Party(String name, Date from, Date to) throws Exception {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			// Each party gets a 2048-bit RSA key, which makes class initialization slow but is
			// done only four times.
			generator.initialize(2048);
			keys = generator.generateKeyPair();
			X500Name dn = new X500Name("CN=" + name);
			// Subject and issuer share one DN, so the certificate is signed by its own key. The
			// serial comes from nanoTime so that parties differ.
			cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn,
					BigInteger.valueOf(System.nanoTime()), from, to, dn, keys.getPublic())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		}

		public Party(String name) throws Exception {
			// The default validity of ±10 days is wider than every default token window.
			this(name, days(-10), days(10));
		}
	}

	/**
	 * These parties are static, so all tests in one JVM share the same keys.
	 */
	public static final Party ISV, DELEGATE, ISSUER, OTHER;

	static {
		try {
			ISV = new Party("isv");
			DELEGATE = new Party("delegate");
			ISSUER = new Party("issuer");
			OTHER = new Party("other");
		} catch (Exception e) {
			// A static initializer cannot throw checked exceptions, so a failure is wrapped.
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Signs the authorization, or with a delegate the parent authorization. */
	public Party isv = ISV;
	/** Signs the delegated authorization; null for a normal authorization. */
	public Party delegate = null;
	/** Signs the token. */
	public Party issuer = ISSUER;
	/**
	 * Each window is evaluated when the issuer is constructed, and the defaults nest: the token's
	 * ±1 day sits within the authorization's ±2 days, which sits within the parent's ±3 days.
	 */
	public Date tokenFrom = days(-1), tokenTo = days(1);
	public Date authFrom = days(-2), authTo = days(2);
	public Date parentFrom = days(-3), parentTo = days(3);
	public String features = "<Feature name=\"first\" value=\"1\"/><Feature name=\"second\" value=\"2\"/>";
	/** The InputHash elements, or null for a token without InputHashes. */
	public String hashes = null;
	public boolean offline = true;
	/** The ValidationURL, or null for none. */
	public String validationUrl = null;

	/**
	 * The fraction is kept. For example, -0.5 gives now minus 43,200,000 ms.
	 */
	public static Date days(double n) {
		return new Date(System.currentTimeMillis() + (long) (n * 86400000L));
	}

	/** @return the signed token as text */
	public String tokenXml() throws Exception {
		String authorization;
		if (delegate == null) {
			// A normal authorization names the issuer's certificate as subject and is signed by
			// isv.
			authorization = sign(authorization(issuer, authFrom, authTo, ""), isv);
		} else {
			// The parent names delegate and is signed by isv. The child names issuer, carries the
			// parent in Base64 inside AuthorizationChain, and is signed by delegate.
			String parent = sign(authorization(delegate, parentFrom, parentTo, ""), isv);
			authorization = sign(authorization(issuer, authFrom, authTo,
					"<AuthorizationChain><Authorization>" + base64(parent) + "</Authorization></AuthorizationChain>"), delegate);
		}
		// Instants print as ISO-8601 text ending in Z. Signing comes last, so any later edit to
		// this text breaks the token's signature.
		return sign("<LicenseToken xmlns=\"http://schemas.calrenor.eu/2009/05/license/token\">"
				+ "<TokenId>token-1</TokenId><Authorization>" + base64(authorization) + "</Authorization>"
				+ "<TokenActivation>" + tokenFrom.toInstant() + "</TokenActivation>"
				+ "<TokenExpiry>" + tokenTo.toInstant() + "</TokenExpiry>"
				+ "<IsUsedOffline>" + offline + "</IsUsedOffline>"
				+ (validationUrl == null ? "" : "<ValidationURL>" + validationUrl + "</ValidationURL>")
				+ "<Features>" + features + "</Features>"
				+ (hashes == null ? "" : "<InputHashes>" + hashes + "</InputHashes>")
				+ "</LicenseToken>", issuer);
	}

	/** @return the URL of a new file holding the signed token */
	public URL issue() throws Exception {
		return write(tokenXml());
	}

	/** @return the URL of a new temporary file holding the text */
	public static URL write(String text) throws Exception {
		// The file is removed when the JVM exits.
		File file = File.createTempFile("token", ".xml");
		file.deleteOnExit();
		Files.writeString(file.toPath(), text);
		return file.toURI().toURL();
	}

	/** Asserts that the call fails with exactly the given code. */
	public static LicenseEnforcementException assertFails(calreNorReturnCodes code, ThrowingRunnable call) {
		LicenseEnforcementException e = assertThrows(LicenseEnforcementException.class, call);
		// The set must be equal, so an extra code also fails the assertion.
		assertEquals(EnumSet.of(code), e.getErrors());
		return e;
	}

	/**
	 * The subject certificate goes in DER, Base64-encoded, into a KeyInfo. The chain text, which
	 * is empty for the top authorization, comes just before the closing tag.
	 */
	private static String authorization(Party subject, Date from, Date to, String chain) throws Exception {
		return "<Authorization xmlns=\"http://schemas.calrenor.eu/2009/07/security/authorization\"><Subject>"
				+ "<KeyInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><X509Data><X509Certificate>"
				+ Base64.getEncoder().encodeToString(subject.cert.getEncoded())
				+ "</X509Certificate></X509Data></KeyInfo></Subject>"
				+ "<NotBefore>" + from.toInstant() + "</NotBefore><NotOnOrAfter>" + to.toInstant() + "</NotOnOrAfter>"
				+ chain + "</Authorization>";
	}

	/**
	 * Embedding the signed XML as Base64 text keeps its own signature apart from the outer
	 * document.
	 */
	private static String base64(String xml) {
		return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
	}

	/** Appends an enveloped signature over the whole document to its root. */
	private static String sign(String xml, Party signer) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// XML signature processing over a DOM needs namespace-aware parsing.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		// The empty URI references the whole document, and the enveloped transform leaves the
		// Signature element out of the SHA-256 digest.
		Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
				List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		SignedInfo signedInfo = fac.newSignedInfo(
				fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(ref));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		// The Signature, carrying the signer's certificate, is appended as the last child of the
		// root element.
		fac.newXMLSignature(signedInfo, kif.newKeyInfo(List.of(kif.newX509Data(List.of(signer.cert)))))
				.sign(new DOMSignContext(signer.keys.getPrivate(), doc.getDocumentElement()));
		StringWriter out = new StringWriter();
		// A default Transformer writes the DOM back to text.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}
}
