import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * Build step (process-classes): packs the compiled SetinitFileVerifier*.class
 * into the resource com/ralnoro/util/setinit/res/setinit in the format that
 * Setinit.findClass reads, then removes the class files so that Setinit's own
 * class loader, not its parent, defines the verifier.
 * Inflated format: byte 0 the number of classes; per class the offsets of its
 * name and of its data (8 bytes each, big-endian); each name ending with a 0
 * byte; each class data as its 8-byte length followed by the class file.
 * Usage: java src/build/PackSetinit.java target/classes
 */
public class PackSetinit {
  public static void main(String[] args) throws IOException {
    Path dir = Paths.get(args[0], "com", "ralnoro", "util", "setinit");
    List<Path> classFiles = new ArrayList<Path>();
    try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "SetinitFileVerifier*.class")) {
      for (Path file : files) {
        classFiles.add(file);
      }
    }
    // Fail the build rather than pack an empty resource and delete nothing.
    if (classFiles.isEmpty()) {
      throw new IOException("No SetinitFileVerifier class in " + dir);
    }

    ByteArrayOutputStream names = new ByteArrayOutputStream();
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(data);
    long[] nameOffsets = new long[classFiles.size()];
    long[] dataOffsets = new long[classFiles.size()];
    for (int i = 0; i < classFiles.size(); i++) {
      String fileName = classFiles.get(i).getFileName().toString();
      // Name offsets count from the start of the names block; the header size is added when
      // writing.
      nameOffsets[i] = names.size();
      // The binary name comes from the file name, e.g. SetinitFileVerifier$1.class gives
      // com.ralnoro.util.setinit.SetinitFileVerifier$1.
      names.write(("com.ralnoro.util.setinit." + fileName.replace(".class", "")).getBytes("UTF-8"));
      names.write(0);
      byte[] bytes = Files.readAllBytes(classFiles.get(i));
      dataOffsets[i] = data.size();
      dataOut.writeLong(bytes.length);
      dataOut.write(bytes);
    }

    // Offsets are positions in the inflated stream: one count byte plus two longs per class, so
    // with two classes the first name starts at 33.
    long header = 1 + 16L * classFiles.size();
    Files.createDirectories(dir.resolve("res"));
    try (OutputStream file = Files.newOutputStream(dir.resolve("res").resolve("setinit"));
         DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(file))) {
      out.writeByte(classFiles.size());
      for (int i = 0; i < classFiles.size(); i++) {
        out.writeLong(header + nameOffsets[i]);
        // Data follows all the names, so its offsets also skip the whole names block.
        out.writeLong(header + names.size() + dataOffsets[i]);
      }
      names.writeTo(out);
      data.writeTo(out);
    }
    // Deleted only after the resource is fully written, so a failed write leaves the class files
    // in place.
    for (Path classFile : classFiles) {
      Files.delete(classFile);
    }
  }
}
