package com.ralnoro.util.setinit;

/**
 * A product that can be licensed and leased, known by its name.
 */
public class LeasableProduct {
  private String productName;

  public LeasableProduct(final String productName) {
    this.productName = productName;
  }

  public String getProductName() {
    return productName;
  }

  /**
   * Only the bare name, so a printed array of products reads [BASE, GRAPH].
   */
  public String toString() {
    return productName;
  }
}
