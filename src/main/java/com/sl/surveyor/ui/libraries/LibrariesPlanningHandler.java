package com.sl.surveyor.ui.libraries;

import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.impl.ScriptingFunction;
import com.sl.surveyor.functions.impl.TemplateFunction;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.utils.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.zkoss.zul.Window;

/**
 * Creates library entries for inline code found in functions, collecting them
 * in a new folder and recording the mapping from code to library path.
 */
class LibrariesPlanningHandler implements UIUtils.FunctionHandler{

    private final Map<String, String> codeToPath;

    private final SurveyorLibrary.LibraryType type;

    private final SurveyorLibrary libraries;

    private final String folderName;

    private SurveyorLibrary folder;

    private int counter = 1;
    
    private boolean inlineCode;

    LibrariesPlanningHandler(Map<String, String> codeToPath, SurveyorLibrary.LibraryType type,
            SurveyorLibrary libraries) {
        this.codeToPath = codeToPath;
        this.type = type;
        this.libraries = libraries;

        // kk is the hour of day from 1 to 24. The name is the type, "s_" and the creation time to
        // the second, so runs in different seconds get different folders.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd_kk-mm-ss");
        folderName = type + "s_" + df.format(new Date());
    }

    /**
     * Plans library entries for the inline code of template or scripting
     * functions matching {@link #type}. Always returns <code>false</code>.
     */
    @Override
    public boolean handle(Window owner, ViewCategory vc, ViewInfo v,
            List<Function> funcPath) {
        Function currentFunc = funcPath.get(0);
        if (type == SurveyorLibrary.LibraryType.template
                && currentFunc instanceof TemplateFunction) {
            plan(currentFunc, "template", "library-template");
        } else if (type == SurveyorLibrary.LibraryType.script
                && currentFunc instanceof ScriptingFunction) {
            plan(currentFunc, "code", "library-script");
        }
        // Planning only records entries and never changes the function itself.
        return false;
    }

    /**
     * Plans to replace the code property with a reference to a library entry.
     * If a required property is missing, there is no inline code or a library
     * reference is already set, we will do nothing.
     */
    private void plan(Function currentFunc, String codePropertyName,
            String libraryPropertyName) {
        PropertyDef codeProperty = currentFunc.getProperties().get(
                codePropertyName);
        PropertyDef libraryProperty = currentFunc.getProperties().get(
                libraryPropertyName);

        if (codeProperty == null || libraryProperty == null) {
            return;
        }

        String code = (String) codeProperty.getPropertyValue();
        if (StringUtils.isEmpty(code)
                || libraryProperty.getPropertyValue() != null) {
            return;
        }
        // Set before the duplicate check, so code that is already mapped still counts as found.
        inlineCode = true;
        // Code differing only in surrounding whitespace maps to the same entry.
        code = code.trim();
        // Identical code in several functions gets a single library entry.
        if (codeToPath.containsKey(code)) {
            return;
        }
        // The folder is created and added only when the first new entry is needed, so getFolder
        // returns null if nothing was planned.
        if (folder == null) {
            folder = new SurveyorLibrary(folderName);
            libraries.add(folder);
        }
        // Entries are named from type and counter, e.g. type script gives script1, script2 and so
        // on, and counter - 1 is passed as index (0 for the first).
        SurveyorLibrary library = new SurveyorLibrary("" + type + counter, type, CurrentVersion.getBuildNumber(),
                null, null, null, code);
        library.setDescription("extracted from function");
        folder.addQuietly(library, counter -1);
        // The recorded path is what LibrariesFunctionHandler later resolves with getByPath.
        codeToPath.put(code, library.getPath());
        counter++;
    }

    /**
     * @return whether any inline code was found
     */
    boolean hasInlineCode() {
        return inlineCode;
    }
    
    /**
     * @return the folder
     */
    SurveyorLibrary getFolder() {
        return folder;
    }
}
