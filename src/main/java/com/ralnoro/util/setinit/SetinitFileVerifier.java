/*
 * Answers licence queries from PROC SETINIT text, taken from setinitString when it is set and
 * otherwise fetched from location. Every getter and licence check starts with load, either
 * directly or through checkLicensed. load clears all parsed state, splits the text into
 * ';'-terminated token lists and passes each one to readStatement. readStatement sends SITEINFO
 * pairs to readSiteInfo and fills productExpirationDates from EXPIRE statements. Lease methods
 * first require every named product to be in that map and throw ProductNotLicensedException
 * listing the missing ones.
 */
package com.ralnoro.util.setinit;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Verifier that verifies products based on a PROC SETINIT file.
 * Setinit loads it from the bundled resource res/setinit with a class loader
 * of its own, so it reaches the other classes only through public members.
 * The file is read again on every query.
 */
public class SetinitFileVerifier implements SetinitVerifierInterface {
  // A quoted name or date literal ('31DEC2030'D), a separator or a word.
  private static final Pattern TOKEN =
    Pattern.compile("'[^']*'[Dd]?|[=/;]|[^\\s=/;']+");

  /**
   * load reads setinitString whenever it is non-null and only otherwise opens location;
   * setLocation nulls the string so the URL takes effect.
   */
  private URL location;
  private String setinitString;

  /**
   * Overwritten by each load; each stays null or zero when the text lacks its SITEINFO key.
   */
  private String siteName;
  private int siteNumber;
  private String operatingSystem;
  private int warningPeriod;
  private int gracePeriod;
  private Date systemBirthday;
  private Date expirationDate;
  /**
   * Maps a product name to its EXPIRE date in first-seen order, which getLicensedProducts keeps. A
   * later EXPIRE for the same name replaces the date but keeps the position; the map is null until
   * the first load.
   */
  private Map<String, Date> productExpirationDates;

  public SetinitFileVerifier(final URL location) {
    this.location = location;
  }

  public SetinitFileVerifier(final String setinitString) {
    this.setinitString = setinitString;
  }

  //-----------PRODUCT LEASING METHODS-----------------------//

  public ProductLease leaseProduct(final LeasableProduct product, final long length) throws ProductSetinitException {
    // Wraps the one product in an array so a single lease gets the same licence check and
    // exception.
    return leaseProducts(new LeasableProduct[] {product}, length)[0];
  }

  /**
   * All names are checked before any lease is built, so one unlicensed product yields no leases at
   * all rather than a partial array.
   */
  public ProductLease[] leaseProducts(final LeasableProduct[] products, final long length) throws ProductSetinitException {
    String[] productNames = new String[products.length];
    for (int i = 0; i < products.length; i++) {
      productNames[i] = products[i].getProductName();
    }
    checkLicensed(productNames);

    ProductLease[] leases = new ProductLease[products.length];
    for (int i = 0; i < products.length; i++) {
      // Each lease takes the product's own EXPIRE date from the map that checkLicensed has just
      // rebuilt.
      leases[i] = new FileProductLease(products[i], productExpirationDates.get(productNames[i]));
    }
    return leases;
  }

  /**
   * Rereads the source first, so a lease whose product was since removed from the file fails here
   * and no lease in the array is renewed.
   */
  public void renewProductLeases(final ProductLease[] leases, final long length) throws ProductSetinitException {
    String[] productNames = new String[leases.length];
    for (int i = 0; i < leases.length; i++) {
      productNames[i] = leases[i].getProductName();
    }
    checkLicensed(productNames);

    for (ProductLease lease : leases) {
      lease.renew(length);
    }
  }

  /**
   * Calls no load, so releasing never reads the setinit source.
   */
  public void releaseProductLeases(final ProductLease[] leases) throws ProductSetinitException {
    for (ProductLease lease : leases) {
      lease.release();
    }
  }

