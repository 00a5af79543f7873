package galmeren.common;

import java.util.HashMap;

/**
 * 管理对象类型，类型的属性表（见conf/mobject.xml）。
 *
 */
public class MObjectType extends HashMap {
}
