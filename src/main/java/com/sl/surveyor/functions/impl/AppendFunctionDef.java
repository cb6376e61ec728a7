/*
 * Only passes the name on to SimpleFunctionDef and adds no behaviour of its own.
 */
package com.sl.surveyor.functions.impl;

/**
 * Base of the definitions of the append clause functions, helpers that exist only nested in
 * another function and are never offered in the function palette. No function of this kind is
 * registered in FunFactory.
 */
public abstract class AppendFunctionDef extends SimpleFunctionDef
{
	protected AppendFunctionDef(String name)
	{
		super(name);
	}
}
