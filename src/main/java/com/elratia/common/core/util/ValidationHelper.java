package com.elratia.common.core.util;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.List;

/**
 * Data validation helper.
 */
public class ValidationHelper {

    /**
     * This class has static methods only and is never instantiated.
     */
    private ValidationHelper() { }


    /**
     * Throw an exception if the object is null. Err msg is fine for internal errs.
     * This method is used for validation of params & fields w/ no UI.  Having
     * to bundle up validation failures and return them to a higher level can be
     * more confusing when it's only going to result in some generic err msg and
     * an exception.
     * @param fieldName  err msg is fine for internal errors
     * @param object field value to test
     */
    public static void checkForNull(String fieldName, Object object) {

        checkForNull(fieldName, object, null);
    }


    /**
     * If an error list is provided, external validation will create and bundle
     * up a list of errors and pass them up. If the error list is null, then it
     * is assumed that the data should have been validated before this, so an
     * exception is thrown.
     *
     * @param fieldName  err msg is fine for internal errors
     * @param object field value to test
     * @param errorList list that validation errors can be added to, or null to
     *                 throw an exception.
     */
    public static void checkForNull(String fieldName, Object object,
                                    List<String> errorList) {
        // The field name is always checked with a null list. A null name therefore throws
        // NullPointerException, and a blank one throws IllegalArgumentException, even when the
        // caller passed an error list.
        internalCheckForNullAndBlank("fieldName", fieldName, null);
        // Without a list, a null object throws NullPointerException. With a list, "<fieldName>
        // cannot be null." is added instead.
        internalCheckForNull(fieldName, object, errorList);
    }


    /**
     * Throw an exception if the string is blank, ignoring nulls.
     * fieldname is a friendly name
     * This method is used for validation of params & fields w/ no UI.
     */
    public static void checkForBlankIgnoreNull(String fieldName, String value) {
        internalCheckForNullAndBlank("fieldName", fieldName, null);
        // Null passes. A string of only whitespace throws IllegalArgumentException, and there is
        // no error-list form.
        internalCheckForBlankIgnoreNull(fieldName, value, null);
    }


    /**
     * Throw an exception if the string is blank or null. Err msg is fine for
     * internal errs  fieldname is a friendly name.
     *
     * This method is used for validation of params & fields w/ no UI.  Having
     * to bundle up validation failures and return them to a higher level can be
     * more confusing when it's only going to result in some generic err msg and
     * an exception.
     *
     * @param fieldName  friendly name for object value being checked
     * @param value value to check
     */
    public static void checkForNullAndBlank(String fieldName, String value) {
        checkForNullAndBlank(fieldName, value, null);
    }


    /**
     * If an error list is provided, external validation will create and bundle
     * up a list of errors and pass them up. If the error list is null, then it
     * is assumed that the data should have been validated before this, so an
     * exception is thrown.
     *
     * @param fieldName  friendly name for object value being checked
     * @param value value to check
     * @param errorList list that validation errors can be added to, or null to
     *                 throw an exception.
     */
    public static void checkForNullAndBlank(String fieldName, String value,
            List<String> errorList) {

        internalCheckForNullAndBlank("fieldName", fieldName, null);
        internalCheckForNullAndBlank(fieldName, value, errorList);
    }


    /**
     * This passes a null list, so a zero value throws IllegalStateException.
     */
    public static void validateReqFieldNotZero(String fieldName, int value) {
        validateReqFieldNotZero(fieldName, value, null);
    }


    /**
     * There is no error-list variant for long, so zero always throws IllegalStateException.
     */
    public static void validateReqFieldNotZero(String fieldName, long value) {
        internalCheckForNullAndBlank("fieldName", fieldName, null);

        if (value == 0) {
            String err = "'" + fieldName + "' must be non-zero";
            throw new IllegalStateException(err);
        }
    }


    public static void validateReqFieldNotZero(String fieldName, int value,
            List<String> errorList) {

        internalCheckForNullAndBlank("fieldName", fieldName, null);

        if (value == 0) {
            String err = "'" + fieldName + "' must be non-zero";
            if (errorList == null) {
                throw new IllegalStateException(err);
            } else {
                errorList.add(err);
            }
        }
    }


    /**
     * Throw an exception if a field is null. Validation is done here for functions
     * that don't specifically have a UI.  Having to bundle up UI validation
     * failures and return them to a higher level can be more confusing when
     * it's only going to result in some generic err msg and an exception.
     *
     * @param fieldName  friendly name for object value being checked
     * @param value value to check
     */
    public static void validateReqFieldNotNull(String fieldName, Object value) {
        internalCheckForNullAndBlank("fieldName", fieldName, null);

        if (value == null) {
            String err = "'" + fieldName + "' must not be null";
            throw new IllegalStateException(err);
        }
    }


