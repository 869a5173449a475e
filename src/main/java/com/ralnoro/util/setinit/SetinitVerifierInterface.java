package com.ralnoro.util.setinit;

import java.net.URL;
import java.util.Date;

/**
 * Setinit creates implementations through a public constructor taking a URL or a String. Whichever
 * getSetinitValidator overload is used needs the matching constructor.
 */
public interface SetinitVerifierInterface {
  
  //-----------PRODUCT LEASING METHODS-----------------------//
  
  /**
   * Lease a product for a particular length of time
   * @param product Product to Lease
   * @param length Length of time to lease this product for
   * @return A ProductLease instance
   * @throws ProductSetinitException
   */
  public ProductLease leaseProduct(final LeasableProduct product, final long length) throws ProductSetinitException;
  
  /**
   * Lease products for a particular length of time
   * @param products Products to Lease
   * @param length Length of time to lease these products for
   * @return An array of ProductLease instances
   * @throws ProductSetinitException
   */
  public ProductLease[] leaseProducts(final LeasableProduct[] products, final long length) throws ProductSetinitException;

  /**
   * Renew these leases
   * @param leases The leases to renew
   * @param length The duration that you want these products to last for
   * @throws ProductSetinitException
   * @throws ProductNotLicensedException if the product is not licensed.
   * @throws SetinitFileNotFoundException if the setinit file wasn't found
   */
  public void renewProductLeases(final ProductLease[] leases, final long length) throws ProductSetinitException;

  /**
   * Release these leases
   * @param leases The leases to release
   * @throws ProductSetinitException
   * @throws ProductNotLicensedException if the product is not licensed.
   * @throws SetinitFileNotFoundException if the setinit file wasn't found
   */
  public void releaseProductLeases(final ProductLease[] leases) throws ProductSetinitException;

  /**
   * Report whether a product is licensed
   * @param product Product to check.
   * @return true if it is licensed, false otherwise
   * @throws SetinitFileNotFoundException if the setinit file can't be found
   */
  public boolean isProductLicensed(final LeasableProduct product) throws ProductSetinitException;

  /**
   * Get the expiration date for this product
   * @param product Product to check.
   * @return The expiration date, or null if it doesn't expire.
   * @throws SetinitFileNotFoundException if the setinit file can't be found
   */
  public Date getProductExpirationDate(final LeasableProduct product) throws ProductSetinitException;

  /**
   * Get the list of all products that are licensed.
   * @return An array of licensed products.
   * @throws SetinitFileNotFoundException if the setinit file can't be found
   */
  public LeasableProduct[] getLicensedProducts() throws ProductSetinitException;

  //-----------DATA RETRIEVAL METHODS-----------------------//
  /**
   * Get the name of the site that this key has been licensed for
   * @return The name of the site to which this key has been licensed
   * @throws SetinitFileNotFoundException 
   * @throws ProductSetinitException 
   */
  public String getSiteName() throws ProductSetinitException;

  /**
   * Get the number of the site to which this key has been licensed
   * @return The number of the site to which this key has been licensed
   * @throws SetinitFileNotFoundException 
   * @throws ProductSetinitException 
   */
  public int getSiteNumber() throws ProductSetinitException;

  /**
   * Get the expiration date for this set of licenses.
   * If there's no expiration, returns null.
   * @return The expiration date to the set of licenses, or null if it
   *    doesn't expire.
   * @throws SetinitFileNotFoundException 
   * @throws ProductSetinitException 
   */
  public Date getExpirationDate() throws ProductSetinitException;

  /**
   * Get the grace period for this set of licenses
   * @return The grace period for this set of licenses.
   * @throws ProductSetinitException 
   * @throws SetinitFileNotFoundException 
   */
  public int getGracePeriod() throws ProductSetinitException;

  /**
   * Get the warning period for this set of licenses
   * @return The warning period for this set of licenses.
   * @throws ProductSetinitException 
   * @throws SetinitFileNotFoundException 
   */
  public int getWarningPeriod() throws ProductSetinitException;

  /**
   * Get the system birthday.
   * @return The system birthday.
   * @throws ProductSetinitException 
   * @throws SetinitFileNotFoundException 
   */
  public Date getSystemBirthday() throws ProductSetinitException;

  /**
   * Get the operating system to which
   * this set of licenses has been specified for.
   * @return The operating system.
   * @throws ProductSetinitException 
   * @throws SetinitFileNotFoundException 
   */
  public String getOperatingSystem() throws ProductSetinitException;

  /**
   * Report whether the license has expired.
   * 
   * @return true if the license has expired
   * @throws ProductSetinitException 
   * @throws SetinitFileNotFoundException 
   */
  public boolean isExpired() throws ProductSetinitException;

  /**
   * Configure this verifier for the setinit file at the given location.
   * 
   * @param locationPath URL to the setinit file
   */
  public void setLocation(final URL locationPath) throws ProductSetinitException;
}
