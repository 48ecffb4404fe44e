/*
 * Empty marker type, which DefinitionFactoryInterface returns for a given class.
 */
package com.calvotor.sgn.appmodulekit;

public interface DefinitionInterface {
}
