/*
 * Checked exception for data-layer failures that keeps only a message string.
 */
package galmeren.data;

/**
 * DataException数据异常方法处理类，用作异常方法处理，该类继承Exception类
 *
 */
public class DataException extends Exception {

	/**
	 * 构造方法
	 *
	 */
	public DataException(String msg) {
		super(msg);
	}

}
