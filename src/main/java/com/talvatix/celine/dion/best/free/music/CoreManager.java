/*
 * Keeps one instance in a nested holder class, built when Holder is first initialized.
 */
package com.talvatix.celine.dion.best.free.music;

/**
 * App-wide singleton, created when AndromoApplication starts.
 */
public class CoreManager
{
	static class Holder
	{
		static final CoreManager INSTANCE = new CoreManager();
	}
}
