/*
 * Represents a lease whose expiry is a fixed date given at construction. Renewing or releasing it
 * leaves it unchanged, and validity comes from comparing the local day numbers of now and that
 * date.
 */
package com.ralnoro.util.setinit;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class FileProductLease extends ProductLease {
  private Date expirationDate;

  public FileProductLease(final LeasableProduct product, final Date expirationDate) {
    super(product);
    this.expirationDate = expirationDate;
  }
  
  public FileProductLease(final String productName, final Date expirationDate) {
    super(productName);
    this.expirationDate = expirationDate;
  }

  public void renew(long duration) throws ProductSetinitException {
    //Does nothing
  }
  
  public void release() throws ProductSetinitException {
    //Does nothing
  }

  public long getLeaseExpirationDuration() throws ProductSetinitException {
    if (expirationDate != null) {
      Date today = new Date();
      double todayDate = javaDateToSASDate(today.getTime());
      double expireDate = javaDateToSASDate(expirationDate.getTime());
      
      // Both dates are whole local day numbers, so 22005 minus 22000 gives 5. An expiry later
      // today gives 0, so the lease still counts as valid.
      return (long)(expireDate - todayDate);
    } else {
      // A null expiration date yields -1, which isValid reports as invalid.
      return -1;
    }
  }

  public boolean isValid() throws ProductSetinitException {
    return getLeaseExpirationDuration() >= 0;
  }
  
  private static double javaDateToSASDate(long date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date(date));
    // Shifting by the zone and DST offsets makes day boundaries fall at local midnight.
    date = date + TimeZone.getDefault().getRawOffset()
        + cal.get(Calendar.DST_OFFSET);
    return Math.floor(((double) date / 86400000) + 3653);
  }
}
