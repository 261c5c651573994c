/*
 * Runs one PrintJob per command-line argument on the default Quartz scheduler, passing the
 * argument and its index as job data, and blocks until every job has run before shutting the
 * scheduler down. A job listener counts down a latch sized to the argument count. The latch and
 * listener are set up before start so that no execution is missed.
 */
package cn.ralrorix.spark.example;

import cn.ralrorix.spark.expand.job.SparkJob;
import cn.ralrorix.spark.expand.log.Log4j2LogFactory;

import com.jfinal.kit.PropKit;
import com.jfinal.log.LogManager;

import java.util.concurrent.CountDownLatch;

import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;

/**
 * 示例：每个命令行参数调度一个SparkJob，执行完毕后关闭调度器
 */
public class SparkJobExample {

    /**
     * 参数读作整数，大于0即执行成功
     */
    public static class PrintJob extends SparkJob {

        @Override
        protected void before() {
        }

        @Override
        protected boolean exe() {
            log.info("任务" + getJobId() + " 参数:" + getExpand());
            // parseInt throws on non-numeric input such as "abc"; "5" gives true, while "0" or
            // "-3" give false.
            return Integer.parseInt(getExpand()) > 0;
        }

        @Override
        protected void after() {
            log.info("executed=" + executed + " message=" + message + " exception=" + exception);
        }
    }

    public static void main(String[] args) throws Exception {
        PropKit.use("example.properties");
        LogManager.me().setDefaultLogFactory(new Log4j2LogFactory());

        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        // With no arguments the count is zero, so await returns at once.
        CountDownLatch done = new CountDownLatch(args.length);
        scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
            @Override
            public String getName() {
                return "example";
            }

            @Override
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
                done.countDown();
            }
        });
        // Index i becomes the job id, so the first argument runs as job 0.
        for (int i = 0; i < args.length; i++) {
            scheduler.scheduleJob(JobBuilder.newJob(PrintJob.class)
                    .usingJobData(SparkJob.KEY_EXPAND, args[i])
                    .usingJobData(SparkJob.KEY_JOB_ID, i)
                    .build(), TriggerBuilder.newTrigger().startNow().build());
        }
        scheduler.start();
        done.await();
        // Passing true waits for running jobs to finish before returning.
        scheduler.shutdown(true);
    }
}
