/*
 * Enforces a license token. The constructor loads an XML license token from a URL and checks it
 * against its schema. It then extracts the authorization embedded in the token and, when the
 * authorization carries a chain, exactly one parent authorization, and keeps all three parsed
 * documents as state shared by every later call. isTokenAuthorizedBy compares certificates pulled
 * from those documents against a caller's certificate. validate runs the selected checks (XML
 * signatures along the chain, validity times, input file hashes, local hardware addresses), plus
 * an online status lookup for tokens not marked offline. Each check reports failure by throwing
 * LicenseEnforcementException with a return code instead of returning false.
 */
package eu.calrenor.api;

import eu.calrenor.api.LicenseEnforcementException.calreNorReturnCodes;
import eu.calrenor.schemas.x2009.x05.license.token.FeatureType;
import eu.calrenor.schemas.x2009.x05.license.token.InputHashType;
import eu.calrenor.schemas.x2009.x05.license.token.InputHashesType;
import eu.calrenor.schemas.x2009.x05.license.token.LicenseTokenDocument;
import eu.calrenor.schemas.x2009.x07.security.authorization.AuthorizationChainType;
import eu.calrenor.schemas.x2009.x07.security.authorization.AuthorizationDocument;
import eu.calrenor.schemas.x2009.x07.security.authorization.AuthorizationType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.XmlError;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import xmlbeans.org.w3.x2000.x09.xmldsig.SignatureType;

/** Implementation of the {@link LicenseEnforcement} interface.
 *
 */
public class LicenseEnforcementImpl implements LicenseEnforcement {

	/**
	 * Shared by all instances; records initialization and the progress of each check, while
	 * validate also prints one pass line per check to standard output.
	 */
	private final static Logger log = Logger.getLogger(LicenseEnforcementImpl.class);

	/**
	 * Assigned by initialize once the token has parsed and passed its schema check.
	 */
	private URL licenseTokenURL = null;
	/**
	 * Parsed token; source of features, activation and expiry times, input hashes, the token
	 * signature, the offline flag and the validation URL.
	 */
	private LicenseTokenDocument licenseTokenDoc = null;
	/**
	 * Authorization embedded in the token; whether its authorization chain is set selects the
	 * normal or the delegated path in isTokenAuthorizedBy, validateSignature and
	 * validateTimeStamps.
	 */
	private AuthorizationDocument authorizationDoc = null;
	/**
	 * Stays null unless the authorization carries a chain; the delegated branches dereference it
	 * and rely on initialize having filled it whenever the chain is set.
	 */
	private AuthorizationDocument parent_authorizationDoc = null;
	/**
	 * Certificate given at construction; its public key verifies the first signature of the chain,
	 * which is the authorization, or the parent authorization when delegated.
	 */
	private X509Certificate isvPublicCertificate = null;
	/**
	 * Changed only through useTrustedClock; when true, validateTimeStamps takes the current time
	 * from TrustedClock instead of the system clock.
	 */
	private boolean useTrustedClock = false;
	/**
	 * Joined with the bare file name of each hash entry; validateHashes may append a separator to
	 * it, and that change stays in place for later verifyHash calls.
	 */
	private String inputFilesDir = null;


	/** Constructor used to create an instance of the {@link LicenseEnforcement} interface.
	 *
	 * @param licenseToken		the URL of the license token
	 * @param isvPublicKey 		the X.509 public certificate of the trusted party in the authorization chain used to sign the license token.
	 * @param theInputFilesDir	the directory containing the input files
	 * @throws LicenseEnforcementException	Thrown in case the initialization fails.
	 */
	public LicenseEnforcementImpl(final URL licenseToken, final X509Certificate isvPublicKey, final String theInputFilesDir) throws LicenseEnforcementException {

		// Both required arguments are checked before any parsing, so each missing one gets its own
		// return code.
		if (licenseToken == null) {
			throw new LicenseEnforcementException(
					EnumSet.of(calreNorReturnCodes.TOKEN_NOT_SPECIFIED),
					"A non null token parameter must be given!");
		}
		// Only null is rejected here; the certificate's content is checked later, in initialize.
		if (isvPublicKey == null) {
			throw new LicenseEnforcementException(
					EnumSet.of(calreNorReturnCodes.ISV_PUBLIC_KEY_NOT_SPECIFIED),
					"The X.509 Public Certificate parameter must not be null!");
		}
		// Stored as given without a null or existence check; it is read only when input hashes are
		// verified.
		inputFilesDir = theInputFilesDir;


		// Parsing, schema checks and the certificate check all happen in initialize, which throws
		// on the first failure, so no instance results from a rejected token.
		this.initialize(licenseToken, isvPublicKey);

	}