    /**
     * Throw an exception if a field is null or blank. Validation is done here
     * for functions that don't specifically have a UI.  Having to bundle up UI
     * validation failures and return them to a higher level can be more
     * confusing when it's only going to result in some generic err msg and
     * an exception.
     *
     * @param fieldName  friendly name for object value being checked
     * @param value value to check
     */
    public static void validateReqFieldForNullAndBlank(String fieldName,
            String value) {

        internalCheckForNullAndBlank("fieldName", fieldName, null);

        // trim() strips every char up to U+0020, so tabs or newlines alone count as blank.
        if (value == null || value.trim().length() == 0) {
            String err = "'" + fieldName + "' cannot be null or blank";
            throw new IllegalStateException(err);
        }
    }


    /**
     * This validation function throws an exception when a bounds check fails,
     * since no error list is passed along.
     * @param minimum    smallest value allowed
     * @param maximum    biggest value allowed
     */
    public static void validateBounds(String fieldName, long minimum,
            long maximum, long value) {
        validateBounds(fieldName, minimum, maximum, value, null);
    }


    /**
     * This validation function can be called to determine if a value is
     * contained within certain bounds. If an error list is provided, it will be
     * populated with an error message for each bound check that fails. If an
     * error list is not provided then it is assumed that the calling function
     * expects it to work, so an exception is thrown when a bounds check fails.
     *
     * @param fieldName friendly name for object value being checked
     * @param minimum    smallest value allowed
     * @param maximum    biggest value allowed
     * @param value value being tested
     * @param errorList areas to store descriptive error messages, or null to not use
     */
    public static void validateBounds(String fieldName, long minimum,
            long maximum, long value, List<String> errorList) {

        internalCheckForNullAndBlank("fieldName", fieldName, null);

        // The two checks are independent. With a list and minimum > maximum, one value can add
        // both messages; without a list, the lower-bound failure throws first. Example: bounds
        // 1..10 and value 0 give "'X' must not be less than 1".
        if (value < minimum) {
            String message = "'" + fieldName + "' must not be less than "
                + Long.toString(minimum);

            if (errorList == null) {
                throw new IllegalArgumentException(message);
            } else {
                errorList.add(message);
            }
        }

        if (value > maximum) {
            String message = "'" + fieldName + "' must not be greather than "
                + Long.toString(maximum);

            if (errorList == null) {
                throw new IllegalArgumentException(message);
            } else {
                errorList.add(message);
            }
        }
    }


    /**
     * Throws an exception when a bounds check fails; numbers in the message
     * are formatted with Double.toString().
     */
    public static void validateBounds(String fieldName, double minimum,
            double maximum, double value) {
        validateBounds(fieldName, minimum, maximum, value, null, null);
    }


    /**
     * If an error list is provided, it will be populated with an error
     * message for each bound check that fails. If an error list is not
     * provided then it is assumed that the calling function expects
     * it to work, so an exception is thrown when a bounds check fails.
     *
     * @param fieldName friendly name for object value being checked
     * @param minimum    smallest value allowed
     * @param maximum    biggest value allowed
     * @param value value being tested
     * @param errorList areas to store descriptive error messages, or null to not use
     * @param numberFormat to be used when formatting numbers for output, or null to
     *                     use Double.toString()
     */
    public static void validateBounds(String fieldName, double minimum,
            double maximum, double value, List<String> errorList,
            NumberFormat numberFormat) {

        internalCheckForNullAndBlank("fieldName", fieldName, null);

        // A NaN value compares false both ways, so it passes both checks.
        if (value < minimum) {
            String minString = null;

            // Example: 0.5 prints "0.5". Double.toString switches to exponent form for large or
            // tiny values, e.g. "1.0E7".
            if (numberFormat == null) {
                minString = Double.toString(minimum);
            } else {
                minString = numberFormat.format(minimum);
            }

            String message = "'" + fieldName + "' must not be less than "
                + minString;

            if (errorList == null) {
                throw new IllegalArgumentException(message);
            } else {
                errorList.add(message);
            }
        }

        if (value > maximum) {
            String maxString = null;

            if (numberFormat == null) {
                maxString = Double.toString(maximum);
            } else {
                maxString = numberFormat.format(maximum);
            }

            String message = "'" + fieldName + "' must not be greather than "
                + maxString;

            if (errorList == null) {
                throw new IllegalArgumentException(message);
            } else {
                errorList.add(message);
            }
        }
    }


