/*
 * Drives logging through the config centre. The class writes the common log.config in the test
 * ZooKeeper as a logback configuration that appends to a temporary file. Each test logs through
 * LogFactory loggers and polls that file for the expected text. All tests share the file and it is
 * only appended to, so assertions look for message text unique to each test; afterwards the config
 * is set back to console output.
 */
package kd.bos.logging;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import kd.bos.perflog.PerfLogger;
import kd.bos.slowlog.SlowLogger;
import kd.bos.testsupport.Await;
import kd.bos.testsupport.TestZooKeeper;
import kd.bos.thread.ThreadTruck;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Logging as the program sets it up: log.config from the config centre, reloaded on change.
 */
class LoggingTest {
    /**
     * Shared by setUp, fileConfig and log().
     */
    private static File logFile;

    @BeforeAll
    static void setUp() throws Exception {
        // read once when the filter class loads
        System.setProperty("log.level.filter.enable", "true");
        TestZooKeeper.start();
        logFile = File.createTempFile("kd-log", ".log");
        // the first use reads the config; later changes reach it through the watch
        Log log = LogFactory.getLog(LoggingTest.class);
        // Root at WARN, with SlowLogger and PerfLogger at INFO so that their lines pass even
        // though the root level is higher.
        TestZooKeeper.setCommon("log.config", fileConfig("[A] %level %logger %M:%L %m%n", "WARN"));
        // The warn is repeated inside the poll because the config arrives asynchronously, and
        // lines logged before it are not written to the file; the poll gives up after 10000 ms.
        Await.until(() -> {
            log.warn("configured");
            return log().contains("configured");
        }, 10000);
    }

    @AfterAll
    static void tearDown() throws Exception {
        System.clearProperty("logback.async.enable");
        TestZooKeeper.setCommon("log.config", TestZooKeeper.CONSOLE_LOG_CONFIG);
    }

    /**
     * Builds the XML with one FileAppender to logFile; only the pattern and the root level differ
     * between the first config and the reloaded one.
     */
    private static String fileConfig(String pattern, String rootLevel) {
        return "<configuration><appender name=\"FILE\" class=\"ch.qos.logback.core.FileAppender\"><file>"
                + logFile.getAbsolutePath() + "</file><encoder><pattern>" + pattern + "</pattern></encoder></appender>"
                + "<logger name=\"org.apache\" level=\"WARN\"/><logger name=\"SlowLogger\" level=\"INFO\"/>"
                + "<logger name=\"PerfLogger\" level=\"INFO\"/><root level=\"" + rootLevel
                + "\"><appender-ref ref=\"FILE\"/></root></configuration>";
    }

    /**
     * Reads the whole file on each call; any read error gives an empty string, so a polling
     * condition treats it as not yet written instead of failing.
     */
    private static String log() {
        try {
            return new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    void logsWithCallerAndFollowsConfigChanges() throws Exception {
        Log log = LogFactory.getLog(LoggingTest.class);
        log.warn("first message");
        // The pattern puts %M:%L after the logger, so the caller's method name must appear; the
        // line number itself is not checked.
        assertTrue(Await.until(() -> log().contains("[A] WARN kd.bos.logging.LoggingTest logsWithCallerAndFollowsConfigChanges:"), 5000), log());
        log.info("below the root level");
        // Checked at once: INFO is below the root level WARN, so nothing is written.
        assertFalse(log().contains("below the root level"));

        // The new config passes only if both the [B] pattern and the INFO root level take effect.
        TestZooKeeper.setCommon("log.config", fileConfig("[B] %level %m%n", "INFO"));
        assertTrue(Await.until(() -> {
            log.info("after reload");
            return log().contains("[B] INFO after reload");
        }, 10000), log());
    }

    @Test
    void slowAndPerfLoggersWriteThroughTheirLoggers() throws Exception {
        SlowLogger.log("SlowLogger-JDBC: sql cost 1200ms", "SlowLogger", 1200);
        PerfLogger.log("perf: 3 steps");
        assertTrue(Await.until(() -> log().contains("SlowLogger-JDBC: sql cost 1200ms") && log().contains("perf: 3 steps"), 5000), log());
    }

    @Test
    void requestTagLevelLetsDebugThrough() throws Exception {
        Log log = LogFactory.getLog("kd.bos.logging.Tagged");
        // Logged before any tag is set, so the WARN root drops it.
        log.debug("untagged debug");
        Map<String, String> rcinfo = Collections.singletonMap("logLevel", "DEBUG");
        // An rcinfo map with logLevel DEBUG on this thread lets its debug lines through; it is
        // removed in finally so that later code on the thread runs untagged.
        ThreadTruck.put("rcinfo", rcinfo);
        try {
            log.debug("tagged debug");
        } finally {
            ThreadTruck.remove("rcinfo");
        }
        assertTrue(Await.until(() -> log().contains("tagged debug"), 5000), log());
        // Checked only after the tagged line has appeared, so an untagged line that had been
        // passed would already be in the file.
        assertFalse(log().contains("untagged debug"));
    }

    @Test
    void asyncAppenderWritesOnItsOwnThreads() throws Exception {
        System.setProperty("logback.async.enable", "true");
        try {
            Log log = LogFactory.getLog(LoggingTest.class);
            log.error("async message");
            // Polled because the write happens off the calling thread.
            assertTrue(Await.until(() -> log().contains("async message"), 5000), log());
        } finally {
            System.clearProperty("logback.async.enable");
        }
    }
}
