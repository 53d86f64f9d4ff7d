/*
 * Checked exception raised when a license token cannot be created, with an optional message and
 * cause.
 */
package eu.calrenor.api.utils;

public class TokenCreationException extends Exception {

  private static final long serialVersionUID = 3250089801424862034L;

  public TokenCreationException() {
    super();
  }

  public TokenCreationException(String msg) {
    super(msg);
  }

  /**
   * Passes the exception on as the cause, so callers can still reach the underlying failure.
   */
  public TokenCreationException(String msg, Exception ex) {
    super(msg, ex);
  }

}
