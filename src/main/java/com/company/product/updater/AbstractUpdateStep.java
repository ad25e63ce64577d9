package com.company.product.updater;

import com.company.product.updater.annotations.UpdateStepDefinition;
import com.company.product.updater.database.DatabaseManagementService;

/**
 * A version update step outside the database changelog (configuration files and the like). A
 * subclass carries {@link UpdateStepDefinition} and overrides {@link #doUpdate} with its work; a
 * step without work only records the version step.
 */
public abstract class AbstractUpdateStep {

    /**
     * Does the step's work. The default does nothing.
     */
    public void doUpdate(DatabaseManagementService databaseManagementService) {
    }

    /**
     * The step's definition, or null when the class is not annotated.
     */
    public UpdateStepDefinition getDefinition() {
        return getClass().getAnnotation(UpdateStepDefinition.class);
    }

    /**
     * Prints the text to standard out, prefixed with the step's simple class name.
     */
    protected void log(String text) {
        System.out.println(getClass().getSimpleName() + ": " + text);
    }

    @Override
    public String toString() {
        UpdateStepDefinition definition = getDefinition();
        return definition == null ? getClass().getSimpleName()
                : getClass().getSimpleName() + " (" + definition.from() + " -> " + definition.to() + ": " + definition.description() + ")";
    }
}