	/** Initialize a LicenseEnforcementImpl with the given parameters
	 * 
	 * @param licenseToken		the URL of the license token
	 * @param isvPublicCertificate 		the X.509 public certificate of the trusted party in the authorization chain used to sign the license token.
	 * @throws LicenseEnforcementException	Thrown in case the initialization fails.
	 */
	private void initialize(final URL licenseToken, final X509Certificate isvPublicCertificate) throws LicenseEnforcementException {
		// Parsed documents go to these locals first and are copied to fields only after their
		// checks pass.
		LicenseTokenDocument tmpLicenseTokenDoc = null;
		AuthorizationDocument tmpAuthorizationDoc = null;
		AuthorizationDocument parent_authorization_doc = null;
		log.info("initializing calrenor-java-api:");

		try {
			// Parse errors become TOKEN_MALFORMED and read failures FILE_NOT_FOUND through the
			// catches below; a document that parses but breaks the schema gets TOKEN_INVALID with
			// the report built by createXMLSchemaError.
			tmpLicenseTokenDoc = LicenseTokenDocument.Factory.parse(licenseToken);
			boolean isValid = tmpLicenseTokenDoc.validate();
			if (!isValid) {
				throw new LicenseEnforcementException(
						EnumSet.of(calreNorReturnCodes.TOKEN_INVALID), createXMLSchemaError(tmpLicenseTokenDoc));
			}

		} catch (XmlException xmle) {
			throw new LicenseEnforcementException(
					EnumSet.of(calreNorReturnCodes.TOKEN_MALFORMED));
		} catch (IOException ioe) {
			throw new LicenseEnforcementException(
					EnumSet.of(calreNorReturnCodes.FILE_NOT_FOUND), licenseToken.getPath() + " not found.");
		}

		// The token is committed before the authorization checks below; any later failure still
		// aborts construction.
		licenseTokenURL = licenseToken;
		licenseTokenDoc= tmpLicenseTokenDoc;

		try {
			// The authorization is carried inside the token as raw bytes that hold a separate XML
			// document, parsed here on its own.
			byte[] authorizationBytes = tmpLicenseTokenDoc.getLicenseToken().getAuthorization();
			if (authorizationBytes == null) {
				throw new LicenseEnforcementException(
						EnumSet.of(calreNorReturnCodes.AUTHORIZATION_MISSING),
						"The authorization is missing in the token.");
			}

			tmpAuthorizationDoc = AuthorizationDocument.Factory.parse(new ByteArrayInputStream(authorizationBytes));

			// error here means, he is missing the authorization or it is broken
			if (tmpAuthorizationDoc == null) {
				throw new LicenseEnforcementException(
						EnumSet.of(calreNorReturnCodes.AUTHORIZATION_MISSING),
						"The authorization in the token cannot be parsed.");
			}

			// Same schema check as for the token, but its failure is reported as
			// AUTHORIZATION_INVALID.
			boolean isValid = tmpAuthorizationDoc.validate();
			if (!isValid) {
				throw new LicenseEnforcementException(
						EnumSet.of(calreNorReturnCodes.AUTHORIZATION_INVALID), createXMLSchemaError(tmpAuthorizationDoc));
			}

			// A schema-valid document without an authorization element is reported as
			// BAD_ASSERTION.
			AuthorizationType authType = tmpAuthorizationDoc.getAuthorization();
			if (authType == null) {
				throw new LicenseEnforcementException(
						EnumSet.of(calreNorReturnCodes.BAD_ASSERTION));
			}

			// A set chain means delegated authorization: the embedded authorization was issued
			// under a parent authorization whose bytes sit in the chain.
			if (tmpAuthorizationDoc.getAuthorization().isSetAuthorizationChain()) {
				AuthorizationChainType authorization_chain = tmpAuthorizationDoc.getAuthorization().getAuthorizationChain();
				// support only the addition of one authorization
				if (authorization_chain.getAuthorizationArray().length > 1) {
					throw new LicenseEnforcementException(
							EnumSet.of(calreNorReturnCodes.PARENT_AUTHORIZATION_INVALID),
							"There can only be one parent authorization in authorization chain.");
				}
				// The single allowed parent is read from index 0 of the chain array.
				byte[] parent_authorization_bytes = authorization_chain.getAuthorizationArray(0);
				if (parent_authorization_bytes == null) {
					throw new LicenseEnforcementException(
							EnumSet.of(calreNorReturnCodes.MISSING_PARENT_AUTHORIZATION),
							"The delegated authorization is missing in the token.");
				}

				// The parent goes through the same parse-then-validate steps, but a schema failure
				// is reported as PARENT_AUTHORIZATION_MALFORMED.
				parent_authorization_doc = AuthorizationDocument.Factory.parse(new ByteArrayInputStream(parent_authorization_bytes));
				if (parent_authorization_doc == null) {
					throw new LicenseEnforcementException(
							EnumSet.of(calreNorReturnCodes.MISSING_PARENT_AUTHORIZATION),
							"The parent authorization in the token can not be parsed or not found.");
				}

				boolean parent_isValid = parent_authorization_doc.validate();
				if (!parent_isValid) {
					throw new LicenseEnforcementException(
							EnumSet.of(calreNorReturnCodes.PARENT_AUTHORIZATION_MALFORMED), createXMLSchemaError(parent_authorization_doc));
				}
			}

		} catch (XmlException xmle) {
			// XmlException and IOException from both the authorization parse and the parent parse
			// land in these catches, so both are reported with authorization codes rather than
			// parent-specific ones.
			throw new LicenseEnforcementException(
					EnumSet.of(calreNorReturnCodes.AUTHORIZATION_MALFORMED));
		} catch (IOException ioe) {
			throw new LicenseEnforcementException(
					EnumSet.of(calreNorReturnCodes.AUTHORIZATION_MISSING));
		}

		// all clear commit everything to the objects state
		authorizationDoc = tmpAuthorizationDoc;
		// Stays null for a normal authorization because the local is only assigned inside the
		// chain branch.
		parent_authorizationDoc = parent_authorization_doc;
		// validateCertificate returns true for every certificate, so with the code shown this
		// branch never throws.
		boolean localCertVerification = validateCertificate(isvPublicCertificate);
		if (!localCertVerification) {
			throw new LicenseEnforcementException(
					EnumSet.of(calreNorReturnCodes.BAD_ASSERTION), "ISV Public Certificate is not valid!");
		}
		this.isvPublicCertificate = isvPublicCertificate;
		log.info("license token: " + licenseToken.getPath() + " - Token-ID: " + this.licenseTokenDoc.getLicenseToken().getTokenId());
		log.info("isvPublicCertificate: " + this.isvPublicCertificate.getSubjectDN());
		log.info("calrenor-java-api is initialized:");
	}

