/*
 * Turns a throwable's full stack trace, including causes, into one string through an in-memory
 * writer.
 */
package kd.bos.eye.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exception texts for the eye's answers.
 */
public class ExceptionHandler {

    public static String getExceptionStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        // Closing the writer flushes the printed trace into sw before it is read.
        try (PrintWriter pw = new PrintWriter(sw)) {
            e.printStackTrace(pw);
        }
        return sw.toString();
    }
}
