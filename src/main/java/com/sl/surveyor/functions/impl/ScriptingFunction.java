package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.libraries.LibrariesFile;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.licensing.ViewCapabilityPolicy;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Function capable of executing a script.  The script is either compiled
 * in-line from the {@link #CODE} property of this function, or loaded from
 * a library referenced by the {@link #LIBRARY_SCRIPT} property.
 */
public class ScriptingFunction extends SimpleFunction {

  public static final String FUNCTION_NAME = "scripting";

  /**
   * The function property specifying the java source code to compile.
   */
  public static final String CODE = "code";

  public static final String LIBRARY_SCRIPT = "library-script";

  public static final String[] VARS = {"var1", "var2", "var3", "var4", "var5", "var6"};

  private ScriptingFunctionInterface libraryScriptInstance;

  private ScriptingFunctionInterface inlineScriptInstance;


  private Collection<ValidationMessage> messages;

  /**
   * Constructor
   * @param inputs the input functions
   * @param props the properties, including the code, variable names, etc.
   * @param def the function definition
   */
  public ScriptingFunction(List<Function> inputs,
                           Map<String, PropertyDef> props,
                           FunctionDef def) {

    super(inputs, props, def);
  }


  /**
   * Evaluates the script against the evaluation context.
   *
   * @param evalContext          the evaluation context.
   * @return the data object
   * @throws com.sl.surveyor.functions.EvaluationException
   *          problem evaluating
   */
  @Override
  public Data evaluateEx(Map evalContext)
          throws EvaluationException {

    // Checked before the script is resolved, so a denied execution never compiles or loads
    // anything.
    ViewCapabilityPolicy.requireFunctionExecution(this, evalContext);

    ScriptingFunctionInterface script = getScriptInstance(true);
    if (script != null) {
      return script.evaluate(evalContext, getViewLogger());
    } else {
      // A null script means compiling or loading failed; the reasons are in the messages collected
      // during lookup.
      throw new EvaluationException(this, "Problems compiling script - see validation messages.");
    }
  }

  @Override
  public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context) {

    Set<PropertyDef> ret = super.getRuntimeRequirements(context);

    ScriptingFunctionInterface script = getScriptInstance(true);
    if (script != null)
      ret.addAll(script.getInputProperties());

    return ret;
  }

  @Override
  public Collection<? extends Class<? extends Data>> getResultType() {
    ScriptingFunctionInterface script = getScriptInstance(true);
    return script != null ? script.getResultTypes() : Collections.<Class<? extends Data>>emptySet();
  }

  /**
   * Lets the script validate the inputs.
   *
   * @param results a map of Function to Collection&lt;ValidationMessage&gt;
   *                which will be updated with any validation messages for this or other functions.
   */
  @Override
  protected void validateInputs(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
    ScriptingFunctionInterface script = getScriptInstance(true);
    if (script != null) {
      script.validateInputs(results);
    }
  }

  /**
   * Adds any messages produced while compiling or loading the script.
   *
   * @param results a map of Function to Collection&lt;ValidationMessage&gt;
   *                which will be updated with any validation messages for this or other functions.
   */
  @Override
  protected void validateProperties(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
    super.validateProperties(results, ancestry);
    
    Collection<ValidationMessage> messages = getMessages();
    if (!messages.isEmpty()) getOrCreateMessages(results).addAll(messages);

  }

  private synchronized Collection<ValidationMessage> getMessages() {
    return messages;
  }

  /**
   * Resolves the script under this object's lock. Inline code wins over library-script, and a
   * compiled inline instance is reused until propertyChanged clears it. checkForUpdate matters
   * only in library mode: false returns the cached library instance without consulting the
   * libraries.
   */
  private synchronized ScriptingFunctionInterface getScriptInstance(boolean checkForUpdate) {

    PropertyDef scriptPD = getProperties().get(CODE);
    String code = scriptPD != null ? (String)scriptPD.getPropertyValue() : null;

    if (code==null) {
      // Dropped so that code added again later is recompiled instead of reusing an earlier
      // instance.
      inlineScriptInstance = null;
      if (!checkForUpdate) return libraryScriptInstance;

      scriptPD = getProperties().get(LIBRARY_SCRIPT);
      SurveyorLibrary libraryReference = scriptPD==null ? null : (SurveyorLibrary)getPropertyValue(scriptPD);

      // Messages are replaced on every library lookup, so they describe only the latest
      // resolution.
      messages = new ArrayList<ValidationMessage>(4);

      if (libraryReference != null) {
        if (libraryReference instanceof Unavailable) {
          messages.add(new ValidationMessage(EventMessage.Type.ERROR, "Library script unavailable", this, scriptPD));
          libraryScriptInstance = null;
        } else {
          try {
            Class<? extends ScriptingFunctionInterface> scriptClass = App.getSurveyorLibraries().getScriptClass(libraryReference);
            // The existing library instance, and any state it holds, is kept while the library
            // still resolves to the same class. A new one is made only when the class changes.
            if (libraryScriptInstance==null || (libraryScriptInstance.getClass()!=scriptClass)) {
              libraryScriptInstance = instantiateScript(scriptClass, scriptPD);
            }
          } catch (IllegalArgumentException e) {
            messages.add(new ValidationMessage(EventMessage.Type.ERROR, e.getMessage(), this, scriptPD));
            libraryScriptInstance = null;
          }
        }
        return libraryScriptInstance;
      } else {
        // no code...no library
        String msg = "This function requires either a library-script or code.";
        messages.add(new ValidationMessage(EventMessage.Type.ERROR, msg, this));
        return null;
      }

    } else {
      // Returning the cached instance leaves untouched the messages from the compile that produced
      // it.
      if (inlineScriptInstance != null)
        return inlineScriptInstance;

      messages = new ArrayList<ValidationMessage>(4);

      Collection<EventMessage> compileMessages = new ArrayList<EventMessage>(4);
      Class<? extends ScriptingFunctionInterface> scriptClass = LibrariesFile.compileCode(code, LibrariesFile.buildClassLoader(this.getClass().getClassLoader()), compileMessages);
      // Any compile message, not only an error, discards the class and leaves no inline instance.
      if (!compileMessages.isEmpty()) {
        for (EventMessage msg : compileMessages)
          messages.add(new ValidationMessage(msg, this, scriptPD));
        inlineScriptInstance = null;
      } else
        inlineScriptInstance = instantiateScript(scriptClass, scriptPD);

      return this.inlineScriptInstance;
    }

  }

  /**
   * Called only under the lock held by getScriptInstance, which writes messages. After recording a
   * message it returns null when the class cannot be instantiated, which needs an accessible
   * no-arg constructor.
   */
  private ScriptingFunctionInterface instantiateScript(Class<? extends ScriptingFunctionInterface> clazz, PropertyDef scriptPD) {
    ScriptingFunctionInterface script = null;
    try {
      script = clazz.newInstance();
      script.setWrappingFunction(this);
      script.setAppHome(App.getAppHome());
    } catch (IllegalAccessException e) {
      messages.add(new ValidationMessage(EventMessage.Type.ERROR, "Unable to access script class", this, scriptPD, e));
    } catch (InstantiationException e) {
      String message = "Script class must provide a no-arg constructor";
      messages.add(new ValidationMessage(EventMessage.Type.ERROR, message, this, scriptPD, e));
    }

    return script;
  }

  @Override
  public String getName() {
    return FUNCTION_NAME;
  }

  @Override
  public void tearDown() {
    // Passing false avoids reloading a library script during tear-down. Inline code is still
    // compiled if no instance is cached.
    ScriptingFunctionInterface script = getScriptInstance(false);
    if (script != null) {
      script.reset();
    }
  }


  /**
   * Shares the lock with getScriptInstance, so clearing the inline instance cannot interleave with
   * a compile. A library-script change needs no reset, since each lookup with checkForUpdate
   * resolves the class again.
   */
  @Override
  public synchronized void propertyChanged(PropertyDef pd) {
    super.propertyChanged(pd);
    if (pd.getName().equals(CODE))
      inlineScriptInstance = null;
  }
}
