/*
 * Adapts JFinal's Log API to Log4j2. Each instance takes its Logger from Log4J2Builder, so output
 * follows the per-name appender and level properties. Each level method forwards the message to
 * logMessage with this class's name as the fully qualified caller class. Passing that name lets
 * Log4j2 skip the wrapper frames when it works out location (%l), so the reported location is the
 * code that called this wrapper. The is*Enabled checks delegate straight to the underlying logger.
 */
package cn.ralrorix.spark.expand.log;

import com.jfinal.log.Log;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.SimpleMessage;

/**
 * 扩展JFinal的Log为自定义的log4j2日志
 */
public class Log4j2Log extends Log {
    //log4j2据此全名定位调用位置,所以全名不可更改,警告
    private static final String FQCN = Log4j2Log.class.getName();

    /**
     * Comes from the builder's cache, so two Log4j2Log objects for the same name or the same class
     * share one Logger.
     */
    private final Logger log;

    public Log4j2Log(Class<?> clazz) {
        log = Log4J2Builder.getLogger(clazz);
    }

    public Log4j2Log(String name) {
        log = Log4J2Builder.getLogger(name);
    }

    public void trace(String s) {
        // SimpleMessage keeps the string as is, so braces are not treated as placeholders; the
        // null marker means no marker applies.
        log.logMessage(Level.TRACE, null, FQCN, null, new SimpleMessage(s), null);
    }

    public void trace(String s, Throwable throwable) {
        log.logMessage(Level.TRACE, null, FQCN, null, new SimpleMessage(s), throwable);
    }

    @Override
    public void debug(String s) {
        log.logMessage(Level.DEBUG, null, FQCN, null, new SimpleMessage(s), null);
    }

    @Override
    public void debug(String s, Throwable throwable) {
        log.logMessage(Level.DEBUG, null, FQCN, null, new SimpleMessage(s), throwable);
    }

    @Override
    public void info(String s) {
        log.logMessage(Level.INFO, null, FQCN, null, new SimpleMessage(s), null);
    }

    @Override
    public void info(String s, Throwable throwable) {
        log.logMessage(Level.INFO, null, FQCN, null, new SimpleMessage(s), throwable);
    }

    @Override
    public void warn(String s) {
        log.logMessage(Level.WARN, null, FQCN, null, new SimpleMessage(s), null);
    }

    @Override
    public void warn(String s, Throwable throwable) {
        log.logMessage(Level.WARN, null, FQCN, null, new SimpleMessage(s), throwable);
    }

    @Override
    public void error(String s) {
        log.logMessage(Level.ERROR, null, FQCN, null, new SimpleMessage(s), null);
    }

    @Override
    public void error(String s, Throwable throwable) {
        log.logMessage(Level.ERROR, null, FQCN, null, new SimpleMessage(s), throwable);
    }

    @Override
    public void fatal(String s) {
        log.logMessage(Level.FATAL, null, FQCN, null, new SimpleMessage(s), null);
    }

    @Override
    public void fatal(String s, Throwable throwable) {
        log.logMessage(Level.FATAL, null, FQCN, null, new SimpleMessage(s), throwable);
    }

    @Override
    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        return log.isWarnEnabled();
    }

    @Override
    public boolean isErrorEnabled() {
        return log.isErrorEnabled();
    }

    @Override
    public boolean isFatalEnabled() {
        return log.isFatalEnabled();
    }
}
