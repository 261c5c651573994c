/*
 * Reads the devMode switch from the properties PropKit has loaded, false when unset.
 */
package cn.ralrorix.spark;

import com.jfinal.kit.PropKit;

/**
 * spark 全局设置
 */
public class Spark {

    /**
     * 是否开发模式，读取JFinal配置中的devMode，默认false
     */
    public static boolean dev() {
        return PropKit.getBoolean("devMode", false);
    }
}
