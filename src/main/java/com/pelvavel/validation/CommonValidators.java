/*
 * Supplies field validators that return an empty list for acceptable text and bundle messages
 * otherwise, as ValidationManager expects.
 */
package com.pelvavel.validation;

import com.pelvavel.ApplicationResourcesBundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Validators shared by the tabs
 */
public class CommonValidators {

    public static AbstractComponentValidator getEmptyFilenameValidator() {
        return new AbstractComponentValidator() {
            @Override
            public List<String> validate(String fieldValue) {
                List<String> messages = new ArrayList<>();
                // Null, empty and whitespace-only names, such as two spaces, each give exactly one
                // message.
                if (fieldValue == null || fieldValue.trim().isEmpty()) {
                    messages.add(ApplicationResourcesBundle.getText("validation.msg.emptyFilename"));
                }
                return messages;
            }
        };
    }
}