	/**
	 * Walks the chain from the given certificate down to the token signer and requires each
	 * document's subject certificate to equal the signing certificate of the next document.
	 * Certificates are compared with X509Certificate.equals, which compares their encoded bytes.
	 * Example: the ISV certificate signs the parent, whose subject is A; A signs the delegated
	 * authorization, whose subject is B; B signs the token. That chain yields true, and any broken
	 * link yields false.
	 */
	@Override
	public final boolean isTokenAuthorizedBy(final X509Certificate isvPublicCertificate) throws LicenseEnforcementException {
		if (isvPublicCertificate == null) {
			throw new LicenseEnforcementException(
					EnumSet.of(calreNorReturnCodes.ISV_PUBLIC_KEY_NOT_SPECIFIED),
					"The trusted X.509 Public Certificate parameter must not be null!");
		}

		// Normal case with two links: the given certificate must have signed the authorization,
		// and the authorization's subject must have signed the token.
		if (!authorizationDoc.getAuthorization().isSetAuthorizationChain()) {
			X509Certificate normal_auth_cert = getAuthorizationCertificate(this.authorizationDoc);
			boolean authorizedBy = normal_auth_cert.equals(isvPublicCertificate); // compare issuer certificate with token authorization certificate
			if (authorizedBy) {

				log.debug("normal-authorization - normal_auth_cert.equals(isvCertificate): " + authorizedBy);

				// compare token subject with authorization certificate
				X509Certificate normal_auth_subject_cert = getX509Certificate(this.authorizationDoc.getAuthorization()
						.getSubject().getKeyInfo().getX509DataArray(0).getX509CertificateArray(0)); // find normal authorization certificate subject

				// The token signer is the first certificate in the first X509Data of the token
				// signature's KeyInfo; every certificate lookup in this class uses that same
				// first-entry rule.
				X509Certificate token_issuer_cert = getX509Certificate(this.licenseTokenDoc.getLicenseToken().getSignature().getKeyInfo().getX509DataArray(0).getX509CertificateArray(0)); // find certificate associated with licence token

				authorizedBy = normal_auth_subject_cert.equals(token_issuer_cert); // compare authorization certificate subject with token issuer certificate
				log.debug("normal-authorization - normal_auth_subject_cert.equals(token_issuer_cert): " + authorizedBy);

			}
			// When the first comparison fails, the second is skipped and false is returned.
			return authorizedBy;
		} else if (this.authorizationDoc.getAuthorization().isSetAuthorizationChain()) {

			X509Certificate parent_auth_cert = getX509Certificate(this.parent_authorizationDoc.getAuthorization()
					.getSignature().getKeyInfo().getX509DataArray(0).getX509CertificateArray(0));
			// The delegated case checks three links; &= still evaluates and logs every comparison,
			// but one mismatch keeps the result false.
			boolean authorizedBy = parent_auth_cert.equals(isvPublicCertificate); // compare trusted ISV certificate with parent authorization certificate

			log.debug("delegated-authorization - parent_auth_cert.equals(isvCertificate): " + authorizedBy);

			// compare parent subject with delegated authorization certificate

			X509Certificate parent_auth_subject_cert = getX509Certificate(this.parent_authorizationDoc.getAuthorization()
					.getSubject().getKeyInfo().getX509DataArray(0).getX509CertificateArray(0));

			// getAuthorizationCertificate returns the signing certificate of the delegated
			// authorization, which must equal the parent's subject.
			X509Certificate delegated_auth_cert = getAuthorizationCertificate(this.authorizationDoc);
			authorizedBy &= parent_auth_subject_cert.equals(delegated_auth_cert); // compare delegated authorization certificate with parent authorization certificate subject
			log.debug("delegated-authorization - parent_auth_subject_cert.equals(delegated_auth_cert): " + authorizedBy);

			// compare delegated authorization certificate subject with token issuer certificate

			X509Certificate delegated_auth_subject_cert = getX509Certificate(this.authorizationDoc.getAuthorization()
					.getSubject().getKeyInfo().getX509DataArray(0).getX509CertificateArray(0)); // find delegated Authorization certificate subject

			X509Certificate token_issuer_cert = getX509Certificate(this.licenseTokenDoc.getLicenseToken().getSignature().getKeyInfo().getX509DataArray(0).getX509CertificateArray(0)); // find certificate associated with licence token

			authorizedBy &= delegated_auth_subject_cert.equals(token_issuer_cert); // compare delegated authorization certificate subject with token issuer certificate
			log.debug("delegated-authorization - delegated_auth_subject_cert.equals(token_issuer_cert): " + authorizedBy);

			return authorizedBy;
		}
		return false;
	}

	/**
	 * Runs the selected checks in a fixed order: signature, time stamps, input hashes, hardware
	 * address. Each helper throws on failure, so the first failing check stops the rest, and a
	 * normal return is always true. verifyAll supplies the set that selects every check.
	 */
	@Override
	public final boolean validate(final EnumSet<calreNorVerificationConstants> theTypes) throws LicenseEnforcementException {
		// A null or empty selection is rejected with INVALID_ERROR before any check runs.
		if ((theTypes == null) || (theTypes.size() < 1)) {
			throw new LicenseEnforcementException(EnumSet.of(calreNorReturnCodes.INVALID_ERROR));
		}
		if (theTypes.contains(calreNorVerificationConstants.SIGNATURE)) {
			validateSignature();
			System.out.println("signature validation: PASSED");
		}
		if (theTypes.contains(calreNorVerificationConstants.TIMESTAMP)) {
			validateTimeStamps();
			System.out.println("time stamp validation: PASSED");
		}
		if (theTypes.contains(calreNorVerificationConstants.INPUTHASH)) {
			validateHashes();
			System.out.println("input file validation: PASSED");
		}
		if (theTypes.contains(calreNorVerificationConstants.MAC)) {
			validateMac();
			System.out.println("mac validation: PASSED");
		}
		// Runs after the selected checks whenever the token is not marked as used offline, even if
		// theTypes does not name it.
		if (!isTokenUsedOffline()) {
			// online token have to be validated
			validateOnlineToken();
			System.out.println("online token verification: PASSED");
		}

		return true;
	}

