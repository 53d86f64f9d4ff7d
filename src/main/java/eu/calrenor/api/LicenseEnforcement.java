package eu.calrenor.api;

import eu.calrenor.schemas.x2009.x05.license.token.FeatureType;

import java.io.File;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;

/**
 * The LicenseEnforcement class is the central part of the package. While
 * other classes of the package may be used for manual license-token 'mining',
 * the LicenseEnforcement class aids in the task of validating and extracting
 * information from calreNor license tokens along with possible assertions.
 */
public interface LicenseEnforcement {
	
	/**
	 * An enumeration of the different verifications done by the validate()
	 * method. All verifications can be performed at once by using the result of
	 * {@link LicenseEnforcement#verifyAll()} as the parameter to validate().
	 */
	public enum calreNorVerificationConstants {
		
		/**
		 * Validate signature of authorization
		 */
		SIGNATURE,
		/**
		 * Validate timestamp of given server or trusted time
		 */
		TIMESTAMP,
		/**
		 * Validate all input hashes of the authorization
		 */
		INPUTHASH,
		/**
		 * Validate MAC of given license features.
		 */
		MAC
	};

	/**
	 * Validates the license assertion including the ISV certificate.
	 * 
	 * @param verificationConstants
	 *            An EnumSet of {@link LicenseEnforcement.calreNorVerificationConstants}
	 * @return True if the token was successfully verified, false otherwise.
	 * @throws LicenseEnforcementException
	 *             If an error occurs during validation.
	 */
	public boolean validate(EnumSet<calreNorVerificationConstants> verificationConstants)
			throws LicenseEnforcementException;

	/**
	 * Checks if the given feature exists and the current user is authorized to
	 * use it. Note: This method doesn't validate the license assertion.
	 * 
	 * @param featureName
	 *            The name of the feature to be examined.
	 * @return True if the feature exists and the current user is authorized to
	 *         use it, false otherwise.
	 * @throws LicenseEnforcementException
	 *             If an error occurs during validation.
	 */
	public boolean hasFeature(String featureName)
			throws LicenseEnforcementException;

	/**
	 * Returns the feature with the given name. Note: This method doesn't
	 * validate the license assertion.
	 * 
	 * @param name
	 *            The name of the feature to be examined.
	 * @return The feature type to describe the given feature.
	 * @throws LicenseEnforcementException
	 *             If an error occurs during validation.
	 */
	public FeatureType getFeature(String name)
			throws LicenseEnforcementException;

	/**
	 * Returns a list of available public features. Note: This method doesn't
	 * validate the license assertion.
	 * 
	 * @return List of public features.
	 * @throws LicenseEnforcementException
	 *             If an error occurs during validation.
	 */
	public List<FeatureType> getFeatures() throws LicenseEnforcementException;

	/**
	 * Verify a hash from a file.
	 * 
	 * @param inputFile
	 *            File to be checked.
	 * @return True if the hash has been verified, false otherwise.
	 * @throws LicenseEnforcementException
	 *             If an error occurs during validation.
	 */
	public boolean verifyHash(File inputFile)
			throws LicenseEnforcementException;

	/**
	 * Verify that the user is authorized by the given certificate.
	 * 
	 * Verify the license assertion, then verify the authorizedBy certificate
	 * given against the isv certificate contained in the token and finally,
	 * check for certificate expiration and Certificate Revocation List (CRL) if
	 * the certificate is inside the CRL.
	 * 
	 * @param authorizedBy
	 *            X509 certificate to verify against.
	 * @return True if everything is fine. Throws an Exception on every possible
	 *         failure case.
	 * @throws LicenseEnforcementException
	 *             If an error occurs during validation.
	 */
	public boolean isTokenAuthorizedBy(X509Certificate authorizedBy)
			throws LicenseEnforcementException;

	/**
	 * Returns the activation date of the current authorization. Note: This
	 * method doesn't validate the license assertion
	 * 
	 * @return The authorization activation date.
	 * @throws LicenseEnforcementException
	 *             If an error occurs during validation.
	 */
	public Calendar getTokenActivation() throws LicenseEnforcementException;

	/**
	 * Returns the expiration Date of the current authorization Object. Note:
	 * This method doesn't validate the license assertion
	 * 
	 * @return The authorization expiration.
	 * @throws LicenseEnforcementException
	 *             If an error occurs during validation.
	 */
	public Calendar getTokenExpiration() throws LicenseEnforcementException;

	/**
	 * Tells wether or not the token is used as offline or online token. So
	 * offline mode will tell you to use the offline packet and messages by
	 * special talkback.
	 * 
	 * @return The token mode.
	 * @throws LicenseEnforcementException
	 *             If an error occurs during validation.
	 */
	public boolean isTokenUsedOffline() throws LicenseEnforcementException;
	
	/**
	 * Sets whether a trusted clock should be used.
	 * @param useTrustedClock
	 * 		True if trusted clock should be used.
	 */
	public void useTrustedClock(boolean useTrustedClock);
	
	/**
	 * Returns all verification types ({@link calreNorVerificationConstants#SIGNATURE},
	 * {@link calreNorVerificationConstants#TIMESTAMP},
	 * {@link calreNorVerificationConstants#INPUTHASH} and
	 * {@link calreNorVerificationConstants#MAC}).
	 * 
	 * @return EnumSet containing all verification types.
	 */
	public EnumSet<calreNorVerificationConstants> verifyAll();

	/**
	 * Factory class for creating {@link LicenseEnforcementImpl} instances.
	 * Use this class as a starting point for everything.
	 * 
	 */
	public static class Factory {

		/**
		 * Creates a new license enforcement instance.
		 * 
		 * @param licenseTokenURL
		 *            The URL of the license token.
		 * @param isvPublicCertificate
		 *            The ISV public certificate.
		 * @param inputFilesDir
		 *            The directory of the input files.
		 * @return A new specified {@link LicenseEnforcementImpl} object.
		 * @throws LicenseEnforcementException
		 *             If an error occurs during validation.
		 */
		public static LicenseEnforcementImpl newInstance(URL licenseTokenURL,
				X509Certificate isvPublicCertificate, String inputFilesDir)
				throws LicenseEnforcementException {
			// Every instance comes from here; the caller owns the returned object.
			return new LicenseEnforcementImpl(licenseTokenURL,
					isvPublicCertificate, inputFilesDir);
		}

	}
}
