/*
 * Collects the log files and uploads them as one zip through a chain of steps that must run in
 * order. prepareParams reads and checks the parameters, and findLogs lists the files.
 * prepareZipFile writes the zip to the temp directory, and upload hands its name, path and URL to
 * a ZipFileHolder on a new thread. Every step except upload returns this.
 */
package com.evbenex.tcc.tfcloud.ccm.command.services.logs;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.tfcloud.Ccm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CmdUploadLogs: zips the files of the logs directory and uploads the zip to the signed URL the
 * command gives (query param "signedUrl"; "fileName" names the zip), on its own thread.
 */
public class FileUploader {
    private static final Logger logger = LoggerFactory.getLogger(FileUploader.class);
    private static final String SIGNED_URL = "signedUrl";
    private static final String FILE_NAME = "fileName";
    /**
     * A double, so the division in formatToMegaByte keeps fractions.
     */
    private static final double MEGABYTE = 1024 * 1024;

    private final Ccm.Command command;
    private String signedUrl;
    private String fileName;
    /**
     * Starts empty, so zipping before findLogs yields an empty archive.
     */
    private List<File> logs = new ArrayList<>();
    private String pathToZip;

    public FileUploader(Ccm.Command command) {
        this.command = command;
    }

    public FileUploader prepareParams() throws IOException {
        // When a key repeats, the last value wins; other keys are ignored.
        for (Ccm.QueryParam param : command.getQueryParamsList()) {
            if (SIGNED_URL.equals(param.getKey())) {
                signedUrl = param.getValue();
            } else if (FILE_NAME.equals(param.getKey())) {
                fileName = param.getValue();
            }
        }
        if (StringUtils.isEmpty(signedUrl)) {
            throw new IOException("No signed URL to upload the logs to");
        }
        if (StringUtils.isEmpty(fileName)) {
            // With no name given, instance id "abc" gives tcc-logs-abc-<millis>.zip, and "tcc"
            // stands in for an unset instance id.
            fileName = String.format("tcc-logs-%s-%d.zip", MainVerticle.appConfig.getString("app.instanceid", "tcc"), System.currentTimeMillis());
        }
        return this;
    }

    public FileUploader findLogs() {
        String logsDirectory = FileWalker.pathToLogsDirectory();
        logs = FileWalker.getFiles(logsDirectory);
        logger.info("Found {} log files in {}", logs.size(), logsDirectory);
        return this;
    }

    public FileUploader prepareZipFile() throws IOException {
        // An existing file with that name in the temp directory is overwritten.
        File zip = new File(System.getProperty("java.io.tmpdir"), fileName);
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File log : logs) {
                // Entries are named by file name only, so two logs with the same name make
                // ZipOutputStream throw ZipException.
                zipOutputStream.putNextEntry(new ZipEntry(log.getName()));
                Files.copy(log.toPath(), zipOutputStream);
                zipOutputStream.closeEntry();
            }
        }
        pathToZip = zip.getPath();
        return this;
    }

    public void upload() throws IOException {
        logger.info("Uploading logs {}", fileName);
        // Returns as soon as the thread starts; the outcome of the upload is not reported back
        // here.
        new Thread(new ZipFileHolder(fileName, pathToZip, signedUrl), "log-uploader").start();
    }

    public static String formatToMegaByte(double bytes) {
        // For example, 1572864 bytes gives "1.50".
        return String.format("%.2f", bytes / MEGABYTE);
    }
}
