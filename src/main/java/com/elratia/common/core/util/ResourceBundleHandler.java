package com.elratia.common.core.util;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * Helper class for accessing package resource bundles from a common superclass.
 *
 * Each handler is bound to one class.  Keys in the package bundle are built
 * from the short class name, a type ("_msg_" or "_text_") and the key passed
 * by the caller.  Standard messages that are not tied to a class use the
 * "stdMsg_" prefix instead.
 *
 * Handlers are obtained through the static getHandler() methods.  Strings are
 * read from the shared PackageBundleHandler for the class' package.
 */
public class ResourceBundleHandler {
    /**
     * Used only for the trace line written in I18N testing mode.
     */
    private static Logger logger = Logger.getLogger(ResourceBundleHandler.class);

    // ----------------------------------------------------------------
    //                           Instance Data
    // ----------------------------------------------------------------

    // Key is: short class name + type + key within the class.

    private String className;   // short class name, without package

    /**
     * The parent bundle for this package & any subpackages underneath it.
     */
    private PackageBundleHandler parent;


    // ----------------------------------------------------------------
    //                            Constructors
    // ----------------------------------------------------------------

    /**
     * Constructor.  Protected so that subclasses can provide an alternate
     * handler implementation.  Callers get their handler via the static
     * ResourceBundleHandler.getHandler() methods.
     * @param longClassName class name whose bundle should be associated with
     *                      this handler
     */
    protected ResourceBundleHandler(String longClassName) {
        // Defaults to failing on undefined strings, the same as the getHandler overloads that take
        // no flag.
        this(longClassName, true);
    }


    /**
     * Constructor.  Protected so that subclasses can provide an alternate
     * handler implementation.  Callers get their handler via the static
     * ResourceBundleHandler.getHandler() methods.
     * @param longClassName class name whose bundle should be associated with
     *                      this handler
     * @param failWhenUndefined true to throw exceptions when a resource string
     *                          is undefined
     */
    protected ResourceBundleHandler(String longClassName, boolean failWhenUndefined) {
        // A name with no dot gives package "" and keeps the whole name as the short name. A null
        // name fails here with NullPointerException, before any bundle is looked up.
        String packageName = extractPackageName(longClassName);
        // The flag is handed to the package-level handler and no copy is kept here, so any failure
        // on an undefined key has to come from parent.getObject.
        PackageBundleHandler parentBundleHandler = PackageBundleHandler.getOrCreate(packageName, failWhenUndefined);

        this.parent = parentBundleHandler;
        // Only the text after the last dot is kept, so a nested class that Class.getName() spells
        // "a.b.Outer$Inner" keys its strings as "Outer$Inner_msg_..." and "Outer$Inner_text_...".
        this.className = extractClassName(longClassName);
    }


    // ----------------------------------------------------------------
    //                        Class Methods
    // ----------------------------------------------------------------

    /**
     * Get the resource bundle helper object for the specified class.  Defaults
     * to fail when missing strings are requested.
     * @param caller   class whose bundle should be returned
     * @return resource bundle handler to use for access
     */
    public static ResourceBundleHandler getHandler(Class caller) {
        return getHandler(caller, true);
    }


    /**
     * Get the resource bundle helper object for the specified class.
     * @param caller          mandatory, class whose bundle should be returned
     * @param failWhenUndefined true to throw a runtime exception when a
     *                          requested resource is missing.
     * @return resource bundle handler to use for access
     */
    public static ResourceBundleHandler getHandler(Class caller,
            boolean failWhenUndefined) {

        // Checked here so a null class gets a named error; caller.getName() on the next line would
        // otherwise fail with a bare NullPointerException.
        ValidationHelper.checkForNull("Class", caller);

        return getHandler(caller.getName(), failWhenUndefined);
    }


    /**
     * Get the resource bundle helper object for the specified class.  Defaults
     * to fail when missing strings are requested.
     * @param longClassName mandatory, package-qualified name of the class
     *        whose bundle should be returned.
     * @return resource bundle handler to use for access
     */
    public static ResourceBundleHandler getHandler(String longClassName) {
        return getHandler(longClassName, true);
    }


