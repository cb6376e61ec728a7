/*
 * Supplies defaults for every ScriptingFunctionInterface member except evaluate. The wrapping
 * function and app home are stored in protected fields that subclasses read directly, and both
 * stay null until their setters are called.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.log.ValidationMessage;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Base class for scripts (inline code or a script library): it keeps the wrapping function and the
 * app home, and gives the members of {@link ScriptingFunctionInterface} a script need not write:
 * no extra input properties, any data as the result, no input checks, nothing to release. A
 * script extends it and writes evaluate.
 */
public abstract class ScriptingFunctionAdapter implements ScriptingFunctionInterface
{
	protected ScriptingFunction function;

	protected File appHome;

	public Collection<PropertyDef> getInputProperties() {
		// An empty list, so the wrapping function gets no script-specific properties unless a
		// subclass overrides this.
		return Collections.emptyList();
	}

	public Collection<? extends Class<? extends Data>> getResultTypes() {
		// Data.class alone admits any kind of result.
		return Collections.singleton(Data.class);
	}

	public void validateInputs(Map<Function, Collection<ValidationMessage>> results) {
	}

	public void setWrappingFunction(ScriptingFunction f) {
		function = f;
	}

	public ScriptingFunction getWrappingFunction() {
		return function;
	}

	public void setAppHome(File appHome) {
		this.appHome = appHome;
	}

	public File getAppHome() {
		return appHome;
	}

	public void reset() {
	}
}
