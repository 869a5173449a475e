/*
 * Records the products involved in its inherited products array and uses their list text as its
 * message. One product becomes a one-element array.
 */
package com.ralnoro.util.setinit;

import java.util.Arrays;

public class ProductNotLicensedException extends ProductSetinitException {
  public ProductNotLicensedException(final LeasableProduct product) {
    this(new LeasableProduct[] {product});
  }
  
  public ProductNotLicensedException(final LeasableProduct[] products) {
    super(Arrays.asList(products).toString());
    this.products = products;
  }
}
