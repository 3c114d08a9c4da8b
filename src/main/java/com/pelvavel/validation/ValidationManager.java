package com.pelvavel.validation;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

/**
 * Validates text fields and shows the messages of each field in its label
 */
public class ValidationManager<T extends JTextComponent> {

    private final Map<T, AbstractComponentValidator> validators = new LinkedHashMap<>();
    private final Map<T, JLabel> labels = new LinkedHashMap<>();

    /**
     * Adds a field to validate
     * @return the label that shows the messages of the field
     */
    public JLabel addField(T field, AbstractComponentValidator validator) {
        JLabel label = new JLabel();
        label.setForeground(Color.red);
        validators.put(field, validator);
        labels.put(field, label);
        return label;
    }

    /**
     * Validates every field
     */
    public boolean isValid() {
        boolean isValid = true;
        for (T field : validators.keySet()) {
            isValid &= isValid(field);
        }
        return isValid;
    }

    /**
     * Validates the field and shows its messages
     */
    public boolean isValid(T field) {
        List<String> messages = validators.get(field).validate(field.getText());
        labels.get(field).setText(String.join(" ", messages));
        return messages.isEmpty();
    }
}
