package eu.calrenor.api.utils;

import eu.calrenor.schemas.x2009.x05.license.token.LicenseTokenDocument;
import eu.calrenor.schemas.x2009.x05.lsdl.LicenseDescriptionType;
import eu.calrenor.sla.client.LicenseAgreementClient;
import eu.calrenor.sla.client.exceptions.UserClientFault;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.ogf.graap.wsag.api.client.AgreementClient;

public class TokenFactory {

  private static Logger log = Logger.getLogger(TokenFactory.class);

  /**
   * Creates a license token for a given license description via the calreNor
   * license service.
   * 
   * @param licenseDescriptionType
   *          The LSDL to build the token from.
   * @param licenseServerEpr
   *          The EPR of the calreNor license service.
   * @param clientPropertiesFile
   *          The license agreement client properties file.
   * @return The created license token document.
   * @throws eu.calrenor.api.utils.TokenCreationException
   *           If the token could not be created.
   */
  public static LicenseTokenDocument createToken(
      LicenseDescriptionType licenseDescriptionType, String licenseServerEpr,
      String clientPropertiesFile) throws TokenCreationException {
    // Creating the client, creating the agreement and retrieving the token run in this order,
    // since each step needs the result of the step before.
    LicenseAgreementClient licenseAgreementClient = null;
    try {
      licenseAgreementClient = new LicenseAgreementClient(licenseServerEpr,
          clientPropertiesFile);
    }
    catch (UserClientFault ex) {
      TokenFactory.log.error(ex);
      // The cause is kept only in the message and the log, not chained.
      throw new TokenCreationException(
          "Could not create user client instance: " + ex.getMessage());
    }
    catch (IOException ex) {
      TokenFactory.log.error(ex);
      throw new TokenCreationException(
          "Could not load client properties file.", ex);
    }
    if(TokenFactory.log.isDebugEnabled()) {
        TokenFactory.log.debug("License agreement client instance created.");
    }

    AgreementClient agreementClient = null;
    try {
      agreementClient = licenseAgreementClient
          .createLicenseAgreement(licenseDescriptionType);
    }
    catch (UserClientFault ex) {
      TokenFactory.log.error(ex);
      throw new TokenCreationException("Could not create token: "
          + ex.getMessage());
    }
    if(TokenFactory.log.isDebugEnabled()) {
        TokenFactory.log.debug("Agreement successfully created for a license token.");
    }

    LicenseTokenDocument licenseTokenDocument = null;
    try {
      licenseTokenDocument = licenseAgreementClient
          .retrieveToken(agreementClient);
    }
    catch (UserClientFault ex) {
      // A retrieval fault is only logged: the method then returns null instead of throwing, so
      // callers must check for null. The debug message below is still logged in that case.
      TokenFactory.log.error(ex);
    }
    if(TokenFactory.log.isDebugEnabled()) {
        TokenFactory.log.debug("Successfully retrieved token document.");
    }

    return licenseTokenDocument;
  }

}
