package com.brivanex.oms.metadatahandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * Command line entry of the model handler, forked by the Ant tasks OMSDeployModel and
 * OMSOrderPurge. The first argument names the command: <code>validate model config</code>
 * validates a model; <code>import</code>, <code>export</code>, <code>cleanup</code>,
 * <code>migrate</code> and <code>orderPurge</code> need the model deployment engine for the
 * database, which this build does not hold, and fail.
 * The process exits with 0 on success, 1 when the command fails and 2 on a usage error, so the
 * forking task (failonerror) stops the build on any failure.
 */
public final class MetadataHandlerMain {

  private static final int EXIT_OK = 0;
  private static final int EXIT_FAILED = 1;
  private static final int EXIT_USAGE = 2;

  private static final String VALIDATE = "validate";
  private static final List<String> ENGINE_COMMANDS =
      Arrays.asList("import", "export", "cleanup", "migrate", "orderPurge");

  public static void main(String[] args) {
    int status;
    // Validation needs exactly three arguments; the third (config) must be present but is never
    // read.
    if (args.length == 3 && VALIDATE.equals(args[0])) {
      status = validateModel(new File(args[1]));
    } else if (args.length > 0 && ENGINE_COMMANDS.contains(args[0])) {
      // The commands that read or write the order management schema need the model deployment
      // engine, which this build does not hold; they fail instead of reporting success.
      System.err.println("Command " + args[0]
          + " cannot run: the model deployment engine for the database is not part of this build.");
      status = EXIT_FAILED;
    } else {
      // A wrong argument count for validate, no argument at all or an unknown command all end here
      // with status 2.
      System.err.println("usage: MetadataHandlerMain validate model config");
      status = EXIT_USAGE;
    }
    // Always called, so the exit status reaches the forking task even while other threads are
    // still running.
    System.exit(status);
  }

  /**
   * Parses the model file and validates it against the compiled model schemas; every
   * validation error is printed.
   */
  private static int validateModel(File model) {
    // Also false for a directory, which fails the same way as a missing file.
    if (!model.isFile()) {
      System.err.println("Model file " + model + " does not exist.");
      return EXIT_FAILED;
    }
    try {
      XmlObject document = XmlObject.Factory.parse(model);
      List<XmlError> errors = new ArrayList<XmlError>();
      XmlOptions validateOptions = new XmlOptions();
      // Without the listener the errors are not collected, and validate only answers true or
      // false.
      validateOptions.setErrorListener(errors);
      if (document.validate(validateOptions)) {
        System.out.println("Model " + model + " is valid.");
        return EXIT_OK;
      }
      System.err.println("Model " + model + " is not valid:");
      for (XmlError error : errors) {
        System.err.println("  " + error);
      }
      return EXIT_FAILED;
    } catch (XmlException e) {
      System.err.println("Model " + model + " cannot be parsed: " + e.getMessage());
      return EXIT_FAILED;
    } catch (java.io.IOException e) {
      System.err.println("Model " + model + " cannot be read: " + e.getMessage());
      return EXIT_FAILED;
    }
  }
}
