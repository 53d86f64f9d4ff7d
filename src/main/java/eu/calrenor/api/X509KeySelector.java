package eu.calrenor.api;

import java.security.Key;
import java.security.PublicKey;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

/**
 * A KeySelector that always selects the public key it was made with, so a
 * signature is checked against the key of the trusted party and never against
 * a key that the signature itself carries.
 */
public class X509KeySelector extends KeySelector {

	private final PublicKey publicKey;

	/**
	 * @param key
	 *            The key to check signatures with.
	 */
	public X509KeySelector(final PublicKey key) {
		publicKey = key;
	}

	@Override
	public KeySelectorResult select(final KeyInfo keyInfo, final Purpose purpose,
			final AlgorithmMethod method, final XMLCryptoContext context) {
		// Every argument is ignored and the same key is returned for every reference. A key or
		// certificate carried in the signature's KeyInfo therefore cannot replace the key given
		// here.
		return new KeySelectorResult() {
			public Key getKey() {
				return publicKey;
			}
		};
	}
}
