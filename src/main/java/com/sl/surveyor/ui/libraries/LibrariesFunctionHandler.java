package com.sl.surveyor.ui.libraries;

import com.sl.surveyor.App;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.impl.ScriptingFunction;
import com.sl.surveyor.functions.impl.TemplateFunction;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.report.ViewEvent;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.StringUtils;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.zkoss.zul.Window;

/**
 * Replaces inline template or script code in functions with a reference to
 * the {@link SurveyorLibrary} entry that {@link #codeToPath} maps the code to.
 */
class LibrariesFunctionHandler implements UIUtils.FunctionHandler{

    private final static Logger logger = Logger.getLogger(LibrariesFunctionHandler.class);

    private final Map<String, String> codeToPath;
    
    private final SurveyorLibrary.LibraryType type;

    private final SurveyorLibrary libraries;

    public LibrariesFunctionHandler(Map<String, String> codeToPath,
            SurveyorLibrary.LibraryType type, SurveyorLibrary libraries) {
        this.codeToPath = codeToPath;
        this.type = type;
        this.libraries = libraries;
    }

    /**
     * Replaces the inline code of template or scripting functions matching
     * {@link #type} with a library reference.
     */
    @Override
    public boolean handle(Window owner, ViewCategory vc, ViewInfo v,
            List<Function> funcPath) {
        boolean result = false;
        // funcPath must not be empty; element 0 is the function being visited.
        Function currentFunc = funcPath.get(0);
        if (type == SurveyorLibrary.LibraryType.template
                && currentFunc instanceof TemplateFunction) {
            result = replaceCodeWithRef(owner, v, currentFunc, "template", "library-template");
        } else if (type == SurveyorLibrary.LibraryType.script
                && currentFunc instanceof ScriptingFunction) {
            result = replaceCodeWithRef(owner, v, currentFunc, "code", "library-script");
        }
        // True only when a reference was actually set, false for functions of the other kind or
        // type.
        return result;
    }

    /**
     * Tries to replace the code property with a reference. If there is no
     * inline code or a library reference is already set the method will do
     * nothing and return <code>false</code>. Throws if the planned library
     * entry is missing or the view is locked.
     */
    private boolean replaceCodeWithRef(Window owner, ViewInfo v,
            Function currentFunc, String codePropName, String libPropName) {
        PropertyDef codeProp = currentFunc.getProperties().get(codePropName);
        PropertyDef libProp = currentFunc.getProperties().get(libPropName);
        if (codeProp == null || libProp == null) {
            logger.warn("codeProp and libProp must be present in function");
            return false;
        }
        String codeStr = (String) codeProp.getPropertyValue();
        SurveyorLibrary lib = (SurveyorLibrary) libProp.getPropertyValue();
        // Functions without inline code, or already pointing to a library, are left as they are,
        // so a second run over the same views changes nothing.
        if (StringUtils.isEmpty(codeStr) || lib != null) {
            return false;
        }
        // The view lock must be held before the function is changed; if another user holds it, the
        // run stops with an exception rather than skipping the view.
        if (App.getViews().getLock(v).tryLock(owner, ZKUtils.getUserName())) {
            // Trimmed the same way as in LibrariesPlanningHandler.plan, so the key matches the one
            // recorded there.
            codeStr = codeStr.trim();
            String libraryPath = codeToPath.get(codeStr);
            lib = libraryPath == null ? null : libraries
                        .getByPath(libraryPath);
            // Both an unplanned code string and an entry removed from the libraries since planning
            // end here.
            if (lib == null) {
                throw new IllegalStateException("The planned " + type
                        + " library entry is no longer available.");
            }
            if (logger.isDebugEnabled()) {
                logger.debug(currentFunc.getName() + " in " + v.getName()
                        + " will be replaced with existing entry "
                        + lib.getPath());
            }
            // The reference is set before the inline code is cleared, and both happen under the
            // same view lock.
            libProp.moveToMode(PropertyMode.PRESET, lib);
            codeProp.moveToNoValueMode();
            // Update event so that listeners pick up the changed view.
            ViewEvent ve = new ViewEvent(v, owner);
            ve.setUpdate(true);
            Events.throwEventAsynch(ve);
            return true;
        } else {
            String msg = "View " + v.getName() + " was locked.";
            logger.warn(msg);
            throw new IllegalStateException(msg);
        }
    }
}
