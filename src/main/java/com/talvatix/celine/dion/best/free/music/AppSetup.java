/*
 * Holds an empty static init(), so calling it changes nothing.
 */
package com.talvatix.celine.dion.best.free.music;

/**
 * Start-up hook that AndromoApplication runs once.
 */
public class AppSetup
{
	static void init()
	{
	}
}
