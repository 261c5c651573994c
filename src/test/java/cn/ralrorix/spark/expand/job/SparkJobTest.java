/*
 * Checks SparkJob's lifecycle by scheduling RecordingJob on a real default Quartz scheduler that
 * is started once for the class. The run helper registers a listener matched to one job key, fires
 * the job immediately and waits on a latch. It returns the very instance Quartz executed, so its
 * fields can be inspected. The tests expect before, exe and after to run in that order, and the
 * two job-data keys to read back, or read null when absent. They also expect an exception from exe
 * to be kept on the job rather than passed to Quartz.
 */
package cn.ralrorix.spark.expand.job;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.ralrorix.spark.expand.log.Log4j2LogFactory;

import com.jfinal.kit.PropKit;
import com.jfinal.log.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;

/**
 * 由真实的Quartz调度器执行SparkJob
 */
public class SparkJobTest {

    /**
     * A single shared instance, so assertSame can prove the stored exception is the one thrown.
     */
    private static final RuntimeException FAILURE = new IllegalStateException("boom");

    private static Scheduler scheduler;

    /**
     * 记录执行步骤的任务，参数为boom时抛出异常
     */
    public static class RecordingJob extends SparkJob {
        /**
         * These fields are filled on a Quartz worker thread and read after the latch opens. The
         * countDown/await pairing makes those writes visible to the test thread.
         */
        final List<String> steps = new ArrayList<>();
        Integer id;
        String expand;

        @Override
        protected void before() {
            steps.add("before");
        }

        @Override
        protected boolean exe() {
            steps.add("exe");
            id = getJobId();
            expand = getExpand();
            if ("boom".equals(expand)) {
                throw FAILURE;
            }
            return true;
        }

        @Override
        protected void after() {
            steps.add("after");
        }
    }

    @BeforeClass
    public static void setUp() throws Exception {
        PropKit.use("spark-test.properties");
        LogManager.me().setDefaultLogFactory(new Log4j2LogFactory());
        scheduler = StdSchedulerFactory.getDefaultScheduler();
        scheduler.start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        scheduler.shutdown(true);
    }

    /**
     * 调度一次任务并等待执行完毕，返回任务实例，Quartz收到的异常放入thrown[0]
     */
    private static RecordingJob run(JobBuilder builder, JobExecutionException[] thrown) throws Exception {
        JobDetail job = builder.build();
        CountDownLatch done = new CountDownLatch(1);
        // Array holders let the anonymous listener hand values back, since captured locals must be
        // effectively final.
        RecordingJob[] instance = new RecordingJob[1];
        scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
            @Override
            public String getName() {
                // Listener registrations are keyed by name, so using the job key keeps the
                // listeners of different runs apart.
                return job.getKey().toString();
            }

            @Override
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
                instance[0] = (RecordingJob) context.getJobInstance();
                thrown[0] = e;
                done.countDown();
            }
        }, KeyMatcher.keyEquals(job.getKey()));
        scheduler.scheduleJob(job, TriggerBuilder.newTrigger().startNow().build());
        // Fails after ten seconds instead of hanging if the job never runs.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return instance[0];
    }

    @Test
    public void runsStepsInOrderAndReadsKeys() throws Exception {
        JobExecutionException[] thrown = new JobExecutionException[1];
        RecordingJob job = run(JobBuilder.newJob(RecordingJob.class)
                .usingJobData(SparkJob.KEY_EXPAND, "hello")
                .usingJobData(SparkJob.KEY_JOB_ID, 7), thrown);
        assertArrayEquals(new String[]{"before", "exe", "after"}, job.steps.toArray());
        assertTrue(job.executed);
        assertEquals("执行成功!", job.message);
        assertEquals("hello", job.expand);
        assertEquals(Integer.valueOf(7), job.id);

        // This second run sets no job data, so both getters are expected to return null.
        job = run(JobBuilder.newJob(RecordingJob.class), thrown);
        assertNull(job.expand);
        assertNull(job.id);
    }

    @Test
    public void exceptionIsKeptAndNotRethrown() throws Exception {
        JobExecutionException[] thrown = new JobExecutionException[1];
        RecordingJob job = run(JobBuilder.newJob(RecordingJob.class)
                .usingJobData(SparkJob.KEY_EXPAND, "boom"), thrown);
        assertFalse(job.executed);
        assertEquals("任务执行异常", job.message);
        assertSame(FAILURE, job.exception);
        assertEquals("after", job.steps.get(job.steps.size() - 1));
        // Null here means SparkJob handed Quartz no JobExecutionException.
        assertNull(thrown[0]);
    }
}
