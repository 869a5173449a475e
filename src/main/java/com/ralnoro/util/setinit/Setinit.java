package com.ralnoro.util.setinit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Class loader that inflates a bundled compressed resource and defines classes from the index
 * inside it. Names it cannot find are left to the parent.
 */
public final class Setinit extends ClassLoader {
  /**
   * Loaded once and shared by all callers. It is written only inside the synchronized
   * loadSetinitVerifierClass.
   */
  static Class<?> verifierClass;

  /**
   * Retrieve a SetinitFileVerifier loaded from the bundled resource.
   * @param location Location of the setinit file on the system
   * @return The SetinitFileVerifier for use.
   * @throws ClassNotFoundException
   * @throws IOException
   * @throws Exception
   */
  public static SetinitVerifierInterface getSetinitValidator(
      URL location
  ) throws ClassNotFoundException, IOException, Exception {
    // A failure inside the privileged block is unwrapped, so the caller sees the underlying
    // exception.
    try {
      loadSetinitVerifierClass();

      // The loaded class needs a public constructor taking a URL, and it must implement
      // SetinitVerifierInterface, or this lookup or the cast fails.
      Constructor<?> constructor = verifierClass.getConstructor(
          new Class[] {URL.class});

      SetinitVerifierInterface verifier =
        (SetinitVerifierInterface)constructor.newInstance(
            new Object[] { location });

      return verifier;
    } 
    catch (PrivilegedActionException e) { throw ((Exception)e.getException());}
  }
  
  private static synchronized void loadSetinitVerifierClass()
  throws PrivilegedActionException,
         ClassNotFoundException {
    // The check and the assignment both run under the class lock, so concurrent first calls load
    // the class only once.
    if (null == verifierClass) {
      ClassLoader loader = (ClassLoader) AccessController.doPrivileged(
          new PrivilegedExceptionAction<Object>() {
            public Object run()
            throws ClassNotFoundException, IOException {
              try {

                // A missing resource or a failed connection gives null bytes. That is reported as
                // ClassNotFoundException, the same as a resource that does not inflate.
                URL url =Setinit.class.getResource("res/setinit");
                byte[] bytes = getBytes(url);
                
                if (bytes == null) {
                  throw new ClassNotFoundException("Setinit");
                } else {
                  Setinit setinit = new Setinit(
                      Setinit.class.getClassLoader(),
                      bytes
                  );
                  return setinit;
                }
              } catch (DataFormatException e) {
                throw new ClassNotFoundException("Setinit");
              }
            }
          }
      );

      // loadClass asks the parent first, so a class with this name visible to the parent wins over
      // the bundled one.
      verifierClass = loader.loadClass(
          "com.ralnoro.util.setinit.SetinitFileVerifier"
      );
    }
  }

  /**
   * Retrieve a SetinitFileVerifier loaded from the bundled resource.
   * @param setinitString Contents of the setinit file
   * @return The SetinitFileVerifier for use.
   * @throws ClassNotFoundException
   * @throws IOException
   * @throws Exception
   */
  public static SetinitVerifierInterface getSetinitValidator(
      String setinitString
  ) throws ClassNotFoundException, IOException, Exception {
    try {
      loadSetinitVerifierClass();
      // Same as the URL overload, but needs a public constructor taking a String.
      Constructor<?> constructor = verifierClass.getConstructor(
          new Class[] {String.class});

      SetinitVerifierInterface verifier =
        (SetinitVerifierInterface)constructor.newInstance(
            new Object[] { setinitString });

      return verifier;
    } catch (PrivilegedActionException e) { throw ((Exception)e.getException());}
  }
  
