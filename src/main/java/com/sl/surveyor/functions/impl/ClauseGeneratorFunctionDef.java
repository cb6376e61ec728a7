/*
 * An abstract base for the clause-generator definitions that adds nothing to SimpleFunctionDef and
 * only passes the name up through its protected constructor.
 */
package com.sl.surveyor.functions.impl;

/**
 * Base of the definitions of the clause-generator functions, helpers that exist only nested in
 * another function and are never offered in the function palette. No function of this kind is
 * registered in FunFactory.
 */
public abstract class ClauseGeneratorFunctionDef extends SimpleFunctionDef
{
	protected ClauseGeneratorFunctionDef(String name)
	{
		super(name);
	}
}