    /**
     * Get the resource bundle helper object for the specified class.
     * @param longClassName mandatory, package-qualified name of the class
     *        whose bundle should be returned.
     * @param failWhenUndefined true to throw a runtime exception when a
     *                          requested resource is missing.
     * @return resource bundle handler to use for access
     */
    public static ResourceBundleHandler getHandler(String longClassName,
            boolean failWhenUndefined) {

        ValidationHelper.checkForNull("Class name", longClassName);

        ResourceBundleHandler handler = null;
        // getRbhUrl() must not return null, because length() is called on it; an empty string
        // selects the normal handler. The web handler is built from the class name only, so
        // failWhenUndefined is not passed to it. Each call builds a new handler; sharing happens
        // only through the package bundle.
        if (HSJvmProperties.isRuntimeModeDevelopment() &&
                HSJvmProperties.getRbhUrl().length() > 0) {

            // Development mode with a bundle URL configured: use the web handler
            handler = new WebBundleHandler(longClassName);
        } else {
            handler = new ResourceBundleHandler(longClassName, failWhenUndefined);
        }

        return handler;
    }


    /**
     * Get just the short class name out of the full class name.
     * @param longClassName package-qualified class name
     * @return class name without package prefix
     */
    private static String extractClassName(String longClassName) {
        // Examples: "a.b.Widget" gives "Widget"; "Widget" is returned unchanged.
        int lastDot = longClassName.lastIndexOf(".");
        if (lastDot < 0) {
            return longClassName;
        } else {
            return longClassName.substring(lastDot + 1);
        }
    }


    /**
     * Extract the package name portion from the full class name.
     * @param fullClassName package qualified class name
     * @return package name portion, empty string when no package
     */
    static String extractPackageName(String fullClassName) {
        // Example: "a.b.Widget" gives "a.b". A class in the default package gives "", not null.
        ValidationHelper.checkForNull("Class name", fullClassName);

        int lastPeriod = fullClassName.lastIndexOf(".");

        String packageName;
        if (lastPeriod < 0) {
            packageName = "";       // class has no package
        } else {
            packageName = fullClassName.substring(0, lastPeriod);
        }

        return packageName;
    }


    /**
     * Get a specific user-visible message for the current class.
     * Messages contain positional ({n}) values that are auto-filled according
     * to the passed-in parameters.
     * @param  msgKey  msg key within this class, *not* the full key
     * @param  params  values of replacement parms (e.g., valid values), none if omitted
     * @return the text for this message
     */
    public String getMsg(String msgKey, Object[] params) {

        // The full key is the short class name + "_msg_" + msgKey. For example, Widget and
        // "notFound" give "Widget_msg_notFound". If getString returns null, the format call fails
        // on the null pattern.
        String patternMsg = getString(className + "_msg_" + msgKey);
        // MessageFormat treats a single quote as a quoting mark, so a literal apostrophe must be
        // stored as two. Placeholders with no matching entry in params are left as "{n}". Extra
        // params are ignored.
        String msg        = MessageFormat.format(patternMsg, params);

        return(msg);
    }


    /**
     * Convenience method for a message with no parms.
     * @param msgKey  msg key within this class, *not* the full key
     * @return the text for this message
     */
    public String getMsg(String msgKey) {
        // An empty array leaves every {n} in the pattern as literal text, but quotes are still
        // processed.
        return getMsg(msgKey, new Object[] {});
    }


    /**
     * Convenience method for a message with one parm.
     * @param msgKey  msg key within this class, *not* the full key
     * @param parm1   value of parameter 1
     * @return the text for this message
     */
    public String getMsg(String msgKey, Object parm1) {
        // A bare null literal as the second argument resolves to the Object[] overload, not this
        // one. That leaves {0} unfilled, where a null passed through this method prints "null".
        return getMsg(msgKey, new Object[] { parm1 });
    }


