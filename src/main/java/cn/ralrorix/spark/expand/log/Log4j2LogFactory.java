/*
 * Lets JFinal's LogManager hand out Log4j2Log instances, a new object for each getLog call, by
 * class or by name.
 */
package cn.ralrorix.spark.expand.log;

import com.jfinal.log.ILogFactory;
import com.jfinal.log.Log;

/**
 * JFinal日志工厂，产出Log4j2Log
 */
public class Log4j2LogFactory implements ILogFactory {

    @Override
    public Log getLog(Class<?> clazz) {
        return new Log4j2Log(clazz);
    }

    @Override
    public Log getLog(String name) {
        return new Log4j2Log(name);
    }
}