	/**
	 * Verifies the XML signatures along the chain, starting from the ISV key; the subject
	 * certificate of each verified document supplies the key for the next. Normal: ISV key
	 * verifies the authorization, then the authorization subject's key verifies the token.
	 * Delegated: ISV key verifies the parent, the parent subject's key verifies the delegated
	 * authorization, then that authorization's subject key verifies the token.
	 */
	private void validateSignature() throws LicenseEnforcementException {

		// This test and the one below share the same condition, so exactly one branch runs.
		if (!authorizationDoc.getAuthorization().isSetAuthorizationChain()) {
			log.info("validating signature - token with normal authorization");
			// The authorization is verified before its subject certificate is trusted as the key
			// for the token.
			this.digSignatureForCoreValidation(this.authorizationDoc, this.isvPublicCertificate.getPublicKey());
			log.info("validated signature of authorization");

			X509Certificate normal_auth_subject_cert = getX509Certificate(this.authorizationDoc.getAuthorization()
					.getSubject().getKeyInfo().getX509DataArray(0).getX509CertificateArray(0)); // find normal authorization certificate subject from authorization
			this.digSignatureForCoreValidation(this.licenseTokenDoc, normal_auth_subject_cert.getPublicKey());
			log.info("validated signature of token");

		}

		if (this.authorizationDoc.getAuthorization().isSetAuthorizationChain()) {
			log.info("validating signature - token with delegated authorization");
			// In the delegated case the ISV key is expected on the parent, not on the embedded
			// authorization.
			this.digSignatureForCoreValidation(this.parent_authorizationDoc, this.isvPublicCertificate.getPublicKey());
			log.info("validated signature of parent authorization");

			X509Certificate parent_auth_subject_cert = getX509Certificate(this.parent_authorizationDoc.getAuthorization()
					.getSubject().getKeyInfo().getX509DataArray(0).getX509CertificateArray(0)); // find  parent authorization certificate subject from authorization 
			log.debug("parent_auth_subject_cert: " + parent_auth_subject_cert.getSubjectDN());
			this.digSignatureForCoreValidation(this.authorizationDoc, parent_auth_subject_cert.getPublicKey());
			log.info("validated signature of delegated authorization");

			X509Certificate delegated_auth_subject_cert = getX509Certificate(this.authorizationDoc.getAuthorization()
					.getSubject().getKeyInfo().getX509DataArray(0).getX509CertificateArray(0)); // find  delegated authorization certificate subject from authorization 
			log.debug("delegated_auth_subject_cert: " + delegated_auth_subject_cert.getSubjectDN());
			// The last link: the delegated authorization's subject key must verify the token's own
			// signature.
			this.digSignatureForCoreValidation(this.licenseTokenDoc, delegated_auth_subject_cert.getPublicKey());
			log.info("validated signature of license token");
		}

	}

	private void validateTimeStamps() throws LicenseEnforcementException {
		log.info("validating token and authorization time stamps");

		// Every time comparison below uses this single shifted instant, including the certificate
		// validity checks at the end.
		Calendar trustedCurrentTime = new GregorianCalendar();
		if (useTrustedClock) {
			trustedCurrentTime.setTime(new TrustedClock().getTrustedClock());
		} else {
			trustedCurrentTime.setTime(new Date());
		}
		// adding a tolerance of 3 min to the current time
		trustedCurrentTime.add(Calendar.MINUTE, 3);

		// token active after current time
		// --> the element after() in class Calendar is true if the current time is greater than the time represented by the when object.
		Calendar tokenActivation = licenseTokenDoc.getLicenseToken().getTokenActivation();
		// With a system time of 12:00 the reference becomes 12:03. An activation at 12:02 passes
		// because it is not after 12:03, while an expiry at 12:02 fails because it is before
		// 12:03. The shift therefore accepts tokens up to three minutes before activation and
		// rejects them three minutes before expiry.
		if (tokenActivation.after(trustedCurrentTime)) {
			throw new LicenseEnforcementException(
					EnumSet.of(calreNorReturnCodes.TOKEN_INACTIVE));
		}

		// token expired before current time
		Calendar tokenExpiry = licenseTokenDoc.getLicenseToken().getTokenExpiry();
		// An expiry exactly equal to the reference time passes, because before is strict.
		if (tokenExpiry.before(trustedCurrentTime)) {
			throw new LicenseEnforcementException(
					EnumSet.of(calreNorReturnCodes.TOKEN_EXPIRED));
		}

		log.debug("license token time stamp is valid");

		if (!this.authorizationDoc.getAuthorization().isSetAuthorizationChain()) {
			log.info("time-stamp-validation - token with normal authorization");

			// normal-authorization is active before current time
			Calendar authNotBefore = this.authorizationDoc.getAuthorization().getNotBefore();
			// Both bounds are strict: notBefore must be earlier than the shifted time and
			// notOnOrAfter later, so a notBefore equal to it is reported as inactive.
			if (!authNotBefore.before(trustedCurrentTime)) {
				throw new LicenseEnforcementException(
						EnumSet.of(calreNorReturnCodes.AUTHORIZATION_INACTIVE));
			}

			// normal-authorization is still active after current time
			Calendar authNotOnOrAfter = this.authorizationDoc.getAuthorization().getNotOnOrAfter();
			if (!authNotOnOrAfter.after(trustedCurrentTime)) {
				throw new LicenseEnforcementException(
						EnumSet.of(calreNorReturnCodes.AUTHORIZATION_EXPIRED));
			}

			log.info("license authorizations time stamps are valid");
		}

		if (this.authorizationDoc.getAuthorization().isSetAuthorizationChain()) {
			log.info("time-stamp-validation - token with delegated authorization");

			// The parent and the delegated authorization must each be current on their own, parent
			// first, before their windows are compared.
			Calendar p_authNotBefore = this.parent_authorizationDoc.getAuthorization().getNotBefore();
			Calendar p_authNotOnOrAfter = this.parent_authorizationDoc.getAuthorization().getNotOnOrAfter();

			Calendar del_authNotBefore = this.authorizationDoc.getAuthorization().getNotBefore();
			Calendar del_authNotOnOrAfter = this.authorizationDoc.getAuthorization().getNotOnOrAfter();

			String message;

			// parent-authorization is active before current time
			if (!p_authNotBefore.before(trustedCurrentTime)) {
				throw new LicenseEnforcementException(
						EnumSet.of(calreNorReturnCodes.PARENT_AUTHORIZATION_INACTIVE));
			}

			// parent-authorization is still active after current time
			if (!p_authNotOnOrAfter.after(trustedCurrentTime)) {
				throw new LicenseEnforcementException(
						EnumSet.of(calreNorReturnCodes.PARENT_AUTHORIZATION_EXPIRED));
			}

			if (!del_authNotBefore.before(trustedCurrentTime)) {
				throw new LicenseEnforcementException(
						EnumSet.of(calreNorReturnCodes.AUTHORIZATION_INACTIVE));
			}

			if (!del_authNotOnOrAfter.after(trustedCurrentTime)) {
				throw new LicenseEnforcementException(
						EnumSet.of(calreNorReturnCodes.AUTHORIZATION_EXPIRED));
			}

			// Each delegated bound must fall inside the parent's window with both ends included.
			// Example: parent 08:00 to 18:00 and delegated 09:00 to 19:00 gives a start that
			// passes, but an end after 18:00, which throws AUTHORIZATION_INVALID.
			boolean inTimeFrame = true;
			if (del_authNotBefore.before(p_authNotBefore)) {
				inTimeFrame = false;
			}
			if (del_authNotBefore.after(p_authNotOnOrAfter)) {
				inTimeFrame = false;
			}

			if (!inTimeFrame) {
				// The delegated time is printed through getTime, while the parent Calendars are
				// concatenated directly and so appear in Calendar.toString form.
				message = "delegation authorization start-time [" + del_authNotBefore.getTime().toString()
						+ "] is not within parent authorization time frame: start-time [" + p_authNotBefore.toString() + "]"
						+ " end-time [" + p_authNotOnOrAfter.toString() + "]";
				throw new LicenseEnforcementException(
						EnumSet.of(calreNorReturnCodes.AUTHORIZATION_INVALID), message);
			}

			inTimeFrame = true;
			if (del_authNotOnOrAfter.before(p_authNotBefore)) {
				inTimeFrame = false;
			}
			if (del_authNotOnOrAfter.after(p_authNotOnOrAfter)) {
				inTimeFrame = false;
			}

			if (!inTimeFrame) {
				message = "delegation authorization end-time [" + del_authNotOnOrAfter.getTime().toString()
						+ "] is not within parent authorization time frame: start-time [" + p_authNotBefore.toString() + "]"
						+ " end-time [" + p_authNotOnOrAfter.toString() + "]";
				throw new LicenseEnforcementException(
						EnumSet.of(calreNorReturnCodes.AUTHORIZATION_INVALID), message);
			}

			log.info("parent and delegated token authorizations time stamps are valid");
		}

		// Certificate validity is checked at the same shifted time for the token's signing
		// certificate and the embedded authorization's signing certificate; in the delegated case
		// that is the delegated authorization's certificate, not the parent's.
		final X509Certificate[] certificates = new X509Certificate[]{
			getCertFromSignature(this.licenseTokenDoc.getLicenseToken().getSignature()), 
			getCertFromSignature(this.authorizationDoc.getAuthorization().getSignature())};
		for (final X509Certificate theCertificate : certificates) {
			try {
				// check against the (trusted) current time
				theCertificate.checkValidity(trustedCurrentTime.getTime());
			} catch (CertificateExpiredException e) {
				throw new LicenseEnforcementException(EnumSet.of(
						calreNorReturnCodes.ISV_CERTIFICATE_EXPIRED));
			} catch (CertificateNotYetValidException e) {
				throw new LicenseEnforcementException(EnumSet.of(
						calreNorReturnCodes.ISV_CERTIFICATE_INACTIVE));
			}
		}
	}

