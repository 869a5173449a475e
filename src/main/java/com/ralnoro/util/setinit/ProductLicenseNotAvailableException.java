/*
 * Carries the affected products, and its message is their list form. The single-product
 * constructor wraps its argument in a one-element array.
 */
package com.ralnoro.util.setinit;

import java.util.Arrays;

public class ProductLicenseNotAvailableException extends ProductSetinitException {
  public ProductLicenseNotAvailableException(final LeasableProduct product) {
    this(new LeasableProduct[] {product});
  }
  
  public ProductLicenseNotAvailableException(final LeasableProduct[] products) {
    super(Arrays.asList(products).toString());
    this.products = products;
  }
}
