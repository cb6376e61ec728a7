/*
 * Declares a single factory method that returns the vSphere port as Object, which callers must
 * cast.
 */
package com.sl.surveyor.data.source;

/**
 * Implemented at run time by a Groovy class that builds VMware vSphere port objects.
 */
public interface WebApiVMwareVimPortFactoryInterface
{
	Object createVimPortType();
}
