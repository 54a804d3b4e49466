/*
 * Carries a request to enter fullscreen, with a flag saying whether rotating the device may leave
 * it.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

public class GoFullscreenEvent
{
	private final boolean allowExitByDeviceRotation;

	public GoFullscreenEvent(boolean allowExitByDeviceRotation)
	{
		this.allowExitByDeviceRotation = allowExitByDeviceRotation;
	}

	public boolean isAllowExitByDeviceRotation()
	{
		return allowExitByDeviceRotation;
	}
}
