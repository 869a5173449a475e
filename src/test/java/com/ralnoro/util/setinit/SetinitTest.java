/*
 * Tests Setinit.getSetinitValidator and the verifier it returns on generated PROC SETINIT text.
 * The text has SITEINFO data and two EXPIRE statements dated a year after and a year before today.
 * When a URL is needed the text is written to a temp file, and rewriting that file mid-test shows
 * that later queries read the new contents. Expiry cases move the SITEINFO EXPIRE date around
 * today.
 */
package com.ralnoro.util.setinit;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SetinitTest {
  @TempDir
  Path dir;

  /**
   * Builds an uppercased 'DDMONYYYY'D literal; a negative count gives a date in the past.
   */
  private static String sasDate(int yearsFromToday) {
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.YEAR, yearsFromToday);
    return "'" + new SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH).format(calendar.getTime()).toUpperCase() + "'D";
  }

  /**
   * expire is spliced into SITEINFO so a test can add EXPIRE=... or leave it out. BASE and GRAPH
   * share the future date and STAT gets the past one. The lowercase expire exercises
   * case-insensitive keywords.
   */
  private static String setinit(String expire) {
    return "PROC SETINIT RELEASE='9.4';\n"
        + "  SITEINFO NAME='ACME CORP' SITE=70012345 OSNAME='LIN X64'\n"
        + "    RECREATE WARN=30 GRACE=45\n"
        + "    BIRTHDAY='15JAN2024'D " + expire + " PASSWORD=123456789;\n"
        + "  CPU MODEL=' ' MODNUM=' ' SERIAL=' ' NAME=CPU000;\n"
        + "  expire 'BASE' 'GRAPH' " + sasDate(1) + " / CPU=CPU000;\n"
        + "  EXPIRE 'STAT' " + sasDate(-1) + " / CPU=CPU000;\n"
        + "  SAVE; RUN;\n";
  }

  private URL write(String name, String text) throws IOException {
    // Returns a file URL; writing the same name again replaces the contents the verifier will
    // read.
    return Files.writeString(dir.resolve(name), text).toUri().toURL();
  }

  private static Date parse(String sasDate) throws Exception {
    // Strips the opening quote and the closing quote and D, so '15JAN2024'D parses as 15JAN2024,
    // the same date the verifier builds.
    return new SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH).parse(sasDate.substring(1, sasDate.length() - 2));
  }

  @Test
  void verifierFromUrlAndFromStringIsTheBundledClass() throws Exception {
    SetinitVerifierInterface fromUrl = Setinit.getSetinitValidator(write("setinit.sas", setinit("")));
    SetinitVerifierInterface fromString = Setinit.getSetinitValidator(setinit(""));

    // The verifier class must be defined by a Setinit instance acting as class loader, not by the
    // classpath loader.
    assertInstanceOf(Setinit.class, fromUrl.getClass().getClassLoader());
    assertEquals("ACME CORP", fromUrl.getSiteName());
    assertEquals("ACME CORP", fromString.getSiteName());
  }

  @Test
  void siteData() throws Exception {
    // This EXPIRE= lands inside SITEINFO and so sets the site expiration date.
    SetinitVerifierInterface verifier = Setinit.getSetinitValidator(setinit("EXPIRE='31DEC2030'D"));

    assertEquals("ACME CORP", verifier.getSiteName());
    assertEquals(70012345, verifier.getSiteNumber());
    assertEquals("LIN X64", verifier.getOperatingSystem());
    assertEquals(parse("'15JAN2024'D"), verifier.getSystemBirthday());
    assertEquals(30, verifier.getWarningPeriod());
    assertEquals(45, verifier.getGracePeriod());
    assertEquals(parse("'31DEC2030'D"), verifier.getExpirationDate());
  }

  @Test
  void expiredOnlyOncePastTheExpirationDay() throws Exception {
    // A date a year ahead or today stays valid, a year back is expired, and no EXPIRE key at all
    // means not expired.
    assertFalse(Setinit.getSetinitValidator(setinit("EXPIRE=" + sasDate(1))).isExpired());
    assertFalse(Setinit.getSetinitValidator(setinit("EXPIRE=" + sasDate(0))).isExpired());
    assertTrue(Setinit.getSetinitValidator(setinit("EXPIRE=" + sasDate(-1))).isExpired());
    assertFalse(Setinit.getSetinitValidator(setinit("")).isExpired());
  }

  @Test
  void licensedProducts() throws Exception {
    SetinitVerifierInterface verifier = Setinit.getSetinitValidator(setinit(""));

    assertTrue(verifier.isProductLicensed(new LeasableProduct("GRAPH")));
    assertFalse(verifier.isProductLicensed(new LeasableProduct("OR")));
    // STAT counts as licensed although its date is past; only the returned date shows that.
    assertEquals(parse(sasDate(-1)), verifier.getProductExpirationDate(new LeasableProduct("STAT")));
    // Order follows the EXPIRE statements in the text.
    assertEquals("[BASE, GRAPH, STAT]", java.util.Arrays.toString(verifier.getLicensedProducts()));
    assertThrows(ProductNotLicensedException.class,
        () -> verifier.getProductExpirationDate(new LeasableProduct("OR")));
  }

  @Test
  void leasesCarryTheProductExpiration() throws Exception {
    URL location = write("setinit.sas", setinit(""));
    SetinitVerifierInterface verifier = Setinit.getSetinitValidator(location);

    ProductLease[] leases = verifier.leaseProducts(
        new LeasableProduct[] {new LeasableProduct("BASE"), new LeasableProduct("STAT")}, 30);
    assertTrue(leases[0].isValid());
    // BASE's date is a year ahead, so the remaining duration exceeds 360.
    assertTrue(leases[0].getLeaseExpirationDuration() > 360);
    // STAT's past date gives an invalid lease, yet leasing it does not throw.
    assertFalse(leases[1].isValid());
    assertEquals("GRAPH", verifier.leaseProduct(new LeasableProduct("GRAPH"), 30).getProductName());

    ProductNotLicensedException notLicensed = assertThrows(ProductNotLicensedException.class,
        () -> verifier.leaseProducts(new LeasableProduct[] {
            new LeasableProduct("OR"), new LeasableProduct("BASE"), new LeasableProduct("ETS")}, 30));
    // Only the unlicensed names, in request order; BASE is left out.
    assertEquals("[OR, ETS]", notLicensed.getMessage());
    assertEquals(2, notLicensed.getProducts().length);

    // Renew and release succeed while the file still lists BASE and STAT.
    verifier.renewProductLeases(leases, 30);
    verifier.releaseProductLeases(leases);
    // Renaming STAT to OR in the file makes the next renew reread it and reject the STAT lease.
    write("setinit.sas", setinit("").replace("'STAT'", "'OR'"));
    assertEquals("[STAT]", assertThrows(ProductNotLicensedException.class,
        () -> verifier.renewProductLeases(leases, 30)).getMessage());
  }

  @Test
  void setLocationReadsAnotherFileAndAMissingFileFailsOnQuery() throws Exception {
    SetinitVerifierInterface verifier = Setinit.getSetinitValidator(write("a.sas", setinit("")));
    // The new location is read on the next query, here b.sas.
    verifier.setLocation(write("b.sas", setinit("").replace("ACME CORP", "OTHER SITE")));
    assertEquals("OTHER SITE", verifier.getSiteName());

    // Pointing at a missing file does not throw; each later query does.
    verifier.setLocation(dir.resolve("missing.sas").toUri().toURL());
    assertThrows(SetinitFileNotFoundException.class, verifier::getSiteName);
    assertThrows(SetinitFileNotFoundException.class,
        () -> verifier.isProductLicensed(new LeasableProduct("BASE")));

    // A missing file given at creation is likewise reported only when the verifier is queried.
    SetinitVerifierInterface missing = Setinit.getSetinitValidator(dir.resolve("none.sas").toUri().toURL());
    assertThrows(SetinitFileNotFoundException.class, missing::isExpired);
  }
}
