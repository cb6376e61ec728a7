package com.sl.surveyor.licensing;

import com.sl.surveyor.utils.UnlicensedException;

/**
 * Thrown when stored-output license evidence is absent or invalid.
 */
public final class UnverifiedStoredOutputException extends UnlicensedException {

    private static final long serialVersionUID = 1L;

    /**
     * Subclasses UnlicensedException, so existing handlers for that type also catch this one.
     */
    public UnverifiedStoredOutputException() {
        super("Stored output license evidence is unavailable or invalid.");
    }
}