	/**
	 * extracts the X509 Certificate part from the signature
	 * @param theSignature the signature to read the certificate from.
	 * @return the first X509 certificate of the signature's key info
	 */
	private X509Certificate getCertFromSignature(final SignatureType theSignature) throws LicenseEnforcementException {
		// A missing signature element is reported as INTERNAL_ERROR instead of surfacing as a null
		// dereference.
		if(theSignature == null) {
			throw new LicenseEnforcementException(EnumSet.of(calreNorReturnCodes.INTERNAL_ERROR));
		}
		final byte[] certificateBytes = theSignature.getKeyInfo().getX509DataArray(0).getX509CertificateArray(0);
		return getX509Certificate(certificateBytes);
	}

	/**
	 * Every hash entry in the token must match a file in inputFilesDir; verifyHash computes and
	 * compares each digest, and a false result throws FILEHASH_INVALID naming the entry.
	 */
	private void validateHashes() throws LicenseEnforcementException {
		log.info("validating input file hashes");
		InputHashesType hashes = licenseTokenDoc.getLicenseToken().getInputHashes();
		// A token without input hashes fails this check rather than passing vacuously.
		if (hashes == null) {
			throw new LicenseEnforcementException(
					EnumSet.of(calreNorReturnCodes.INPUTHASHES_NODE_NOT_FOUND),
					"The required hash specifications are missing in the token.");
		}

		for (final InputHashType inputFileHash : hashes.getInputHashArray()) {

			// Only the last path component is kept, so an entry named data/run/in.dat is looked up
			// as in.dat directly under inputFilesDir.
			String fileName = new File(inputFileHash.getFileName()).getName();

			String lastChar = inputFilesDir.substring(inputFilesDir.length() -1, inputFilesDir.length());
			if (log.isTraceEnabled()) {
				log.trace("trailing character of input files directory : " + lastChar );
			}

			// After the first pass the field already ends with a separator, so the separator is
			// appended at most once and stays for later calls.
			if (!File.separator.equals(lastChar)) {
				log.warn("trailing file separator in input file directory missing. Adding one." );
				inputFilesDir = inputFilesDir + File.separator;
			}

			String filePath = inputFilesDir + fileName;
			File inputFile = new File(filePath);

			// verifyHash rebuilds the same path from the same entry list, so it is expected to
			// find this entry by canonical path.
			if (!verifyHash(inputFile)) {
				throw new LicenseEnforcementException(EnumSet.of(
						calreNorReturnCodes.FILEHASH_INVALID), inputFileHash.getFileName());
			}
		}
		log.info("input hash validation successful");
	}

