// Stand-in for the application server's application compiler, run as a command: appc [options]
// -output <archive> <source>. Nothing here needs compiling for the server, so the compiled
// archive is the source itself: an archive is copied to the output, a directory is written to it
// as a jar. Options other than -output are taken as flags. It ends with exit code 1 when the
// source cannot be read or the output cannot be written.
package weblogic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

public class appc {

  public static void main(String[] args) {
    File output = null;
    File source = null;
    for (int i = 0; i < args.length; i++) {
      if ("-output".equals(args[i]) && i + 1 < args.length) {
        output = new File(args[++i]);
      } else if (!args[i].startsWith("-")) {
        source = new File(args[i]);
      }
    }
    try {
      if (source == null || !source.exists()) {
        throw new IOException("no source archive or directory: " + source);
      }
      if (output == null) {
        output = source;
      }
      if (output.getAbsoluteFile().getParentFile() != null) {
        output.getAbsoluteFile().getParentFile().mkdirs();
      }
      // No descriptor is checked and nothing is compiled, so errors that the real appc reports
      // pass unnoticed here.
      if (source.isDirectory()) {
        jar(source.toPath(), output);
      } else if (!source.getCanonicalFile().equals(output.getCanonicalFile())) {
        Files.copy(source.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      System.out.println("appc: " + source + " compiled to " + output);
    } catch (IOException e) {
      System.err.println("appc: " + e.getMessage());
      System.exit(1);
    }
  }

  /**
   * Writes the files under the directory to the jar, the output itself left out; the jar is written
   * in the temporary folder first, outside the directory.
   */
  private static void jar(Path directory, File output) throws IOException {
    Path target = output.getAbsoluteFile().toPath();
    File written = File.createTempFile("appc", ".jar");
    try (OutputStream file = new FileOutputStream(written); JarOutputStream jar = new JarOutputStream(file);
        Stream<Path> paths = Files.walk(directory)) {
      for (Path path : (Iterable<Path>) paths.sorted()::iterator) {
        if (Files.isRegularFile(path) && !path.toAbsolutePath().equals(target)) {
          jar.putNextEntry(new JarEntry(directory.relativize(path).toString().replace(File.separatorChar, '/')));
          Files.copy(path, jar);
          jar.closeEntry();
        }
      }
    }
    Files.move(written.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
  }
}
