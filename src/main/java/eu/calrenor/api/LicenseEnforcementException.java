package eu.calrenor.api;

import java.util.EnumSet;

/**
 * This class is a generalization of all license enforcement exceptions.
 * Please see getErrors() for a list of all exceptions.
 * 
 */
public class LicenseEnforcementException extends Exception {

	/**
	 * Marks codes that have no numeric counterpart in the C error numbering; several enum entries
	 * share this value, so it cannot identify a code by itself.
	 */
	public static final int UNDEFINED_C_ERROR_VALUE = Integer.MIN_VALUE;

	/**
	 * Each code carries its numeric C value; negative values are expiry and activation-date
	 * failures, positive values are validation failures.
	 */
	public static enum calreNorReturnCodes {
		/**
		 * The Token has expired
		 */
		TOKEN_EXPIRED (-1),
		/**
		 * The authorization has expired
		 */
		AUTHORIZATION_EXPIRED (-3),
		/**
		 * The ISV Certificate has expired
		 */
		ISV_CERTIFICATE_EXPIRED (-5),
		/**
		 * The activation date of the Token is in the future
		 */
		TOKEN_INACTIVE(-2),
		/**
		 * The activation date of the Authorization is in the future
		 */
		AUTHORIZATION_INACTIVE(-4),
		/**
		 * The activation date of the ISV Certificate is in the future
		 */
		ISV_CERTIFICATE_INACTIVE(-6),
		/**
		 * The Authorization is invalid
		 */
		AUTHORIZATION_INVALID(4),
		/**
		 * The authorization is malformed
		 */
		AUTHORIZATION_MALFORMED(5),
		/**
		 * The authorization is missing 
		 */
		AUTHORIZATION_MISSING(6),
		/**
		 * The Token schema violation
		 */
		TOKEN_MALFORMED(9),
		/**
		 * The Token is not sign, or not verified
		 */
		TOKEN_INVALID(10),
		/**
		 * Invalid signature
		 */
		SIGNATURE_INVALID(14), 
		/**
		 * The given feature doesn't exist
		 */
		FEATURE_NOT_FOUND(20),
		/**
		 * The user hasn't set a specific Attribute in the assertion
		 */
		ATTRIBUTE_NOT_FOUND(30),
		/**
		 * The file validation can't locate the given file
		 */
		FILE_NOT_FOUND(40),
		/**
		 * File hash comparison failed
		 */
		FILEHASH_INVALID(41),
		/**
		 * The hash verification isn't enable as the assertion doesn't incldue
		 * inputFileHashList
		 */
		FILE_UNHASHED(42),
		/**
		 * The enforcement has been invoked without the runtime state
		 */
		NOT_RUNNING(44),
		/**
		 * The online status is invalid
		 */
		ONLINESTATUS_INVALID(45),
		/**
		 * The Validation URL is missing in a online/offline token
		 */
		VALIDATION_URL_MISSING(46),
		/**
		 * The Mac is invalid
		 */
		MAC_INVALID(50),
		/**
		 * The specified feature wasn't found within the MAC message
		 */
		MAC_FEATURE_NOT_FOUND(51),
		/**
		 * Missing token
		 */
		TOKEN_NOT_SPECIFIED(56),
		/**
		 * Invalid isv public key 
		 */
		ISV_PUBLIC_KEY_NOT_SPECIFIED(57),
		/**
		 * The InputFileHashList node is needed to validate files and it doesn't
		 * exist
		 */
		INPUTHASHES_NODE_NOT_FOUND(60),
		/**
		 * Hash Algorithm is unknown
		 */
		HASH_ALGORITHM_UNKNOWN(61),
		/**
		 * The certificate was invalid (no valid signature from one or more
		 * authorizations)
		 */
		ISV_CERTIFICATE_INVALID(UNDEFINED_C_ERROR_VALUE),
		/**
		 * An internal error occurred during the validation. The given
		 * information is insufficient to resolve this error.
		 */
		INTERNAL_ERROR(UNDEFINED_C_ERROR_VALUE),
		/**
		 * Kept only for old callers; these codes carry no C value.
		 */
		@Deprecated
		TOKEN_NOT_FOUND(UNDEFINED_C_ERROR_VALUE),
		@Deprecated
		INVALID_TOKEN_FILE(UNDEFINED_C_ERROR_VALUE),
		@Deprecated
		BAD_PUBLIC_KEY(UNDEFINED_C_ERROR_VALUE),
		@Deprecated
		UNVERIFIED_TOKEN(UNDEFINED_C_ERROR_VALUE),
		/**
		 * Something was wrong with the assertion (probably no
		 * ActivationParams).
		 */
		BAD_ASSERTION(UNDEFINED_C_ERROR_VALUE),
		@Deprecated
		MISSING_FILES(UNDEFINED_C_ERROR_VALUE),
		@Deprecated
		INVALID_FILES(UNDEFINED_C_ERROR_VALUE),
		/**
		 * An invalid launch mode was given.
		 */
		@Deprecated
		INVALID_MODE(UNDEFINED_C_ERROR_VALUE),
		/**
		 * The Token does not contain a APPINFO block
		 */
		@Deprecated
		MISSING_APPINFO(12),
		/**
		 * The assertion was not signed (or the signature was not valid).
		 */
		@Deprecated
		UNSIGNED_TOKEN(16),
		/**
		 * The subject contained in the assertion was not the subject provided
		 * during licensing
		 */
		@Deprecated
		INVALID_SUBJECT(17),
		/**
		 * An unknown error code was given.
		 */
		INVALID_ERROR(UNDEFINED_C_ERROR_VALUE), 
		/**
		 * The used clock is untrusted.
		 */
		UNTRUSTED_CLOCK(UNDEFINED_C_ERROR_VALUE),
		/**
		 * No parent authorization was found.
		 */
		MISSING_PARENT_AUTHORIZATION(UNDEFINED_C_ERROR_VALUE),
		/**
		 * The parent authorization is expired.
		 */
		PARENT_AUTHORIZATION_EXPIRED(UNDEFINED_C_ERROR_VALUE),
		/**
		 * The parent authorization is inactive.
		 */
		PARENT_AUTHORIZATION_INACTIVE(UNDEFINED_C_ERROR_VALUE),
		/**
		 * The parent authorization is malformed.
		 */
		PARENT_AUTHORIZATION_MALFORMED(UNDEFINED_C_ERROR_VALUE),
		/**
		 * The parent authorization is invalid.
		 */
		PARENT_AUTHORIZATION_INVALID(UNDEFINED_C_ERROR_VALUE);
		
		
		/**
		 * Always overwritten by the constructor; the initial 0 is never observed.
		 */
		private int cErrorValue = 0;
		