    public static void validateLength(String fieldName, int maxLength, String value) {
        validateLength(fieldName, maxLength, value, null);
    }


    /**
     * If a list is provided, then exceptions are populated in a string list
     * and returned to the calling function. If an error list is not provided,
     * then it is assumed that the calling function expects it to work,
     * so an exception is thrown when the length is too long.
     */
    public static void validateLength(String fieldName, int maxLength,
                                String value, List<String> errorList) {

        internalCheckForNullAndBlank("fieldName", fieldName, null);

        // A null value is accepted as valid here. Callers that require a value must check for null
        // separately.
        if (value == null) {
            return;
        }

        internalCheckForNull(fieldName, value, errorList);

        // length() counts UTF-16 units, so a character outside the Basic Multilingual Plane counts
        // as 2.
        if (value.length() > maxLength) {
            String err = "'" + fieldName + "' must not be greater than "
                + Integer.toString(maxLength) + " characters in length";

            if (errorList == null) {
                throw new IllegalArgumentException(err);
            } else {
                errorList.add(err);
            }
        }
    }


    public static void validateLengthUTF8(String fieldName, int maxLength, String value) {
        validateLengthUTF8(fieldName, maxLength, value, null);
    }


    /**
     * If a list is provided, then exceptions are populated in a string list
     * and returned to the calling function. If an error list is not provided,
     * then it is assumed that the calling function expects it to work,
     * so an exception is thrown when the length is too long.
     */
    public static void validateLengthUTF8(String fieldName, int maxLength,
            String value, List<String> errorList) {

        internalCheckForNullAndBlank("fieldName", fieldName, null);

        if (value == null) {
            return;
        }

        internalCheckForNull(fieldName, value, errorList);

        byte[] byteArray = null;
        try {
            // The limit is on encoded bytes: "café" is 4 chars but 5 bytes, so a maxLength of 4
            // rejects it. The catch exists only for the checked exception, since the platform
            // always supports UTF-8.
            byteArray = value.getBytes("utf-8");
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException("Unable to perform utf-8 conversion.", ex);
        }

        if (byteArray.length > maxLength) {

            String err = "'" + fieldName + "' must not be greater than "
                + Integer.toString(maxLength) + " characters in length";

            if (errorList == null) {
                throw new IllegalArgumentException(err);
            } else {
                errorList.add(err);
            }
        }
    }


    /**
     * A blank string is an invalid value.
     * fieldname is a friendly name.
     * This method is used for validation of params & fields w/ no UI.  Having
     * to bundle up validation failures and return them to a higher level can be
     * more confusing when it's only going to result in some generic err msg and
     * an exception.
     *
     * @param fieldName  err msg is fine for internal errors
     */
    private static void internalCheckForBlankIgnoreNull(String fieldName,
            String value, List<String> errorList) {
        // Null passes here; callers that reject null check it first.
        if (value != null && value.trim().length() == 0) {
            String err = "Value for '" + fieldName + "' cannot be blank";
            if (errorList == null) {
                throw new IllegalArgumentException(err);
            } else {
                errorList.add(err);
            }
        }
    }


    /**
     * A null object is an invalid value.
     *
     * @param fieldName  err msg is fine for internal errors
     * @param object field value to test
     * @param errorList list that can have error message added to it to implement
     *                 external validation. null to throw an exception instead.
     */
    private static void internalCheckForNull(String fieldName, Object object,
                                             List<String> errorList) {
        if (object == null) {
            String err = fieldName + " cannot be null.";
            if (errorList == null) {
                // Null maps to NullPointerException, unlike the IllegalArgumentException used for
                // blank, bounds and length failures.
                throw new NullPointerException(err);
            } else {
                errorList.add(err);
            }
        }

    }


    /**
     * A null or blank string is an invalid value.
     * This method is used for validation of params & fields w/ no UI.  Having
     * to bundle up validation failures and return them to a higher level can be
     * more confusing when it's only going to result in some generic err msg and
     * an exception.
     */
    private static void internalCheckForNullAndBlank(String fieldName,
            String value, List<String> errorList) {
        // This order keeps a null value away from trim(). With a list, a null adds one message,
        // and the blank check then skips it, so one value never adds two entries.
        internalCheckForNull(fieldName, value, errorList);
        internalCheckForBlankIgnoreNull(fieldName, value, errorList);
    }

}
