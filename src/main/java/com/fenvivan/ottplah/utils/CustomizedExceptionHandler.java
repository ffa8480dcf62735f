package com.fenvivan.ottplah.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the stack trace of an uncaught exception to a file under the given directory, then hands
 * the exception to the handler that was installed before, so the crash goes on as usual.
 */
public class CustomizedExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previousHandler;
    private final String localPath;

    public CustomizedExceptionHandler(String localPath) {
        this.localPath = localPath;
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stackTrace);
        throwable.printStackTrace(printWriter);
        printWriter.close();

        writeToFile(stackTrace.toString());

        // On a plain JVM there may be no earlier handler.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }

    // A failed write, for example without storage permission, must not hide the crash itself.
    private void writeToFile(String stackTrace) {
        String fileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date()) + ".stacktrace";
        try (FileWriter writer = new FileWriter(new File(localPath, fileName))) {
            writer.write(stackTrace);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
