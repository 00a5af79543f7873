/*
 * Checked exception for container failures that carries only a text message, with no cause.
 */
package galmeren.container;

/**
 * JMX-AXIS构成异常方法处理类，用作MComContainer相关异常方法的处理，该类是Exception的子类
 *
 */
public class ContainerException extends Exception {

    /**
     * 构造方法
     */
    public ContainerException(String msg) {
        super(msg);
    }

}
