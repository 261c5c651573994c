package cn.ralrorix.spark.expand.listener;

/**
 * 定义spark执行后监听器
 */
public interface SparkListener {

    /**
     * 监听处理类
     *
     * @param sparks 处理对象
     */
    <T> T onEvent(Object... sparks);
}