  /**
   * Only presence in an EXPIRE statement counts; a product whose date has passed still gives true.
   */
  public boolean isProductLicensed(final LeasableProduct product) throws ProductSetinitException {
    load();
    return productExpirationDates.containsKey(product.getProductName());
  }

  /**
   * An unknown name throws ProductNotLicensedException rather than returning null.
   */
  public Date getProductExpirationDate(final LeasableProduct product) throws ProductSetinitException {
    checkLicensed(new String[] {product.getProductName()});
    return productExpirationDates.get(product.getProductName());
  }

  /**
   * Builds fresh product objects from the map keys, in EXPIRE order: BASE, GRAPH, STAT for the
   * test file.
   */
  public LeasableProduct[] getLicensedProducts() throws ProductSetinitException {
    load();
    List<LeasableProduct> products = new ArrayList<LeasableProduct>();
    for (String productName : productExpirationDates.keySet()) {
      products.add(new LeasableProduct(productName));
    }
    return products.toArray(new LeasableProduct[products.size()]);
  }

  //-----------DATA RETRIEVAL METHODS-----------------------//

  public String getSiteName() throws ProductSetinitException {
    // Each getter reparses the whole source, so it reflects edits to the file and throws
    // SetinitFileNotFoundException when the URL can't be read.
    load();
    return siteName;
  }

  public int getSiteNumber() throws ProductSetinitException {
    load();
    return siteNumber;
  }

  public Date getExpirationDate() throws ProductSetinitException {
    load();
    return expirationDate;
  }

  public int getGracePeriod() throws ProductSetinitException {
    load();
    return gracePeriod;
  }

  public int getWarningPeriod() throws ProductSetinitException {
    load();
    return warningPeriod;
  }

  public Date getSystemBirthday() throws ProductSetinitException {
    load();
    return systemBirthday;
  }

  public String getOperatingSystem() throws ProductSetinitException {
    load();
    return operatingSystem;
  }

  public boolean isExpired() throws ProductSetinitException {
    // Without an EXPIRE key in SITEINFO, expirationDate stays null and the site counts as not
    // expired.
    load();
    // Counted in whole days as a lease counts them: good on the expiration day itself.
    return expirationDate != null && !new FileProductLease(siteName, expirationDate).isValid();
  }

  /**
   * Only swaps the source; nothing is read until the next query, so a missing file is reported
   * then and not here.
   */
  public void setLocation(final URL locationPath) throws ProductSetinitException {
    this.location = locationPath;
    this.setinitString = null;
  }

  //-----------READING THE SETINIT FILE-----------------------//

  private void checkLicensed(final String[] productNames) throws ProductSetinitException {
    // Collects every missing name in request order, so one exception lists them all: asking for
    // OR, BASE, ETS reports OR and ETS.
    load();
    List<LeasableProduct> notLicensed = new ArrayList<LeasableProduct>();
    for (String productName : productNames) {
      if (!productExpirationDates.containsKey(productName)) {
        notLicensed.add(new LeasableProduct(productName));
      }
    }
    if (!notLicensed.isEmpty()) {
      throw new ProductNotLicensedException(
          notLicensed.toArray(new LeasableProduct[notLicensed.size()]));
    }
  }

  private void load() throws ProductSetinitException {
    String text = setinitString;
    if (text == null) {
      // ISO-8859-1 maps each byte to one char, so decoding cannot fail on any byte sequence.
      try (InputStream in = location.openStream()) {
        text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
      } catch (IOException e) {
        // Any read failure, a missing file included, becomes this exception with the URL as its
        // reason.
        throw new SetinitFileNotFoundException(location.toString());
      }
    }

    // Reset before parsing so values from an earlier load can't survive once the file stops
    // setting them.
    siteName = null;
    operatingSystem = null;
    siteNumber = warningPeriod = gracePeriod = 0;
    systemBirthday = expirationDate = null;
    // A fresh map on each load, so products dropped from the file disappear.
    productExpirationDates = new LinkedHashMap<String, Date>();

    // Statements end at ';'
    List<String> statement = new ArrayList<String>();
    Matcher matcher = TOKEN.matcher(text);
    // Tokens after the last ';' never reach readStatement.
    while (matcher.find()) {
      if (matcher.group().equals(";")) {
        readStatement(statement);
        statement.clear();
      } else {
        statement.add(matcher.group());
      }
    }
  }

