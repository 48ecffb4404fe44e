/*
 * Maps a requested class to its definition object; DebugLog gets a new one on each call and every
 * other class gets null.
 */
package com.calvotor.sgn.appmodulekit.config;

import com.calvotor.sgn.appmodulekit.DefinitionFactoryInterface;
import com.calvotor.sgn.appmodulekit.DefinitionInterface;
import com.calvotor.sgn.appmodulekit.debug.DebugLog;

/**
 * Gives each class of the module kit its definition.
 */
public class DefinitionFactory implements DefinitionFactoryInterface {
	@Override
	public DefinitionInterface getDefinitionForClass(Class<?> clazz) {
		// Compared by identity, so a subclass of DebugLog gets null.
		if (clazz == DebugLog.class) {
			return new DebugLogDefinition();
		}
		return null;
	}
}
