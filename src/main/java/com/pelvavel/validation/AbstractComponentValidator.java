package com.pelvavel.validation;

import java.util.List;

/**
 * Validator of the text of a field
 */
public abstract class AbstractComponentValidator {

    /**
     * @return the messages of what is wrong with the value, empty when it is valid
     */
    public abstract List<String> validate(String fieldValue);
}