  private static byte[] getBytes(URL url) throws IOException {
    if (url == null) return null;
    InputStream in = null;
    URLConnection connection;

    try {
      connection = url.openConnection();
      in = connection.getInputStream();
    } catch (Exception e) {
      return null;
    }

    //Read all data from the file
    int len = connection.getContentLength();
    byte[] data;

    try {
      // When the length is known, read exactly that many bytes and fail if the stream ends early.
      if (len != -1) {
        // Reading from a known length stream
        data = new byte[len];
        int n;
        while (len > 0 && (n = in.read(data, data.length - len, len)) != -1) {
          len -= n;
        }
        if (len != 0)
          throw new IOException("unexpected EOF");
      } else {
        // Reading from an unknown length stream
        data = new byte[1024];
        int total = 0;
        while ((len = in.read(data, total, data.length - total)) != -1) {
          total += len;
          // The buffer doubles whenever it fills (1024, 2048, 4096) and is trimmed to exactly
          // total bytes afterwards.
          if (total >= data.length) {
            byte[] tmp = new byte[total * 2];
            System.arraycopy(data, 0, tmp, 0, total);
            data = tmp;
          }
        }
        if (total != data.length) {
          byte[] tmp = new byte[total];
          System.arraycopy(data, 0, tmp, 0, total);
          data = tmp;
        }
      }

      return data;

    } finally {
      // The stream is closed even when reading throws.
      if (in != null) {
        in.close();
      }
    }
  }
  
  //
  // The inflated memory-image of the bundled resource.
  //
  private byte[]    database;
  /**
   * Each stored number takes 8 bytes. An index entry holds two of them, 16 bytes.
   */
  private static final int DATA_SIZE       = 8;
  private static final int DATA_ARRAY_SIZE = 16;

  //
  // The class-loader. We store the class-loader we are an extension of
  // and delegate to the parent if we cannot find the class in our space.
  //
  protected Setinit(final ClassLoader parent, final byte[] bytes)
    throws DataFormatException, IOException {
    super(parent);

    Inflater inflater = new Inflater();
    inflater.setInput(bytes);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] data = new byte[1024];
    do {
      // Inflate until the stream reports its end, so database holds the whole image before any
      // lookup.
      int len = inflater.inflate(data);
      if (len != 0) out.write(data, 0, len);
    } while (!inflater.finished());
    database = out.toByteArray();
    out.close();
  }
  
  //
  // Get an integer from the memory-stream.
  //
  private int getValue(final int index) {
    // Reads eight bytes big-endian, but int arithmetic shifts the first four out. Only bytes
    // index+4 to index+7 decide the value, so ... 00 00 01 00 gives 256.
    return ((((((((((((((database[index] & 0xff) << 8) +
                       (database[index + 1] & 0xff)) << 8) +
                     (database[index + 2] & 0xff)) << 8) +
                   (database[index + 3] & 0xff)) << 8) +
                 (database[index + 4] & 0xff)) << 8) +
               (database[index + 5] & 0xff)) << 8) +
             (database[index + 6] & 0xff)) << 8) +
           (database[index + 7] & 0xff);
  }

  //
  // Class find method. We look for all class-names and only look into
  // memory when we have a match.
  //
  @Override
  protected Class<?> findClass(final String className) {
    // Byte 0 is the class count. It is read as a signed byte, so only 0 to 127 entries are
    // searched.
    int numClasses = database[0];
    Class<?> clazz;
    int classNameOffset, classDataOffset;
    int len, dataLen;
    int i;

    //
    // Search all class entries.
    //
    for (i = 0; i < numClasses; i ++) {
      // The index starts at byte 1, and entry i holds the name offset and then the data offset.
      // For example, entry 2 uses bytes 33-40 and 41-48.
      int offset = i * DATA_ARRAY_SIZE + DATA_SIZE / 8;
      classNameOffset = getValue(offset);
      classDataOffset = getValue(offset + DATA_SIZE);

      //
      // Get the length of the class name.
      //
      for (len = 0; len < database.length - classNameOffset; len ++)
        if (database[len + classNameOffset] == 0)
          break; // Break out at end of String.
      
      // Are we hitting the end of our database?
      if (len > database.length - classNameOffset)
        throw new ClassFormatError();
      // The name ends at the first zero byte and is decoded with the platform default charset.
      String name = new String(database, classNameOffset, len);

      //
      // If this is the class we are searching for, then define it.
      //
      if (name.equals(className)) {
        int dataOffset = classDataOffset;
        // At the data offset, an 8-byte length comes before the class bytes.
        dataLen = getValue(classDataOffset);
        // Defined with this loader's own protection domain and linked before it is returned. A
        // name with no entry gives null rather than an exception.
        clazz = defineClass(name, database, dataOffset + DATA_SIZE, dataLen,
                            getClass().getProtectionDomain());
        resolveClass(clazz);
        return clazz;
      }
    }

    //
    // If we get here then we cannot find the class.
    //
    return null;
  }
}