    /**
     * Convenience method for a message with two parms.
     * @param msgKey  msg key within this class, *not* the full key
     * @param parm1   value of parameter 1
     * @param parm2   value of parameter 2
     * @return the text for this message
     */
    public String getMsg(String msgKey, Object parm1, Object parm2) {
        return getMsg(msgKey, new Object[] { parm1, parm2 });
    }


    /**
     * Convenience method for a message with three parms.
     * @param msgKey  msg key within this class, *not* the full key
     * @param parm1   value of parameter 1
     * @param parm2   value of parameter 2
     * @param parm3   value of parameter 3
     * @return the text for this message
     */
    public String getMsg(String msgKey, Object parm1, Object parm2, Object parm3) {
        return getMsg(msgKey, new Object[] { parm1, parm2, parm3 });
    }


    /**
     * Convenience method for a message with four parms.
     * @param msgKey  msg key within this class, *not* the full key
     * @param parm1   value of parameter 1
     * @param parm2   value of parameter 2
     * @param parm3   value of parameter 3
     * @param parm4   value of parameter 4
     * @return the text for this message
     */
    public String getMsg(String msgKey, Object parm1, Object parm2,
            Object parm3, Object parm4) {

        return getMsg(msgKey, new Object[] { parm1, parm2, parm3, parm4 });
    }


    // ----------------------------------------------------------------
    // std messages: Common, non-specific messages.
    // ----------------------------------------------------------------

    /**
     * Get a specific user-visible message that's identified by a static key.
     * Messages can contain positional ({n}) values that are auto-filled based
     * on the passed in params.
     * @param  msgKey  an identifier for the desired message, no class
     *         names/qualifiers should be included in the key
     * @return the text for this message
     */
    public String getStdMsg(String msgKey) {
        return getStdMsg(msgKey, new Object[] {});
    }


    /**
     * Get a specific user-visible message that's identified by a static key.
     * Messages can contain positional ({n}) values that are auto-filled based
     * on the passed in params.
     * @param  msgKey  an identifier for the desired message, no class
     *         names/qualifiers should be included in the key
     * @param  params  values of replacement parms (e.g., valid values), none if omitted
     * @return the text for this message
     */
    public String getStdMsg(String msgKey, Object[] params) {

        // There is no class name in the key, so every class in the package reads the same
        // "stdMsg_..." entries, e.g. "stdMsg_required".
        String patternMsg = getString("stdMsg_" + msgKey);
        String msg        = MessageFormat.format(patternMsg, params);

        return(msg);
    }


    /**
     * Get a specific user-visible message that's identified by a static key.
     * Messages can contain positional ({0}) values that are auto-filled based
     * on the passed in positional parm.
     * @param  msgKey  an identifier for the desired message, no class
     *         names/qualifiers should be included in the key
     * @param parm1    value of parameter 1
     * @return the text for this message
     */
    public String getStdMsg(String msgKey, Object parm1) {
        return getStdMsg(msgKey, new Object[] { parm1 });
    }


    /**
     * Get a specific user-visible message that's identified by a static key.
     * Messages can contain positional ({0}) values that are auto-filled based
     * on the passed in positional parms.
     * @param  msgKey  an identifier for the desired message, no class
     *         names/qualifiers should be included in the key
     * @param parm1    value of parameter 1
     * @param parm2    value of parameter 2
     * @return the text for this message
     */
    public String getStdMsg(String msgKey, Object parm1, Object parm2) {
        return getStdMsg(msgKey, new Object[] { parm1, parm2 });
    }


    /**
     * Get a specific user-visible message that's identified by a static key.
     * Messages can contain positional ({0}) values that are auto-filled based
     * on the passed in positional parms.
     * @param  msgKey  an identifier for the desired message, no class
     *         names/qualifiers should be included in the key
     * @param parm1    value of parameter 1
     * @param parm2    value of parameter 2
     * @param parm3    value of parameter 3
     * @return the text for this message
     */
    public String getStdMsg(String msgKey, Object parm1, Object parm2,
            Object parm3) {

        return getStdMsg(msgKey, new Object[] { parm1, parm2, parm3 });
    }


