/*
 * Serializable holder of public name and count arrays for a statistics result.
 */
package galmeren.common;

import java.io.Serializable;

/**
 * 统计结果：分组名称和各统计值
 *
 */
public class StatObject implements Serializable {

	public String[] names;

	public long[] values;
}
