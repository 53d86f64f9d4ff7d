package eu.calrenor.api;

import java.util.Date;
import java.util.EnumSet;

public final class TrustedClock {

  private final String[] TRUSTED_URLS = { "https://www.verisign.com",
      "https://encrypted.google.com/", "https://www.amazon.de/",
      "https://www.facebook.com/", "https://www22.verizon.com/",
      "https://www.globalsign.com/", "https://www.globaltrustpoint.com/",
      "https://www.visa.de/", "https://www.paypal.com/" };

  /**
   * 9 URLs * 0.7 = 6.3, truncated to 6 successful responses required.
   */
  private final int REQUIRED_SUCCESSFUL_REQUESTS = (int) (this.TRUSTED_URLS.length * 0.7);

  /**
   * Gathered clocks may spread at most one minute.
   */
  private final long REQUIRED_ACCURACY_IN_MILLI_SECONDS = 1000 * 60 * 1;

  /**
   * Contacts several well known urls to get the current time with http request
   * headers.
   * 
   * @return A date, based on the highest gathered clock. If clocks differ too
   *         much, this might mean that there was some tampering with clocks.
   * @throws LicenseEnforcementException
   *           If an error occurs during validation.
   */
  public final Date getTrustedClock() throws LicenseEnforcementException {
    // Clears results from an earlier call, since the store is static. Two overlapping calls would
    // mix their clocks.
    HttpsTimeGatherer.resetGatheredClocks();
    Thread[] threads = new Thread[this.TRUSTED_URLS.length];
    for (int i = 0; i < this.TRUSTED_URLS.length; i++) {
      HttpsTimeGatherer gatherer = new HttpsTimeGatherer(this.TRUSTED_URLS[i]);
      threads[i] = new Thread(gatherer);
      threads[i].start();
    }
    for (int i = 0; i < threads.length; i++) {
      try {
        // An interrupt is ignored, so the count check below may see fewer clocks than threads
        // started.
        threads[i].join();
      }
      catch (InterruptedException ie) {
      }
    }
    Date[] clocks = HttpsTimeGatherer.getGatheredClocks();
    if (clocks.length < this.REQUIRED_SUCCESSFUL_REQUESTS)
      throw new LicenseEnforcementException(EnumSet
          .of(LicenseEnforcementException.calreNorReturnCodes.UNTRUSTED_CLOCK),
          "Not enough successful requests");
    // clocks is non-empty here because at least REQUIRED_SUCCESSFUL_REQUESTS (6) entries are
    // present.
    Date min = clocks[0];
    Date max = clocks[0];
    for (int i = 0; i < clocks.length; i++) {
      if (clocks[i].before(min)) {
        min = clocks[i];
      }
      if (clocks[i].after(max)) {
        max = clocks[i];
      }
    }
    long timeDifference = max.getTime() - min.getTime();
    if (timeDifference > this.REQUIRED_ACCURACY_IN_MILLI_SECONDS) {
      throw new LicenseEnforcementException(EnumSet
          .of(LicenseEnforcementException.calreNorReturnCodes.UNTRUSTED_CLOCK),
          "Clocks inaccurate.");
    }
    // Returns the latest clock, so an expiry check errs towards treating a license as expired.
    return max;
  }
}
