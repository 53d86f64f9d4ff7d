// Stand-in for the licence service client's fault, which cannot be had here.
package eu.calrenor.sla.client.exceptions;

/**
 * Thrown when the licence service client fails.
 */
public class UserClientFault extends Exception {

  private static final long serialVersionUID = 1L;

  public UserClientFault(String msg) {
    super(msg);
  }

}
