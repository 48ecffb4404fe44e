package com.calvotor.sgn.appmodulekit.config;

import com.calvotor.sgn.appmodulekit.DefinitionInterface;

/**
 * The definition that switches DebugLog on.
 */
public class DebugLogDefinition implements DefinitionInterface {
}
