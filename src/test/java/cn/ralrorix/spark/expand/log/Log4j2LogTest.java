/*
 * Exercises Log4j2LogFactory through JFinal's Log.getLog, and the Log4J2Builder helpers, against
 * the settings in spark-test.properties. The tests check that a file logger filters below its
 * level and that a logger with no output stays off. They also check the order in which levels are
 * looked up, that a logger requested concurrently is built once, and which triggers the rolling
 * file appender has. Two tests change devMode and log.def.level on the shared PropKit properties
 * and restore them in finally, so later tests see devMode false.
 */
package cn.ralrorix.spark.expand.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jfinal.kit.PropKit;
import com.jfinal.log.Log;
import com.jfinal.log.LogManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 经JFinal的Log.getLog使用Log4j2LogFactory
 */
public class Log4j2LogTest {

    @BeforeClass
    public static void setUp() {
        PropKit.use("spark-test.properties");
        LogManager.me().setDefaultLogFactory(new Log4j2LogFactory());
    }

    @Test
    public void fileLoggerWritesAtItsLevelOnly() throws Exception {
        File file = new File("target/test-logs/written.log");
        // Deleting first means the assertions see only this run's output; delete simply returns
        // false when the file is absent.
        file.delete();
        Log log = Log.getLog("written");
        log.info("info line");
        log.debug("debug line");
        // The file is read right after logging, so the test relies on the line having been written
        // out by then.
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("info line"));
        assertFalse(text.contains("debug line"));
    }

    @Test
    public void loggerWithoutOutputIsOff() {
        Log log = Log.getLog("silent");
        log.error("error line");
        // The logger is expected to be off, so the error call writes nothing and no silent.log
        // appears.
        assertFalse(log.isInfoEnabled());
        assertFalse(new File("target/test-logs/silent.log").exists());
    }

    @Test
    public void getLevelReadsFormsThenDefaultThenDevMode() {
        // Keys lower, upper and number are expected to resolve from their own settings to WARN,
        // ERROR and DEBUG.
        assertEquals(Level.WARN, Log4J2Builder.getLevel("lower", false));
        assertEquals(Level.ERROR, Log4J2Builder.getLevel("upper", false));
        assertEquals(Level.DEBUG, Log4J2Builder.getLevel("number", false));
        Properties props = PropKit.getProp().getProperties();
        try {
            props.setProperty("log.def.level", "trace");
            // A key with no usable setting falls back to log.def.level, then to OFF when that is
            // removed, and to ALL once devMode is true.
            assertEquals(Level.TRACE, Log4J2Builder.getLevel("odd", false));
            props.remove("log.def.level");
            assertEquals(Level.OFF, Log4J2Builder.getLevel("odd", false));
            props.setProperty("devMode", "true");
            assertEquals(Level.ALL, Log4J2Builder.getLevel("odd", false));
        } finally {
            props.remove("log.def.level");
            props.setProperty("devMode", "false");
        }
    }

    @Test
    public void sameNewNameFromManyThreadsIsBuiltOnce() throws Exception {
        Properties props = PropKit.getProp().getProperties();
        props.setProperty("devMode", "true");
        LoggerContext context = (LoggerContext) org.apache.logging.log4j.LogManager.getContext(false);
        // Appenders are counted before building so that the growth can be measured.
        int before = context.getConfiguration().getAppenders().size();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            // Four threads request the same new name at once, and only one build is expected.
            pool.invokeAll(Collections.nCopies(4, () -> Log4J2Builder.getLogger("raced")));
        } finally {
            pool.shutdown();
            props.setProperty("devMode", "false");
        }
        // 开发模式下每次构建加一个控制台appender
        assertEquals(before + 1, context.getConfiguration().getAppenders().size());
    }

    @Test
    public void fileAppenderRollsByDayAndBySize() {
        Appender appender = Log4J2Builder.builderRollingRandomAccessFileAppender("rolled");
        CompositeTriggeringPolicy policy = (CompositeTriggeringPolicy)
                ((RollingRandomAccessFileAppender) appender).getManager().getTriggeringPolicy();
        // Two triggering policies are expected, the first time-based; the second is not inspected
        // here.
        assertEquals(2, policy.getTriggeringPolicies().length);
        assertTrue(policy.getTriggeringPolicies()[0] instanceof TimeBasedTriggeringPolicy);
    }
}
