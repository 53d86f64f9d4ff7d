package eu.calrenor.api;

import java.util.Date;
import java.util.Vector;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * This class provides a way to get the time from well known https servers.
 * 
 */
public final class HttpsTimeGatherer implements Runnable {

  private static final int TIMEOUT_MILLIS = 10000;

  private String url;

  /**
   * Shared by every instance, so one round of gathering collects the results of all threads into
   * one list; it must be reset before each round.
   */
  private static Vector<Date> gatheredClocks;

  static {
    gatheredClocks = new Vector<Date>();
  }

  /**
   * Constructs an HttpsTimeGatherer.
   * 
   * @param url
   *          The URL to get the time from.
   */
  public HttpsTimeGatherer(String url) {
    this.url = url;
  }

  /**
   * Performs the actual time gathering and stores the gathered times in
   * gatheredClocks.
   */
  public void run() {
    this.getTimeFromHttpsUrl();
  }

  /**
   * Contacts the URL specified in the constructor to get the current time.
   */
  private void getTimeFromHttpsUrl() {
    // A new client per call, so concurrent gatherers share no connection state.
    HttpClient http_client = new HttpClient();
    // A server that does not answer within the timeout contributes no clock.
    http_client.getHttpConnectionManager().getParams().setConnectionTimeout(TIMEOUT_MILLIS);
    http_client.getHttpConnectionManager().getParams().setSoTimeout(TIMEOUT_MILLIS);
    GetMethod http_get = new GetMethod(this.url);
    Date date = null;
    try {
      http_client.executeMethod(http_get);
      // Throws if the response has no Date header; the catch turns that into no clock. The
      // deprecated Date(String) constructor parses the header text.
      date = new Date(http_get.getResponseHeader("Date").getValue());
    }
    catch (Exception e) {
      // a failed request simply contributes no clock
      return;
    }
    finally {
      // Adds the clock in finally only when a date was parsed, so a request that failed after
      // parsing still counts; the connection is always released.
      if (date != null) this.addClock(date);
      http_get.releaseConnection();
    }
  }

  /**
   * Synchronized method to add a clock to the results.
   * 
   * @param date
   *          The time gathered.
   */
  private synchronized void addClock(Date date) {
    gatheredClocks.add(date);
  }

  /**
   * Resets gatheredClocks.
   */
  public final static void resetGatheredClocks() {
    gatheredClocks.clear();
  }

  /**
   * Returns a copy of the gatheredClocks Vector to avoid synchronization
   * problems with multiple threads.
   * 
   * @return The gathered times.
   */
  public final static Date[] getGatheredClocks() {
    // Size is read again in the loop; a clock added between the two reads could overflow the
    // array. Callers read only after joining all threads.
    Date[] result = new Date[gatheredClocks.size()];
    for (int i = 0; i < gatheredClocks.size(); i++)
      result[i] = gatheredClocks.get(i);
    return result;
  }

}
