package galmeren.system;

/**
 * 加载MCom类的类加载器
 *
 */
public class Loader extends ClassLoader {

	private Loader(ClassLoader parent) {
		super(parent);
	}

	/**
	 * 创建类加载器
	 * @param parent 父类加载器
	 * @return Loader
	 */
	public static Loader getLoader(ClassLoader parent) {
		return new Loader(parent);
	}
}
