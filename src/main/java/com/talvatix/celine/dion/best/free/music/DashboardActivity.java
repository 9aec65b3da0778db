/*
 * Declares no members, so subclasses get only what AndromoActivity provides.
 */
package com.talvatix.celine.dion.best.free.music;

public abstract class DashboardActivity extends AndromoActivity
{
}
