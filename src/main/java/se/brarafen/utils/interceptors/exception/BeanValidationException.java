package se.brarafen.utils.interceptors.exception;

import java.util.List;

import org.hibernate.validator.InvalidValue;

/**
 * Class for holding exception messages on input parameters to business methods. This exception contains information on what form fields that did generate the constraint problem.
 *
 */
public class BeanValidationException extends Exception {

    
    private static final long serialVersionUID = 1L;

    private List<InvalidValue> validationMessages;


    /**
     * insert the given list of invalid values into a structure that helps to keep track of form field names and the error messages.
     * @param validationMessages list of invalid values.
     */
    public void setValidationMessages(List<InvalidValue> validationMessages) {
        this.validationMessages = validationMessages;
    }

    /**
     * 
     * @return list of invalid values.
     */
    public List<InvalidValue> getValidationMessages() {
        return validationMessages;
    }


    /**
     * Builds one "property: message" line per invalid value; gives an empty string when no
     * messages are set.
     */
    @Override
    public String toString() {
        StringBuilder validationBuilder = new StringBuilder();
        if (validationMessages != null) {
            for (int i = 0; i < validationMessages.size(); i++) {
                InvalidValue invalidValue = validationMessages.get(i);
                validationBuilder.append(invalidValue.getPropertyName());
                validationBuilder.append(": ");
                validationBuilder.append(invalidValue.getMessage());
                validationBuilder.append("\n");
            }
        }

        return validationBuilder.toString();
    }


}
