/*
 * Builds and caches Log4j2 loggers whose output is set up at runtime from properties. getLogger
 * checks a cache keyed by name or class and, on a miss, calls build. build attaches a console
 * appender in dev mode and a rolling file appender when log.<name>.file is true, then registers a
 * non-additive LoggerConfig on the shared configuration and refreshes the context. getLevel turns
 * log.<name>.level, then log.def.level, into a Level. When neither appender applies, the logger is
 * registered at OFF.
 */
package cn.ralrorix.spark.expand.log;

import cn.ralrorix.spark.Spark;

import com.jfinal.kit.PropKit;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * log4j2 构建器
 */
public class Log4J2Builder {

    /**
     * Holds both String and Class keys, so getLogger("x") and getLogger of a class whose logger
     * name is "x" are separate entries, and each runs its own build for the same logger name.
     */
    private static final Map<Object, Logger> container = new ConcurrentHashMap<>();
    /**
     * Every build changes this one context's configuration, so all loggers created here share it.
     */
    private static final LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
    private static final Configuration loggerConfiguration = loggerContext.getConfiguration();

    /**
     * Guards the check-then-put in both getLogger overloads; the concurrent map alone would not
     * stop two threads from building the same logger at once.
     */
    private static final Object LoggerMapLock = new Object(); // thread safe logger map writes

    /**
     * The folder and both patterns are read once at class load; later property changes do not
     * affect them.
     */
    private static final String folder = PropKit.get("log.folder", "logs/");

    private static final String consolePattern = PropKit.get("log.pattern.console", "%d{HH:mm:ss.SSS} pid:%pid tid:%tid %r %-5p [%t] %l %n--> %m%n");

    private static final String filePattern = PropKit.get("log.pattern.file", "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p [%t] %l %n %m%n");

    /**
     * 通过name获取logger
     *
     * @param loggerName logger的命名
     * @return Logger
     */
    public static Logger getLogger(String loggerName) {
        // Double-checked: the unlocked containsKey skips the lock once a logger exists, and the
        // recheck under the lock makes build run at most once per key.
        if (!container.containsKey(loggerName)) {
            synchronized (LoggerMapLock) {
                if (!container.containsKey(loggerName)) {
                    container.put(loggerName, build(loggerName));
                }
            }
        }
        return container.get(loggerName);
    }

    /**
     * 通过class获取logger
     *
     * @param clazz logger的命名
     * @return Logger
     */
    public static Logger getLogger(Class<?> clazz) {
        if (!container.containsKey(clazz)) {
            synchronized (LoggerMapLock) {
                if (!container.containsKey(clazz)) {
                    // The class is turned into its Log4j2 logger name, so properties such as
                    // log.<name>.file and log.<name>.level must use that name.
                    container.put(clazz, build(LogManager.getLogger(clazz).getName()));
                }
            }
        }
        return container.get(clazz);
    }

    /**
     * 构建出可用的日志记录logger
     *
     * @param loggerName name
     * @return Logger
     */
    private static Logger build(String loggerName) {

        boolean isDev = Spark.dev();

        Appender consoleAppender = null;
        // Each dev-mode build creates, starts and registers a new console appender, so every
        // logger built here gets its own console appender instance.
        if (isDev) {
            consoleAppender = buildConsoleAppender();
            consoleAppender.start();
            loggerConfiguration.addAppender(consoleAppender);
        }

        // Example: for logger name "app", log.app.file=true adds the file appender; a missing
        // property counts as false.
        boolean hasFileAppender = PropKit.getBoolean(String.format("log.%s.file", loggerName), false);
        //设定默认appender
        Appender fileAppender = null;
        if (hasFileAppender) {
            //文件appender启动
            fileAppender = builderRollingRandomAccessFileAppender(loggerName);
            fileAppender.start();
            loggerConfiguration.addAppender(fileAppender);
        }

        //日志设定级别
        Level level = getLevel(loggerName, false);


        // Additivity false together with level OFF keeps events away from parent and root
        // appenders, so outside dev mode a logger with no file setting prints nothing.
        if (!hasFileAppender && !isDev) {
            //配置日志，关闭输出
            LoggerConfig loggerConfig = LoggerConfig.newBuilder()
                    .withAdditivity(false)
                    .withLevel(Level.OFF)
                    .withLoggerName(loggerName)
                    .withIncludeLocation(String.valueOf(true))
                    .withProperties(null)
                    .withConfig(loggerConfiguration)
                    .withtFilter(null)
                    .build();
            loggerConfiguration.addLogger(loggerName, loggerConfig);
        } else {
            //appender引用 & level
            AppenderRef[] appenderRefs = {
                    AppenderRef.createAppenderRef(loggerName, level, null)
            };

            //配置日志
            LoggerConfig loggerConfig = LoggerConfig.newBuilder()
                    .withAdditivity(false)
                    .withLevel(level)
                    .withLoggerName(loggerName)
                    .withIncludeLocation(String.valueOf(true))
                    .withRefs(appenderRefs)
                    .withProperties(null)
                    .withConfig(loggerConfiguration)
                    .withtFilter(null)
                    .build();
            // The AppenderRef above names loggerName, which matches the file appender's name. Both
            // appenders are also attached directly, each at the same level as the logger.
            if (consoleAppender != null) {
                loggerConfig.addAppender(consoleAppender, level, null);
            }
            if (fileAppender != null) {
                loggerConfig.addAppender(fileAppender, level, null);
            }
            loggerConfiguration.addLogger(loggerName, loggerConfig);
        }
        //刷新日志配置
        loggerContext.updateLoggers();
        loggerConfiguration.start();

        // The returned logger is bound to the config just registered, and this instance is what
        // the cache keeps.
        return LogManager.getLogger(loggerName);
    }

