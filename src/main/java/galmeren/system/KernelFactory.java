package galmeren.system;

public abstract class KernelFactory {
	/**
	 * Create a new Kernel instance.
	 *
	 * @return A new GalmerenKernel.
	 */
	public static Kernel createKernel() {
		return new GalmerenKernel();
	}   
}