	/**
	 * Finds the hash entry whose rebuilt path names the same file as toCheck and compares the
	 * file's digest with that entry; the first matching entry decides the result. A file that no
	 * entry names is reported as FILE_UNHASHED rather than false.
	 */
	@Override
	public final boolean verifyHash(final File toCheck) throws LicenseEnforcementException {
		InputStream fis = null;
		if (toCheck == null) {
			throw new LicenseEnforcementException(EnumSet.of(
					calreNorReturnCodes.FILE_NOT_FOUND));
		}
		log.info("validating input file: " + toCheck.getName());
		InputHashesType hashes = licenseTokenDoc.getLicenseToken().getInputHashes();
		if (hashes == null) {
			throw new LicenseEnforcementException(
					EnumSet.of(calreNorReturnCodes.INPUTHASHES_NODE_NOT_FOUND));
		}
		for (final InputHashType inputFileHash : hashes.getInputHashArray()) {
			// Joins inputFilesDir and the bare name directly, so matching depends on inputFilesDir
			// ending in a separator, as validateHashes arranges before calling here.
			File inputFile = new File(inputFilesDir + new File(inputFileHash.getFileName()).getName());
			try {
				// Canonical paths resolve . and .. segments and symbolic links, so different
				// spellings of the same file still match.
				if (inputFile.getCanonicalPath().equals(toCheck.getCanonicalPath())) {
					String hash_algo = inputFileHash.getHashAlgorithm();
					fis = new FileInputStream(toCheck);
					String actualHash = "";
					// The stream is opened before the algorithm is checked; error paths therefore
					// close it and set it to null before throwing, so the finally block does not
					// close it again.
					if(hash_algo == null) {
						fis.close();
						fis = null;
						throw new LicenseEnforcementException(
								EnumSet.of(calreNorReturnCodes.HASH_ALGORITHM_UNKNOWN), "No hash algorithm defined in token.");
					}
					String lcHashAlg = hash_algo.toLowerCase();

					// The algorithm is chosen by substring of the lowercased name, tested in this
					// order. Example: SHA256 becomes sha256 and selects SHA-256, while SHA-256
					// becomes sha-256, matches none and is rejected as unknown. shaHex computes
					// SHA-1.
					if (lcHashAlg.contains("sha1")) {
						actualHash = DigestUtils.shaHex(fis);
					} else if (lcHashAlg.contains("md5")) {
						actualHash = DigestUtils.md5Hex(fis);
					} else if (lcHashAlg.contains("sha512")) {
						actualHash = DigestUtils.sha512Hex(fis);
					} else if (lcHashAlg.contains("sha256")) {
						actualHash = DigestUtils.sha256Hex(fis);
					} else if (lcHashAlg.contains("sha384")) {
						actualHash = DigestUtils.sha384Hex(fis);
					} else {
						fis.close();
						fis = null;
						throw new LicenseEnforcementException(
								EnumSet.of(calreNorReturnCodes.HASH_ALGORITHM_UNKNOWN), lcHashAlg + " is an unknown hash algorithm.");
					}

					fis.close();
					fis = null;

					// Hex digests are compared ignoring case, so an upper-case value in the token
					// matches the lowercase output of DigestUtils.
					boolean verified = actualHash.equalsIgnoreCase(inputFileHash.getStringValue());
					log.info("hash verification for file: " + toCheck.getName() + " - " + verified);
					return verified;
				}

			} catch (FileNotFoundException e) {
				// Failing to open the file becomes FILE_NOT_FOUND; other I/O errors, including a
				// failing getCanonicalPath, become FILE_UNHASHED.
				throw new LicenseEnforcementException(EnumSet.of(
						calreNorReturnCodes.FILE_NOT_FOUND), toCheck.getAbsolutePath() + " not found.");
			} catch (IOException e) {
				throw new LicenseEnforcementException(EnumSet.of(
						calreNorReturnCodes.FILE_UNHASHED));
			} finally {
				try {
					// Runs after every loop pass; fis is non-null here only when an exception left
					// the stream open.
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					// ignored
				}
			}

		}

		// Reached when no entry's canonical path matches, including when the token lists no
		// hashes.
		throw new LicenseEnforcementException(EnumSet.of(
				calreNorReturnCodes.FILE_UNHASHED));
	}

	/**
	 * Passes when any local network interface's hardware address appears in the value of the
	 * feature named by MAC_TAG; otherwise MAC_INVALID is thrown.
	 */
	private void validateMac() throws LicenseEnforcementException {
		log.info("validating MAC");
		String MAC_TAG = "__CALRENOR_MAC_ARRAY__";
		FeatureType macFeature;
		Vector<String> currentMacs = new Vector<String>();
		try {
			// getFeature throws for an absent name, and that is reported here under the more
			// specific MAC_FEATURE_NOT_FOUND.
			macFeature = this.getFeature(MAC_TAG);
		} catch (LicenseEnforcementException e) {
			throw new LicenseEnforcementException(
					EnumSet.of(calreNorReturnCodes.MAC_FEATURE_NOT_FOUND), "MAC-Feature doesn't exist.");
		}

		// Dashes are removed so allowed addresses may be written in dashed groups. The remaining
		// text is searched case-sensitively, and Hex.encodeHex yields lowercase digits, so only
		// lowercase hex in the feature can match.
		String allowedMacs = macFeature.getValue().replaceAll("-", "");

		NetworkInterface ni;
		byte[] mac;
		Enumeration<NetworkInterface> netInter;
		try {
			netInter = NetworkInterface.getNetworkInterfaces();
			while (netInter.hasMoreElements()) {
				ni = netInter.nextElement();
				mac = ni.getHardwareAddress();
				// Interfaces that report no hardware address, null or empty, are skipped.
				if (mac != null && mac.length > 0) {
					currentMacs.add(String.valueOf(Hex.encodeHex(mac)));
				}
			}

		} catch (SocketException e) {
				throw new LicenseEnforcementException(EnumSet.of(
						calreNorReturnCodes.MAC_INVALID)
						, "Local Mac-Address cannot be determined.");
		}

		// Each local address is searched for as a substring of the whole dash-free value, and the
		// first hit ends the check successfully.
		for (String currentMac : currentMacs) {
			if (allowedMacs.contains(currentMac)) {
				return;
			}
		}
		// Also reached when no interface reports a hardware address at all.
		throw new LicenseEnforcementException(EnumSet.of(
				calreNorReturnCodes.MAC_INVALID), "Local Mac-Address is not allowed for this token.");
	}

