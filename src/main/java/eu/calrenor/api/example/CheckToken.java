/*
 * Prints what a licence token says and then enforces it. The ISV certificate is read from a PEM
 * file, and the token file, that certificate and the input directory are handed to
 * LicenseEnforcement.Factory. The program prints the activation and expiry instants, the offline
 * flag, and whether the ISV certificate authorizes the token. It then validates the requested
 * checks and prints each feature as name=value. Exit status 2 means the arguments were wrong, and
 * status 1 means a LicenseEnforcementException refused the token.
 */
package eu.calrenor.api.example;

import eu.calrenor.api.LicenseEnforcement;
import eu.calrenor.api.LicenseEnforcement.calreNorVerificationConstants;
import eu.calrenor.api.LicenseEnforcementException;
import eu.calrenor.schemas.x2009.x05.license.token.FeatureType;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.EnumSet;

/**
 * Checks a licence token as a licensed application does.
 * 
 * Arguments: the token file, the ISV certificate file (PEM), the input files
 * directory, then optionally the checks to run (SIGNATURE, TIMESTAMP,
 * INPUTHASH, MAC); without any, all of them.
 */
public class CheckToken {

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: CheckToken <token file> <ISV certificate (PEM)> <input files directory>"
					+ " [SIGNATURE|TIMESTAMP|INPUTHASH|MAC ...]");
			// Exiting here also keeps args[1] and args[2] from being read out of range below.
			System.exit(2);
		}
		X509Certificate isvCertificate;
		try (InputStream in = new FileInputStream(args[1])) {
			// CertificateFactory's X.509 instance reads one PEM or DER certificate from the
			// stream.
			isvCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		try {
			// The factory takes a URL, so the token path becomes a file: URL.
			LicenseEnforcement enforcement = LicenseEnforcement.Factory.newInstance(new File(args[0]).toURI().toURL(),
					isvCertificate, args[2]);
			System.out.println("activation: " + enforcement.getTokenActivation().toInstant());
			System.out.println("expiry: " + enforcement.getTokenExpiration().toInstant());
			System.out.println("offline: " + enforcement.isTokenUsedOffline());
			System.out.println("authorized by the ISV certificate: " + enforcement.isTokenAuthorizedBy(isvCertificate));

			// verifyAll gives the default set, and any extra argument replaces it as a whole;
			// valueOf needs exact, case-sensitive constant names.
			EnumSet<calreNorVerificationConstants> checks = enforcement.verifyAll();
			if (args.length > 3) {
				checks = EnumSet.noneOf(calreNorVerificationConstants.class);
				for (int i = 3; i < args.length; i++) {
					checks.add(calreNorVerificationConstants.valueOf(args[i]));
				}
			}
			enforcement.validate(checks);

			for (FeatureType feature : enforcement.getFeatures()) {
				System.out.println(feature.getName() + "=" + feature.getValue());
			}
		} catch (LicenseEnforcementException e) {
			// SignatureTest expects this text to be the message followed by a "Details:" line
			// naming the codes.
			System.err.println(e.getLocalizedMessage());
			System.exit(1);
		}
	}
}