    /**
     * Get a specific user-visible message that's identified by a static key.
     * Messages can contain positional ({0}) values that are auto-filled based
     * on the passed in positional parms.
     * @param  msgKey  an identifier for the desired message, no class
     *         names/qualifiers should be included in the key
     * @param parm1    value of parameter 1
     * @param parm2    value of parameter 2
     * @param parm3    value of parameter 3
     * @param parm4    value of parameter 4
     * @return the text for this message
     */
    public String getStdMsg(String msgKey, Object parm1,
            Object parm2, Object parm3, Object parm4) {

        return getStdMsg(msgKey, new Object[] { parm1, parm2, parm3, parm4 });
    }


    // ----------------------------------------------------------------
    // Text Strings: User-visible messages that do not have replacement values
    // ----------------------------------------------------------------

    /**
     * Get a specific user-visible text for the current class.
     * Texts do not get auto-filled in where replacement tokens (e.g.,
     * {n}) exist.
     * @param  textKey text identifier within current class, *not* the full key
     * @return the text for this message
     */
    public String getText(String textKey) {
        // This text is not run through MessageFormat, so "{0}" and single apostrophes come back
        // exactly as stored. Example key: "Widget_text_title".
        return( getString(className + "_text_" + textKey) );
    }


    /**
     * Version of getText() that returns the 1st character of the string associated
     * with the specified key.
     * @param textKey the name of the specific identifier to get to get the desired string
     * @return the 1st character of the string associated with the specified textKey
     */
    public char getTextChar(String textKey) {
        // An empty string makes charAt(0) throw StringIndexOutOfBoundsException, and a null from
        // getString throws NullPointerException.
        return( getText(textKey).charAt(0) );
    }


    /**
     * Version of getStdMsg() that returns the 1st character of the string associated
     * with the specified key.
     * @param key the name of the specific identifier to get to get the desired string
     * @return the 1st character of the string associated with the specified key
     */
    public char getStdChar(String key) {
        // This goes through MessageFormat with no parms, so a stored "''" yields one quote
        // character here, unlike getTextChar.
        return( getStdMsg(key).charAt(0) );
    }


    /**
     * Version of getText that accepts a number as input; the number is
     * converted to a string and used as the text key.
     *
     * @param textNbr The number of the text string that is required.
     *
     * @return The ResourceBundle value associated with 'textNbr'.
     */
    public String getText(int textNbr) {
        // Example: 12 gives key "Widget_text_12". A negative number keeps its sign: -1 gives
        // "Widget_text_-1".
        return( getText(String.valueOf(textNbr)) );
    }


    /**
     * Get the string for a given "complete" key.  In I18N testing mode the
     * string is wrapped in parentheses.
     * @param key Full key of requested string.
     * @return the string, possibly wrapped in parentheses in testing mode
     */
    protected String getString(String key) {
        // A null result is passed straight back. Whether a missing key throws instead is decided
        // by the package handler.
        Object o = parent.getObject(key);
        if (o == null) {
            return null;
        } else if (o instanceof String) {
            String s = (String) o;
            if (HSJvmProperties.isTestingI18N()) {
                // Strings of one character, and empty strings, are left unwrapped and only traced.
                // For example, "OK" becomes "(OK)" but "Y" stays "Y", so getTextChar and
                // getStdChar still see the real first character rather than '('.
                if (s.length() > 1) {
                    // increases string size making most UI elems larger
                    s = '(' + s + ')';
                } else {
                    logger.trace("I18N TEST: short string requested: " +
                            key + " -> '" + s + "'");
                }
            }
            return s;
        } else {
            // A bundle entry that is not a String is rejected here, with a message naming its
            // actual class.
            throw new ClassCastException(o.getClass().getName() + ", expected String");
        }
    }


    /**
     * Access the parent shared bundle for this class' package.
     * @return object responsible for returning strings for all classes in this
     *         package and subpackages
     */
    public PackageBundleHandler getPackageParent() {
        // This returns the shared package object itself. Changes made through it affect every
        // handler in the package.
        return parent;
    }

}
