/*
 * Setinit error carrying a reason; the verifier throws it with the unreadable URL.
 */
package com.ralnoro.util.setinit;

public class SetinitFileNotFoundException extends ProductSetinitException {
  public SetinitFileNotFoundException(final String reason) {
    super(reason);
  }
}
