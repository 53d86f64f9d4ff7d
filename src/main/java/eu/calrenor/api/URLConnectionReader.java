package eu.calrenor.api;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class URLConnectionReader {
  private static final int TIMEOUT_MILLIS = 10000;

  /**
   * Performs an HTTP GET request and returns the response body.
   * 
   * @param url
   *          The URL to request.
   * @return The response body, each line terminated by a newline.
   * @throws Exception
   *           If the request fails or the server does not answer within the
   *           timeout.
   */
  public static String doHTTPGetRequest(String url) throws Exception {
    URL dest = new URL(url);
    // A stalled server makes this call fail after the timeout.
    URLConnection uc = dest.openConnection();
    uc.setConnectTimeout(TIMEOUT_MILLIS);
    uc.setReadTimeout(TIMEOUT_MILLIS);
    String output = "";
    try (BufferedReader in = new BufferedReader(new InputStreamReader(uc
        .getInputStream()))) {
      String inputLine;
      while ((inputLine = in.readLine()) != null)
        output += inputLine + "\n";
    }
    return output;
  }
}
