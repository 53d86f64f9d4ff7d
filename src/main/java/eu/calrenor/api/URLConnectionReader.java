package eu.calrenor.api;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class URLConnectionReader {
  /**
   * Performs an HTTP GET request and returns the response body.
   * 
   * @param url
   *          The URL to request.
   * @return The response body, each line terminated by a newline.
   * @throws Exception
   *           If the request fails.
   */
  public static String doHTTPGetRequest(String url) throws Exception {
    URL dest = new URL(url);
    // Has no timeout set, so a stalled server blocks this call.
    URLConnection uc = dest.openConnection();
    BufferedReader in = new BufferedReader(new InputStreamReader(uc
        .getInputStream()));
    String output = "";
    String inputLine;
    while ((inputLine = in.readLine()) != null)
      output += inputLine + "\n";
    in.close();
    return output;
  }
}
