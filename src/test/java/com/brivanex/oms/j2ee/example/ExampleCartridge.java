/*
 * load first runs the SQL script, then walks the model folder by entity type, inserting one
 * OM_MODEL_CLOB row per XML file. folder() turns the classpath folder into a file path, so the
 * resources must sit on the file system. jar() packs an entity's sibling folder into that row's
 * RESOURCE_BLOB.
 */
package com.brivanex.oms.j2ee.example;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The example's cartridge ExampleCartridge 1.0.0, deployed into the database as the program reads
 * it: the rows of example/cartridge/cartridge.sql, and each model entity
 * example/cartridge/model/&lt;entity type&gt;/&lt;name&gt;.xml as a row of OM_MODEL_CLOB. A resource
 * entity's archive holds the files of the folder &lt;name&gt; beside it.
 */
public final class ExampleCartridge {

  public static final String NAMESPACE = "ExampleCartridge";
  public static final String VERSION = "1.0.0";
  public static final long ID = 3;
  private static final String FOLDER = "/example/cartridge";

  private ExampleCartridge() {
  }

  /** Writes the cartridge into the database of the given connection. */
  public static void load(Connection connection) throws SQLException, IOException {
    try (Statement statement = connection.createStatement()) {
      // Whole-line comments starting with -- are dropped first. The script is then split where a
      // semicolon is followed by optional whitespace and a newline, so a semicolon inside a line
      // does not end a statement. Blank pieces, such as the one after the last semicolon, are
      // skipped below.
      String script = read(folder().resolve("cartridge.sql")).replaceAll("(?m)^--.*$", "");
      for (String sql : script.split(";\\s*\\n")) {
        if (!sql.trim().isEmpty()) {
          statement.execute(sql);
        }
      }
    }
    // Row ids count up from 1 across all entity types. For example, the first XML file of the
    // first sorted type folder gets id 1.
    long id = 0;
    try (Stream<Path> types = Files.list(folder().resolve("model"));
        PreparedStatement insert = connection.prepareStatement("INSERT INTO OM_MODEL_CLOB"
            + " (ID, CARTRIDGE_ID, ENTITY_TYPE, NAME, MODEL, RESOURCE_BLOB) VALUES (?, ?, ?, ?, ?, ?)")) {
      // Sorting types and files makes the id each entity gets the same on every load.
      for (Path type : types.sorted().collect(Collectors.toList())) {
        try (Stream<Path> entities = Files.list(type)) {
          for (Path entity : entities.filter(p -> p.toString().endsWith(".xml")).sorted().collect(Collectors.toList())) {
            String name = entity.getFileName().toString().replaceFirst("\\.xml$", "");
            Path archive = type.resolve(name);
            insert.setLong(1, ++id);
            insert.setLong(2, ID);
            insert.setString(3, type.getFileName().toString());
            insert.setString(4, name);
            insert.setString(5, read(entity));
            // An entity without a folder of its own name gets a null archive.
            insert.setBytes(6, Files.isDirectory(archive) ? jar(archive) : null);
            insert.executeUpdate();
          }
        }
      }
    }
  }

  private static Path folder() throws IOException {
    try {
      // toURI into File works only for a file: URL, not for a resource inside a jar.
      return new File(ExampleCartridge.class.getResource(FOLDER).toURI()).toPath();
    } catch (URISyntaxException e) {
      throw new IOException(e);
    }
  }

  private static String read(Path file) throws IOException {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }

  /** The files of the folder as a jar archive. */
  private static byte[] jar(Path folder) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (JarOutputStream jar = new JarOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
      for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
        // Entry names are relative to the folder and use / as their separator on every platform.
        jar.putNextEntry(new JarEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
        jar.write(Files.readAllBytes(file));
        jar.closeEntry();
      }
    }
    return bytes.toByteArray();
  }
}