	@Override
	public final EnumSet<LicenseEnforcement.calreNorVerificationConstants> verifyAll() {
		return EnumSet.allOf(calreNorVerificationConstants.class);
	}

	@Override
	public final boolean isTokenUsedOffline() throws LicenseEnforcementException {
		// This flag decides, in validate, whether validateOnlineToken runs.
		return this.licenseTokenDoc.getLicenseToken().getIsUsedOffline();
	}

	@Override
	public final Calendar getTokenActivation() throws LicenseEnforcementException {
		return this.licenseTokenDoc.getLicenseToken().getTokenActivation();
	}

	@Override
	public final Calendar getTokenExpiration() throws LicenseEnforcementException {
		return this.licenseTokenDoc.getLicenseToken().getTokenExpiry();
	}

	/** Get the specified feature from the token document.
	 *
	 * @param feature the needed <code>Feature</code>
	 * @return <code>Feature</code> currently available in the token document matching the
	 * parameter <code>feature</code>.
	 * @throws LicenseEnforcementException query upon unavailable Feature
	 */
	@Override
	public final FeatureType getFeature(final String feature) throws LicenseEnforcementException {
		// A name that is blank after trimming is rejected, but the lookup then uses the untrimmed
		// argument with exact, case-sensitive equality and returns the first feature with that
		// name.
		if ((feature == null) || feature.trim().equals("")) {
			throw new LicenseEnforcementException(
					EnumSet.of(calreNorReturnCodes.FEATURE_NOT_FOUND));
		}
		for (FeatureType fromToken : licenseTokenDoc.getLicenseToken().getFeatures().getFeatureArray()) {
			if (fromToken.getName().equals(feature)) {
				return fromToken;
			}
		}
		throw new LicenseEnforcementException(
				EnumSet.of(calreNorReturnCodes.FEATURE_NOT_FOUND));
	}

	@Override
	public final List<FeatureType> getFeatures() throws LicenseEnforcementException {
		List<FeatureType> features = new ArrayList<FeatureType>();
		// The array elements are added to a fresh list, so adding or removing entries in the
		// returned list leaves the token's feature array unchanged.
		Collections.addAll(features, licenseTokenDoc.getLicenseToken().getFeatures().getFeatureArray());
		return features;
	}

	@Override
	public final boolean hasFeature(final String feature) throws LicenseEnforcementException {
		// Same lookup as getFeature, but it returns false instead of throwing, and a
		// whitespace-only name is not rejected early.
		if ((feature == null) || feature.equals("")) {
			return false;
		}
		for (FeatureType fromToken : licenseTokenDoc.getLicenseToken().getFeatures().getFeatureArray()) {
			if (fromToken.getName().equals(feature)) {
				return true;
			}
		}
		return false;
	}

	/** Check for XMLSchema errors and returns the output of this automated test as a string.
	 *
	 * @param theObject the object to test
	 * @return detailed output of XMLSchema test results
	 */
	private String createXMLSchemaError(final XmlObject theObject) {
		// Returns null when the object is valid. Otherwise the object is validated a second time
		// with an error listener, and the collected errors are returned one per line after a
		// header line.
		String out = null;
		if (theObject.validate() == false) {
			ArrayList<XmlError> validationErrors = new ArrayList<XmlError>();
			XmlOptions validationOptions = new XmlOptions();
			validationOptions.setErrorListener(validationErrors);

			boolean isValid = theObject.validate(validationOptions);
			out = "XML validation details:\n";
			if (!isValid) {
				for (XmlError validationError : validationErrors) {
					out += validationError + "\n";
				}
			}
		}
		return out;
	}

	/** Checks the isv signed node to get the certificate used at the entry authorization signature generation.
	 *
	 * @param authDoc IN THIS CASE DOES NOT NECESSARILY NEED TO BE THE <b>entry</b> authorization document
	 * @return the certificate of the entry authorization document
	 * @throws LicenseEnforcementException if parsing the authorization certificate fails
	 */
	private X509Certificate getAuthorizationCertificate(final AuthorizationDocument authDoc) throws LicenseEnforcementException {
		// Gets the authorization's signing certificate, the first certificate in its signature's
		// KeyInfo, and passes it through validateCertificate before returning it.
		AuthorizationType authType = authDoc.getAuthorization();

		byte[] rawCert = authType.getSignature().getKeyInfo().getX509DataArray(0).getX509CertificateArray(0);

		X509Certificate authCert = this.getX509Certificate(rawCert);

		validateCertificate(authCert);

		return authCert;
	}

	private X509Certificate getX509Certificate(final byte[] rawCert) throws LicenseEnforcementException {
		X509Certificate authCert;
		try {
			// A new factory is obtained on each call, and any parse failure of the bytes is
			// reported as BAD_ASSERTION.
			final CertificateFactory cf = CertificateFactory.getInstance("X.509");
			authCert = (X509Certificate) cf
					.generateCertificate(new ByteArrayInputStream(rawCert));
		} catch (CertificateException e) {
			throw new LicenseEnforcementException(
					EnumSet.of(calreNorReturnCodes.BAD_ASSERTION));
		}
		return authCert;
	}

	/**
	 * Every call returns true; initialize is the only caller that acts on the result, mapping
	 * false to BAD_ASSERTION.
	 */
	private boolean validateCertificate(final X509Certificate cert) throws LicenseEnforcementException {

		// trust-chain validation is not performed
		return true;
	}