    /**
     * 装配console日志
     */
    public static Appender buildConsoleAppender() {
        Layout<String> layout = PatternLayout.newBuilder()
                .withCharset(StandardCharsets.UTF_8)
                .withConfiguration(loggerConfiguration)
                .withPattern(consolePattern)
                .build();

        // The console layout uses the configurable console pattern with UTF-8 output.
        return ConsoleAppender.createDefaultAppenderForLayout(layout);
    }


    /**
     * 装配日志
     */
    public static Appender builderRollingRandomAccessFileAppender(String loggerName) {
        Layout<String> layout = PatternLayout.newBuilder()
                .withCharset(StandardCharsets.UTF_8)
                .withPattern(filePattern)
                .build();

        // Writes to <folder>/<name>.log. %% in String.format yields a literal %, so rolled files
        // land in <folder>/<yyyy-MM-dd>/<name>-<i>.log. A roll happens at 1MB or when the day
        // changes: interval 1 is in the pattern's smallest unit, a day, and modulate aligns it to
        // the day boundary. %i counts up to 10 within a date. Immediate flush writes each event
        // out despite the 8192-byte buffer.
        return RollingRandomAccessFileAppender.newBuilder()
                .setConfiguration(loggerConfiguration)
                .setLayout(layout)
                .setName(loggerName)
                //路径
                .withFileName(String.format("%s/%s.log", folder, loggerName))
                .withFilePattern(String.format("%s/%%d{yyyy-MM-dd}/%s-%%i.log", folder, loggerName))
                .withAppend(true)
                .setBufferedIo(true)
                //缓冲区大小
                .setBufferSize(8192)
                //是否每个信息都立即flush
                .setImmediateFlush(true)
                .withPolicy(CompositeTriggeringPolicy.createPolicy(
                        //时间周期策略
                        TimeBasedTriggeringPolicy.newBuilder()
                        .withModulate(true)
                        .withInterval(1)
                        .build(),
                        //容量策略
                        SizeBasedTriggeringPolicy
                        .createPolicy("1MB")))
                .withStrategy(DefaultRolloverStrategy.
                        newBuilder().withMax("10").build())
                .build();
    }

    /**
     * 判断是哪一个级别，如果自身的number或name找不到，则取默认配置；默认配置也找不到时，开发模式为ALL，否则为OFF
     *
     * @param loggerName logger的命名
     * @param def        是否读取默认配置
     */
    public static Level getLevel(String loggerName, boolean def) {
        // def=false reads log.<name>.level and def=true reads log.def.level.
        String levelName = PropKit.get(def ? "log.def.level" : String.format("log.%s.level", loggerName));
        // Matches only all-lowercase text, all-uppercase text or the numeric codes listed; text
        // such as "Info" falls through to the fallback.
        if ("off".equals(levelName) || "OFF".equals(levelName) || "0".equals(levelName)) {
            return Level.OFF;
        } else if ("fatal".equals(levelName) || "FATAL".equals(levelName) || "100".equals(levelName)) {
            return Level.FATAL;
        } else if ("error".equals(levelName) || "ERROR".equals(levelName) || "200".equals(levelName)) {
            return Level.ERROR;
        } else if ("warn".equals(levelName) || "WARN".equals(levelName) || "300".equals(levelName)) {
            return Level.WARN;
        } else if ("info".equals(levelName) || "INFO".equals(levelName) || "400".equals(levelName)) {
            return Level.INFO;
        } else if ("debug".equals(levelName) || "DEBUG".equals(levelName) || "500".equals(levelName)) {
            return Level.DEBUG;
        } else if ("trace".equals(levelName) || "TRACE".equals(levelName) || "600".equals(levelName)) {
            return Level.TRACE;
        } else if ("all".equals(levelName) || "ALL".equals(levelName) || "700".equals(levelName)) {
            return Level.ALL;
        } else {
            // Example: with log.app.level unset and log.def.level=WARN, the result is WARN. If
            // log.def.level is also unset or unknown, the def=true call returns ALL in dev mode
            // and OFF otherwise, so recursion stops after one step.
            return def ? (Spark.dev() ? Level.ALL : Level.OFF) : getLevel(loggerName, true);
        }
    }
}
