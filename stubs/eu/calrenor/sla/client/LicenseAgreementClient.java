// Stand-in for the licence service's client, which cannot be had here: it
// checks its arguments as a client would, but the licence service always refuses.
package eu.calrenor.sla.client;

import eu.calrenor.schemas.x2009.x05.license.token.LicenseTokenDocument;
import eu.calrenor.schemas.x2009.x05.lsdl.LicenseDescriptionType;
import eu.calrenor.sla.client.exceptions.UserClientFault;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.ogf.graap.wsag.api.client.AgreementClient;

public class LicenseAgreementClient {

  private final Properties properties = new Properties();

  private final URL licenseServerEpr;

  /**
   * @param licenseServerEpr
   *          The EPR of the licence service.
   * @param clientPropertiesFile
   *          The client properties file.
   * @throws IOException
   *           If the properties file cannot be loaded.
   * @throws UserClientFault
   *           If the EPR is not a URL.
   */
  public LicenseAgreementClient(String licenseServerEpr,
      String clientPropertiesFile) throws UserClientFault, IOException {
    try (InputStream in = new FileInputStream(clientPropertiesFile)) {
      properties.load(in);
    }
    try {
      this.licenseServerEpr = new URL(licenseServerEpr);
    }
    catch (MalformedURLException ex) {
      throw new UserClientFault("Invalid licence server EPR: " + ex.getMessage());
    }
  }

  public AgreementClient createLicenseAgreement(
      LicenseDescriptionType licenseDescription) throws UserClientFault {
    throw new UserClientFault("The licence service at " + licenseServerEpr
        + " refused the agreement.");
  }

  public LicenseTokenDocument retrieveToken(AgreementClient agreementClient)
      throws UserClientFault {
    throw new UserClientFault("The licence service at " + licenseServerEpr
        + " refused the token.");
  }

}