	/** Tries to load a page referred by the validation-URL contained in the license token
	 *
	 * @throws LicenseEnforcementException if Parsing / connecting failed
	 */
	private void validateOnlineToken() throws LicenseEnforcementException {
		// Asks the validation service about the first feature's reservation and accepts only a
		// running status. The first line of the reply is compared ignoring case: running passes,
		// any other listed status throws NOT_RUNNING, and anything else throws
		// ONLINESTATUS_INVALID.
		String[] statusValues = new String[] {"running", "canceled", "finished", "unknown", "waiting"};
		
		if (!licenseTokenDoc.getLicenseToken().isSetValidationURL()) {
			throw new LicenseEnforcementException(
					EnumSet.of(calreNorReturnCodes.VALIDATION_URL_MISSING),
					"Online Token is missing a validation URL");
		}
		// Only the first feature's reservation id is used, however many features the token lists.
		FeatureType firstFeature = licenseTokenDoc.getLicenseToken().getFeatures().getFeatureArray(0);
		String validationUrl = licenseTokenDoc.getLicenseToken().getValidationURL();
		String reservationId = firstFeature.getReservationId();
		if (reservationId == null) {
			throw new LicenseEnforcementException(
					EnumSet.of(calreNorReturnCodes.ATTRIBUTE_NOT_FOUND),
					"reservationID not set in Feature: " + firstFeature.getName());
		}
		// Example: validation URL u and reservation id r give u/r.
		String fullValidationUrl = validationUrl + "/" + reservationId;

		try {
			// Example: a reply starting with a Canceled line yields canceled after lowercasing and
			// throws NOT_RUNNING with the message Online Token is Canceled.
			String[] resultingLines = URLConnectionReader.doHTTPGetRequest(fullValidationUrl).split("\n");
			String result = resultingLines[0];

			if(result.toLowerCase().equals(statusValues[0])) {
				//that is fine, status is running.
			} else {
				for(int i=1; i<statusValues.length; i++) {
					if(result.toLowerCase().equals(statusValues[i])) {
						throw new LicenseEnforcementException(
								EnumSet.of(calreNorReturnCodes.NOT_RUNNING),
								"Online Token is " + result);
					} 
				}
				throw new LicenseEnforcementException(
						EnumSet.of(calreNorReturnCodes.ONLINESTATUS_INVALID),
						"Invalid online status: " + result);
			}

		} catch (LicenseEnforcementException e) {
			// keep the status specific error
			throw e;
		} catch (Exception e) {
			// Any other failure, whether in the request or in reading the reply, has its stack
			// trace printed and is reported as NOT_RUNNING naming the full URL.
			e.printStackTrace();
			throw new LicenseEnforcementException(
					EnumSet.of(calreNorReturnCodes.NOT_RUNNING),
					"Validation-Url seems to be broken: " + fullValidationUrl);
		}
	}

	@Override
	public void useTrustedClock(boolean value) {
		// Affects only validateTimeStamps calls made after this point.
		useTrustedClock = value;
	}


	/**
	 * Performs XML Signature core validation, checking the signature value and every reference,
	 * with the given key on the Signature element found under the document's root.
	 */
	private void digSignatureForCoreValidation(final XmlObject doc, final PublicKey signatureValidationKey) throws LicenseEnforcementException {

		Document domDocument = (Document) doc.getDomNode();

		String rootElementName = domDocument.getDocumentElement().getNodeName();

		// find root signature:
		// search for all signature nodes with parent -- the one with parent rootElement -- is the root.
		NodeList nl = domDocument.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		Node rootSignature = null;
		for (int i = 0; i < nl.getLength(); i++) {
			Node sigNode = nl.item(i);
			// The parent is matched by node name against the root element's name, and the first
			// such Signature in document order is used; Signatures under elements with other names
			// are skipped.
			if (sigNode.getParentNode().getNodeName().equals(rootElementName)) {
				rootSignature = sigNode;
				break;
			}
		}
		if (rootSignature == null) {
			throw new LicenseEnforcementException(
					EnumSet.of(calreNorReturnCodes.TOKEN_INVALID),
					"Token signature not found!");
		} else {
			// The supplied key is handed to an X509KeySelector, which the validation context uses
			// as its key selector.
			X509KeySelector keyselect = new X509KeySelector(signatureValidationKey);

			DOMValidateContext validationContext = new DOMValidateContext(keyselect, rootSignature);

			// Create a DOM XMLSignatureFactory that will be used to unmarshal the document containing the XMLSignature
			String providerName = System.getProperty("jsr105Provider", "org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI");
			XMLSignatureFactory sigFac;
			try {
				// The provider class name comes from the system property jsr105Provider, with a
				// default, and is loaded and instantiated by reflection on each call; each
				// reflective failure maps to INTERNAL_ERROR with its own message.
				sigFac = XMLSignatureFactory.getInstance("DOM", (Provider) Class.forName(providerName).newInstance());
			} catch (InstantiationException exi) {
				throw new LicenseEnforcementException(
						EnumSet.of(calreNorReturnCodes.INTERNAL_ERROR),
						"Provider for signature handling missing");
			} catch (IllegalAccessException eux) {
				throw new LicenseEnforcementException(
						EnumSet.of(calreNorReturnCodes.INTERNAL_ERROR),
						"Provider for signature handling not accessible");
			} catch (ClassNotFoundException cnf) {
				throw new LicenseEnforcementException(
						EnumSet.of(calreNorReturnCodes.INTERNAL_ERROR),
						"provider for signature handling not installed");
			}
			XMLSignature domSignature;
			boolean isValid;
			try {
				domSignature = sigFac.unmarshalXMLSignature(validationContext);
				isValid = domSignature.validate(validationContext);
				// On failure, the result of each reference's validation is added to the message,
				// numbered from 0, to show which part did not match.
				if (!isValid) {
					String mes = "Signature validation failed: ";
					isValid = domSignature.getSignatureValue().validate(validationContext);
					List<Reference> refs = domSignature.getSignedInfo().getReferences();
					int index = 0;
					for (Reference ref : refs) {
						mes += "Reference [" + index++ + "] validation: " + ref.validate(validationContext);
					}
					throw new LicenseEnforcementException(
							EnumSet.of(calreNorReturnCodes.SIGNATURE_INVALID),
							mes);
				}
			} catch (MarshalException e) {
				// Unmarshalling and validation exceptions are also reported as SIGNATURE_INVALID,
				// carrying the library's message.
				throw new LicenseEnforcementException(
						EnumSet.of(calreNorReturnCodes.SIGNATURE_INVALID),
						"Signature core validation exception: " + e.getMessage());
			} catch (XMLSignatureException e) {
				throw new LicenseEnforcementException(
						EnumSet.of(calreNorReturnCodes.SIGNATURE_INVALID),
						"Signature core validation exception: " + e.getMessage());
			}
		}
	}
}
