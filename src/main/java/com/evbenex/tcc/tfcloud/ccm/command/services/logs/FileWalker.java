/*
 * Resolves filesystem locations for the config file, the EULA marker and the logs directory, and
 * lists upload-sized files in a directory. Each resolver first honours a system property when it
 * names an existing file. Otherwise it starts from a base directory: the parent of the Windows
 * config file when that exists, else the directory holding the code source. findPath then walks up
 * from that base looking for the wanted name.
 */
package com.evbenex.tcc.tfcloud.ccm.command.services.logs;

import com.evbenex.tcc.MainVerticle;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileWalker {
  private static final Logger logger = LoggerFactory.getLogger(FileWalker.class);
  protected static final String CONFIG_PROPERTIES = "config.properties";
  protected static final String LOGS_DIRECTORY = "logs";
  protected static final String PROPERTY_LOGBACK = "logback.configurationFile";
  protected static final String PROPERTY_CONFIG = "config";
  protected static final String PROPERTY_TCC_CONFIG = "tcc.config";
  protected static final String EULA = ".eula";
  protected static final String PATH_TO_WINDOWS_CONFIG = "C:\\ProgramData\\Tenfold\\TCC\\config.properties";

  /**
   * Lists only the directory's direct entries. It keeps regular files between 1 and 20971520
   * bytes, inclusive. An IOException is logged and gives an empty list.
   */
  public static List<File> getFiles(String path) {
    List<File> collect = new ArrayList<>();
    try (Stream<Path> files = Files.list(Paths.get(path))) {
      collect = files
              .filter(filePath -> Files.isRegularFile(filePath))
              .map(Path::toFile)
              .filter(FileWalker::hasMinimumSize)
              .filter(FileWalker::isSmallerThan20MB)
              .collect(Collectors.toList());
    } catch (IOException e) {
      logger.error("Exception while getting list of files", e);
    }
    return collect;
  }

  private static boolean hasMinimumSize(File f) {
    return f.length() > 0;
  }

  private static boolean isSmallerThan20MB(File f) {
    // 20971520 bytes is 20 × 1024 × 1024.
    return f.length() <= 20971520; // 20MB
  }

  /**
   * Starting at depth 0, it checks the start directory and then up to three ancestors, four
   * candidates in all, stopping early at the filesystem root. If none exists, it logs and still
   * returns the last candidate tried, so callers may get a path that does not exist.
   */
  public static String findPath(File file, String directory, int depth) {
    String candidatePath = file.getPath() + File.separator + directory;
    logger.debug(candidatePath);

    if (!fileExists(Paths.get(candidatePath))) {
      if (depth < 3 && file.getParentFile() != null) {
        return findPath(file.getParentFile(), directory, ++depth);
      } else {
        logger.error("Failed to find directory: {} in {}", directory, candidatePath);
      }
    } else {
      return candidatePath;
    }
    return candidatePath;
  }

  public static String pathToConfigProperties(String fileName) {
    String configurationFilePathAsString = System.getProperty(PROPERTY_CONFIG);
    // When the "config" property wins, the fileName argument is ignored.
    if (StringUtils.isNotEmpty(configurationFilePathAsString) && fileExists(Paths.get(configurationFilePathAsString))) {
      return configurationFilePathAsString;
    }
    File parentFileLocation = getParentFileLocation();
    return findPath(parentFileLocation, fileName, 0);
  }

  public static String pathToConfigProperties() {
    return pathToConfigProperties(CONFIG_PROPERTIES);
  }

  public static String pathToEula() {
    // The EULA marker is expected beside whichever config file was resolved.
    String pathToEula = Paths.get(pathToConfigProperties()).getParent().toString() + File.separator + EULA;
    logger.debug("Searching for EULA in directory: {}", pathToEula);
    return pathToEula;
  }

  public static String pathToLogsDirectory() {
    String logbackPathAsString = System.getProperty(PROPERTY_LOGBACK);
    if (StringUtils.isNotEmpty(logbackPathAsString) && fileExists(Paths.get(logbackPathAsString))) {
      // The logs directory is taken as a sibling of the logback file without checking that it
      // exists.
      return Paths.get(logbackPathAsString).getParent() + File.separator + LOGS_DIRECTORY;
    }
    File parentFileLocation = getParentFileLocation();
    return findPath(parentFileLocation, LOGS_DIRECTORY, 0);
  }

  private static boolean fileExists(Path path) {
    return Files.exists(path);
  }

  public static File getParentFileLocation() {
    if(isOsWindows()) {
      // Only on Windows; the "tcc.config" setting overrides the default location, and the value is
      // used only if the file exists.
      String config = MainVerticle.appConfig.getString(PROPERTY_TCC_CONFIG, PATH_TO_WINDOWS_CONFIG);
      File file = new File(config);
      if(file.exists()) {
        return file.getParentFile();
      }
    }
    return getJarLocation().getParentFile();
  }

  protected static boolean isOsWindows() {
    return SystemUtils.IS_OS_WINDOWS;
  }

  public static File getJarLocation() {
    File file = null;
    try {
      // The location is the jar file, or the classes directory when run unpacked. On
      // URISyntaxException the error is logged and null is returned.
      file = new File(FileWalker.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    } catch (URISyntaxException e) {
      logger.error(e.getMessage());
    }
    return file;
  }


}