		calreNorReturnCodes(int _cErrorValue) {
			this.cErrorValue = _cErrorValue;
		}
		
		public int getCErrorValue() {
			return this.cErrorValue;
		}
	}

	/**
	 * Can be null if a caller passes null; getLocalizedMessage then returns only the message.
	 */
	private EnumSet<calreNorReturnCodes> errors;

	private static final long serialVersionUID = -1437856743506455887L;

	/**
	 * Constructor
	 * 
	 * @param errs
	 *            EnumSet of one or more errors which occurred
	 */
	public LicenseEnforcementException(EnumSet<calreNorReturnCodes> errs) {
		super();
		errors = errs;
	}

	/**
	 * Constructor
	 * 
	 * @param errs
	 *            EnumSet of one or more errors which occurred
	 * @param msg
	 *            A message describing this error
	 */
	public LicenseEnforcementException(EnumSet<calreNorReturnCodes> errs,
			String msg) {
		super(msg);
		errors = errs;
	}

	/**
	 * Returns an EnumSet of all errors which occurred during assertion
	 * handling. If the set only consists of INTERNAL_ERROR codes, this
	 * indicates a program logic failure. If UNVERIFIED_TOKEN
	 * occurs the assertion itself has a problem and possible trouble will occur
	 * no matter which library/mechanism you are using. The other codes are
	 * self-explanatory.
	 * 
	 * @return EnumSet containing the errors which occurred
	 */
	public final EnumSet<calreNorReturnCodes> getErrors() {
		return errors;
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public final String getLocalizedMessage() {
		// A null message becomes an empty string so the error names can be appended.
		String errormes = getMessage();
		if (errormes == null)
			errormes = "";
		if (getErrors() == null)
			return errormes;
		// The "Details:" prefix is added once, before the first code, and only when the set is
		// non-empty. For the message "x" and the set {MAC_INVALID, TOKEN_EXPIRED}, the result is
		// "x\nDetails: TOKEN_EXPIRED MAC_INVALID" in enum declaration order.
		boolean first = true;
		for (calreNorReturnCodes error : getErrors()) {
			if (first) {
				errormes += "\nDetails:";
				first = false;
			}
			errormes += " " + error.name();
		}
		return errormes;
	}
}
