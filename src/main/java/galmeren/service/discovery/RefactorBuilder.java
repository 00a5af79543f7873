/*
 * Empty class whose no-argument constructor only calls the Object constructor.
 */
package galmeren.service.discovery;

public class RefactorBuilder
{
	public RefactorBuilder()
	{
		super();
	}
}
