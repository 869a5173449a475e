package com.ralnoro.util.setinit;

/**
 * Base lease, known only by product name. Subclasses decide what renewing, releasing and expiry
 * mean.
 */
public abstract class ProductLease {
  protected String productName;

  /**
   * The product must not be null, because its name is read straight away. The String constructor
   * stores whatever name it is given.
   */
  public ProductLease(final LeasableProduct product) {
    this(product.getProductName());
  }
  
  public ProductLease(final String productName) {
    this.productName = productName; 
  }
  public String getProductName() {
    return productName;
  }

  /**
   * Renew this lease
   * @param duration The duration that you want this product to last for
   * @throws ProductSetinitException
   * @throws ProductNotLicensedException if the product is not licensed.
   * @throws SetinitFileNotFoundException if the setinit file wasn't found
   */
  public abstract void renew(long duration) throws ProductSetinitException;

  /**
   * Release this lease
   * @throws ProductSetinitException
   * @throws ProductNotLicensedException if the product is not licensed.
   * @throws SetinitFileNotFoundException if the setinit file wasn't found
   */
  public abstract void release() throws ProductSetinitException;

  /**
   * Get the number of days that this lease is valid
   * @return The number of days that this lease will be valid, or a negative number if there's no expiration
   * @throws ProductSetinitException
   * @throws ProductNotLicensedException if the product is not licensed.
   * @throws SetinitFileNotFoundException if the setinit file wasn't found
   */
  public abstract long getLeaseExpirationDuration() throws ProductSetinitException;

  /**
   * Ascertain whether the lease is still valid
   * @return true if the lease is still valid, false otherwise
   * @throws ProductSetinitException
   * @throws ProductNotLicensedException if the product is not licensed.
   * @throws SetinitFileNotFoundException if the setinit file wasn't found
   */
  public abstract boolean isValid()  throws ProductSetinitException;


}
