/*
 * A Runnable that uploads one zip file with an HTTP PUT to a signed URL and then removes the local
 * file. Upload and delete errors are only logged, so run() never throws for them.
 */
package com.evbenex.tcc.tfcloud.ccm.command.services.logs;

import com.evbenex.tcc.tfcloud.utils.TfHttpClientBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kong.unirest.HttpResponse;
import kong.unirest.UnirestInstance;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipFileHolder implements Runnable {
  private static final Logger logger = LoggerFactory.getLogger(ZipFileHolder.class);
  private static final int CONNECTION_TIMEOUT = 120000;
  private static final int SOCKET_TIMEOUT = 120000;

  private final String signedUrlToBucket;
  private final String pathToZip;
  private final String fileName;

  public ZipFileHolder(String fileName, String pathToZip, String signedUrlToBucket) {
    this.pathToZip = pathToZip;
    this.fileName = fileName;
    this.signedUrlToBucket = signedUrlToBucket;
  }

  @Override
  public void run() {
    sendAndThenDelete(new File(pathToZip));
  }

  private void sendAndThenDelete(File file) {
    sendFile(file);
    // Deletion runs even after a failed upload, because sendFile catches every exception.
    deleteFile(file);
  }


  private void sendFile(File file) {
    double size = file.length();
    logger.info("Zip file size: {} [Mb]", FileUploader.formatToMegaByte(size));
    try (UnirestInstance unirest  = TfHttpClientBuilder.buildHttpClient(CONNECTION_TIMEOUT, SOCKET_TIMEOUT)) {
        // The whole file is loaded into memory and sent as a single byte body.
        byte[] bytes = FileUtils.readFileToByteArray(file);
      HttpResponse<?> httpResponse = unirest.put(signedUrlToBucket)
              .header("Content-Type", "application/x-www-form-urlencoded")
              .charset(StandardCharsets.UTF_8)
              .body(bytes)
              .asEmpty();
      // Any status code, including errors, is only logged; nothing retries.
      logger.info("Uploading file {} finished. HTTP response code: {}", fileName, httpResponse.getStatus());
    }
    catch (Exception e) {
      logger.error("Could not send logs to Amazon S3", e);
    }
  }


  private void deleteFile(File file) {
    try {
      Files.deleteIfExists(file.toPath());
      logger.info("Zip file {} deleted", file.getName());
    } catch (IOException e) {
      // A failed delete leaves the zip on disk.
      logger.error("Could not delete Zip file: {}", file.getName());
    }
  }
}