  private void readStatement(final List<String> statement) throws ProductSetinitException {
    // Back-to-back semicolons give empty statements, which are skipped.
    if (statement.isEmpty()) return;
    // Only the first token, in any case, picks the branch; PROC, CPU, SAVE and RUN statements
    // match neither and are ignored.
    String keyword = statement.get(0);

    if (keyword.equalsIgnoreCase("SITEINFO")) {
      // KEY=VALUE pairs; flags such as RECREATE stand alone
      for (int i = 1; i + 2 < statement.size(); i++) {
        // A pair is KEY, '=' and VALUE at i, i+1 and i+2. For SITEINFO NAME='ACME CORP'
        // SITE=70012345, the NAME pair is read at i=1 and the SITE pair at i=4. A trailing KEY=
        // with no value is never read.
        if (statement.get(i + 1).equals("=")) {
          readSiteInfo(statement.get(i), statement.get(i + 2));
        }
      }
    } else if (keyword.equalsIgnoreCase("EXPIRE")) {
      // 'PRODUCT' ... 'ddMONyyyy'D, possibly repeated, then / CPU=...
      List<String> productNames = new ArrayList<String>();
      // Names gather until a date literal closes the group, and every gathered name gets that
      // date, so 'BASE' 'GRAPH' followed by one date gives both the same date.
      for (String token : statement.subList(1, statement.size())) {
        // The CPU list after '/' is not read.
        if (token.equals("/")) break;
        // Needs a quoted token ending in D or d; anything else is taken as a product name.
        if (token.matches("'.*'[Dd]")) {
          Date date = toDate(token);
          for (String productName : productNames) {
            productExpirationDates.put(productName, date);
          }
          productNames.clear();
        } else {
          // Names still gathered when '/' or the end arrives get no map entry.
          productNames.add(unquote(token));
        }
      }
    }
  }

  private void readSiteInfo(final String key, final String value) throws ProductSetinitException {
    if (key.equalsIgnoreCase("NAME")) {
      // unquote strips the quotes: 'ACME CORP' gives ACME CORP.
      siteName = unquote(value);
    } else if (key.equalsIgnoreCase("SITE")) {
      // SITE may be quoted or bare; a non-number throws NumberFormatException, not a
      // ProductSetinitException.
      siteNumber = Integer.parseInt(unquote(value));
    } else if (key.equalsIgnoreCase("OSNAME")) {
      operatingSystem = unquote(value);
    } else if (key.equalsIgnoreCase("WARN")) {
      // WARN and GRACE skip unquote, so only bare integers such as WARN=30 parse.
      warningPeriod = Integer.parseInt(value);
    } else if (key.equalsIgnoreCase("GRACE")) {
      gracePeriod = Integer.parseInt(value);
    } else if (key.equalsIgnoreCase("BIRTHDAY")) {
      systemBirthday = toDate(value);
    } else if (key.equalsIgnoreCase("EXPIRE")) {
      expirationDate = toDate(value);
    }
  }

  private static String unquote(final String token) {
    // Keeps the text between the first quote and the last one, dropping a trailing D: '31DEC2030'D
    // gives 31DEC2030.
    return token.startsWith("'") ? token.substring(1, token.lastIndexOf('\'')) : token;
  }

  private static Date toDate(final String token) throws ProductSetinitException {
    try {
      // A new formatter on each call because SimpleDateFormat is not thread-safe. Locale.ENGLISH
      // lets DEC parse whatever the default locale is. The result is midnight in the default time
      // zone, and any text after a valid date is ignored.
      return new SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH).parse(unquote(token));
    } catch (ParseException e) {
      throw new ProductSetinitException("Not a date: " + token);
    }
  }
}
