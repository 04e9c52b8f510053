package com.brivanex.oms.metadatahandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * Command line entry of the model handler, forked by the Ant tasks OMSDeployModel and
 * OMSOrderPurge. The first argument names the command:
 * <ul>
 * <li><code>import model config [-n namespace] [-v version]</code></li>
 * <li><code>export model config [-n namespace] [-v version]</code></li>
 * <li><code>validate model config</code></li>
 * <li><code>cleanup config [-n namespace] [-v version]</code></li>
 * <li><code>migrate config [-sourcenamespace ns] [-sourceversion v] [-sourceordertype t]
 * [-sourceordersource s] [-targetversion v]</code></li>
 * <li><code>orderPurge config [purgeAction] [purge_before=..] [order_states=..] [namespace=..]
 * [version=..] [order_type=..] [order_source=..] [start_date=..] [stop_date=..] [job_id=..]</code></li>
 * </ul>
 * The process exits with 0 on success, 1 when the command fails and 2 on a usage error, so the
 * forking task (failonerror) stops the build on any failure.
 */
public final class MetadataHandlerMain {

  private static final int EXIT_OK = 0;
  private static final int EXIT_FAILED = 1;
  private static final int EXIT_USAGE = 2;

  private static final String IMPORT = "import";
  private static final String EXPORT = "export";
  private static final String VALIDATE = "validate";
  private static final String CLEANUP = "cleanup";
  private static final String MIGRATE = "migrate";
  private static final String ORDER_PURGE = "orderPurge";

  /** The keys orderPurge accepts as key=value arguments. */
  private static final String[] PURGE_KEYS = {"purge_before", "order_states", "namespace",
      "version", "order_type", "order_source", "start_date", "stop_date", "job_id"};

  private final String command;
  private File model;
  private File config;
  /** Dash options (-n, -v, -sourcenamespace, ...) mapped to their values. */
  private final Map<String, String> options = new HashMap<String, String>();
  /** orderPurge key=value arguments. */
  private final Map<String, String> purgeParameters = new HashMap<String, String>();
  private String purgeAction;

  private MetadataHandlerMain(String command) {
    this.command = command;
  }

  public static void main(String[] args) {
    int status;
    try {
      MetadataHandlerMain handler = parse(args);
      status = handler.run();
    } catch (IllegalArgumentException e) {
      System.err.println(e.getMessage());
      printUsage();
      status = EXIT_USAGE;
    }
    System.exit(status);
  }

  /**
   * Reads the command line. Throws IllegalArgumentException with a message on any usage error.
   */
  private static MetadataHandlerMain parse(String[] args) {
    if (args == null || args.length == 0) {
      throw new IllegalArgumentException("No command given.");
    }
    MetadataHandlerMain handler = new MetadataHandlerMain(args[0]);
    List<String> positional = new ArrayList<String>();
    for (int i = 1; i < args.length; i++) {
      String arg = args[i];
      if (arg.startsWith("-") && arg.length() > 1) {
        if (i + 1 >= args.length) {
          throw new IllegalArgumentException("Option " + arg + " needs a value.");
        }
        handler.options.put(arg.substring(1).toLowerCase(), args[++i]);
      } else if (ORDER_PURGE.equals(handler.command) && arg.indexOf('=') > 0) {
        String key = arg.substring(0, arg.indexOf('='));
        if (!isPurgeKey(key)) {
          throw new IllegalArgumentException("Unknown orderPurge parameter: " + key);
        }
        handler.purgeParameters.put(key, arg.substring(arg.indexOf('=') + 1));
      } else {
        positional.add(arg);
      }
    }
    if (IMPORT.equals(handler.command) || EXPORT.equals(handler.command)
        || VALIDATE.equals(handler.command)) {
      if (positional.size() != 2) {
        throw new IllegalArgumentException(handler.command + " takes a model file and a configuration file.");
      }
      handler.model = new File(positional.get(0));
      handler.config = new File(positional.get(1));
    } else if (CLEANUP.equals(handler.command) || MIGRATE.equals(handler.command)) {
      if (positional.size() != 1) {
        throw new IllegalArgumentException(handler.command + " takes a configuration file.");
      }
      handler.config = new File(positional.get(0));
    } else if (ORDER_PURGE.equals(handler.command)) {
      if (positional.isEmpty() || positional.size() > 2) {
        throw new IllegalArgumentException(ORDER_PURGE + " takes a configuration file and an optional purge action.");
      }
      handler.config = new File(positional.get(0));
      if (positional.size() == 2) {
        handler.purgeAction = positional.get(1);
      }
    } else {
      throw new IllegalArgumentException("Unknown command: " + handler.command);
    }
    return handler;
  }

  private static boolean isPurgeKey(String key) {
    for (String purgeKey : PURGE_KEYS) {
      if (purgeKey.equals(key)) {
        return true;
      }
    }
    return false;
  }

  private int run() {
    if (!config.isFile()) {
      System.err.println("Configuration file " + config + " does not exist.");
      return EXIT_FAILED;
    }
    if (VALIDATE.equals(command)) {
      return validateModel();
    }
    // The commands that read or write the order management schema need the model deployment
    // engine, which this build does not hold; they fail instead of reporting success.
    System.err.println("Command " + command + " (configuration " + config + describeArguments()
        + ") cannot run: the model deployment engine for the database is not part of this build.");
    return EXIT_FAILED;
  }

  private String describeArguments() {
    StringBuilder text = new StringBuilder();
    if (model != null) {
      text.append(", model ").append(model);
    }
    if (!options.isEmpty()) {
      text.append(", options ").append(options);
    }
    if (purgeAction != null) {
      text.append(", purge action ").append(purgeAction);
    }
    if (!purgeParameters.isEmpty()) {
      text.append(", parameters ").append(purgeParameters);
    }
    return text.toString();
  }

  /**
   * Parses the model file and validates it against the compiled model schemas; every
   * validation error is printed.
   */
  private int validateModel() {
    if (!model.isFile()) {
      System.err.println("Model file " + model + " does not exist.");
      return EXIT_FAILED;
    }
    try {
      XmlObject document = XmlObject.Factory.parse(model);
      List<XmlError> errors = new ArrayList<XmlError>();
      XmlOptions validateOptions = new XmlOptions();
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

  private static void printUsage() {
    System.err.println("usage: MetadataHandlerMain import|export model config [-n namespace] [-v version]");
    System.err.println("       MetadataHandlerMain validate model config");
    System.err.println("       MetadataHandlerMain cleanup config [-n namespace] [-v version]");
    System.err.println("       MetadataHandlerMain migrate config [-sourcenamespace ns] [-sourceversion v]"
        + " [-sourceordertype t] [-sourceordersource s] [-targetversion v]");
    System.err.println("       MetadataHandlerMain orderPurge config [purgeAction] [key=value ...]");
  }
}
