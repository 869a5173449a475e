/*
 * Base checked exception for setinit failures. Products stays null unless a subclass assigns it,
 * and getProducts returns that same array.
 */
package com.ralnoro.util.setinit;

public class ProductSetinitException extends Exception {
  protected LeasableProduct[] products;
  
  public ProductSetinitException() {
    super();
  }
  public ProductSetinitException(final String reason) {
    super(reason);
  }
  
  public LeasableProduct[] getProducts() {
    return products;
  }
}
