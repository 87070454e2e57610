/*
 * Checks text from the Modify dialog: returns an error message for text that is not an integer or
 * lies outside 5 to 15, and null to accept it.
 */
package com.zalrato.isp.tuning.core.test;

import org.eclipse.jface.dialogs.IInputValidator;

class MyValidator implements IInputValidator {
    public String isValid(String newText) {
        Integer i = 0;
        try {
            i = Integer.valueOf(newText);
        } catch (NumberFormatException e) {
            return "Please input Integer value";
        }
        if(i<5||i>15) {
            return "Roi nums should be 5~15";
        }
        return null;
    }
}
