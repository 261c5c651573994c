/*
 * Gives Quartz jobs a fixed lifecycle. execute stores the context, the merged data map and the job
 * key in fields, then runs before(), exe() and after() in that order. after() sits in a finally
 * block, so it runs even when before() or exe() throws. Subclasses read the outcome through the
 * executed, message and exception fields, and read their parameters through getExpand() and
 * getJobId(), which look up the stored map.
 */
package cn.ralrorix.spark.expand.job;

import com.jfinal.log.Log;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;

/**
 * 例行任务抽象类，所有基类
 */
public abstract class SparkJob implements Job {

    /**
     * 任务自定义参数主键
     */
    public static String KEY_EXPAND = "__EXPAND";

    /**
     * 任务id主键
     */
    public static String KEY_JOB_ID = "__ID";

    /**
     * getClass() names the logger after the concrete subclass, not after SparkJob.
     */
    protected Log log = Log.getLog(getClass());

    /**
     * quartz的context
     */
    protected JobExecutionContext jobExecutionContext = null;

    /**
     * 当前job的key
     */
    protected JobKey jobKey = null;

    /**
     * quartz存储供Job使用的key-value
     */
    protected JobDataMap map = null;

    /**
     * 任务执行结果
     */
    protected boolean executed = false;

    /**
     * 任务执行抛出的异常
     */
    protected Exception exception = null;

    /**
     * 任务执行提示信息
     */
    protected String message = "执行成功!";

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        this.jobExecutionContext = jobExecutionContext;
        //获取KEY-VALUE容器
        this.map = jobExecutionContext.getMergedJobDataMap();
        //获取当前Job任务的key
        this.jobKey = jobExecutionContext.getJobDetail().getKey();

        try {
            //任务执行前
            before();
            //任务执行
            this.executed = exe();
            this.message = "执行成功!";
        } catch (Exception e) {
            // Only Exception is caught here; an Error, or anything thrown by after(), still leaves
            // execute.
            log.debug("任务执行异常", e);
            this.message = "任务执行异常";
            this.exception = e;
            this.executed = false;
        } finally {
            after();
        }

    }

    /**
     * 任务执行前
     */
    protected abstract void before();


    /**
     * 任务执行主体
     */
    protected abstract boolean exe();

    /**
     * 任务执行后
     */
    protected abstract void after();

    /**
     * 扩展设置，默认空实现
     */
    public void setExpand() {
    }

    /**
     * 任务自定义参数
     */
    public String getExpand() {
        String exp = null;
        // Returns null before execute has stored the map or when the key is absent; a value that
        // is not a String fails the cast.
        if (this.map != null && this.map.containsKey(KEY_EXPAND)) {
            exp = (String) this.map.get(KEY_EXPAND);
        }
        return exp;
    }

    /**
     * 获取任务id
     */
    public Integer getJobId() {
        Integer id = null;
        // Same lookup as getExpand, but the stored value must be an Integer or the cast fails.
        if (this.map != null && this.map.containsKey(KEY_JOB_ID)) {
            id = (Integer) this.map.get(KEY_JOB_ID);
        }
        return id;
    }
}
