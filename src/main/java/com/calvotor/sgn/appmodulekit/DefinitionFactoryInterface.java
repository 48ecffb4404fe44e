package com.calvotor.sgn.appmodulekit;

/**
 * A interface that Definition Factory must implement.
 */
public interface DefinitionFactoryInterface {
    /**
     * Returns the definition matching the given class.
     */
    DefinitionInterface getDefinitionForClass(Class<?> clazz);
}
