package com.company.product.updater.updates.core;

import liquibase.change.custom.CustomChange;
import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.exception.CustomChangeException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

/**
 * Runs the custom change named by the "changeClass" parameter, loading it only when the changeset
 * actually runs. Liquibase loads the class of a plain customChange while it reads the changelog,
 * so one update class missing from the build would stop every start; through this wrapper, a
 * changeset whose preconditions mark it as ran never needs its class, and a changeset that has to
 * run fails with a clear message when its class is missing.
 */
public class CustomChangeByName extends AbstractCustomTaskChange {

	private String changeClass;
	private ResourceAccessor resourceAccessor;

	/** Set by Liquibase from {@code <param name="changeClass" value="..."/>}. */
	public void setChangeClass(String changeClass) {
		this.changeClass = changeClass;
	}

	@Override
	public void setFileOpener(ResourceAccessor resourceAccessor) {
		this.resourceAccessor = resourceAccessor;
	}

	@Override
	public void execute(Database database) throws CustomChangeException {
		CustomChange change = createChange();
		try {
			change.setUp();
		} catch (SetupException e) {
			throw new CustomChangeException(changeClass + ": " + e.getMessage(), e);
		}
		change.setFileOpener(resourceAccessor);
		ValidationErrors errors = change.validate(database);
		if (errors != null && errors.hasErrors()) {
			exception(changeClass + ": " + errors.getErrorMessages());
		}
		if (!(change instanceof CustomTaskChange)) {
			exception(changeClass + " is not a CustomTaskChange");
		}
		((CustomTaskChange) change).execute(database);
		log("ran " + changeClass);
	}

	private CustomChange createChange() throws CustomChangeException {
		if (changeClass == null || changeClass.isEmpty()) {
			exception("no changeClass given");
		}
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null) {
			cl = getClass().getClassLoader();
		}
		try {
			Object change = Class.forName(changeClass, true, cl).getDeclaredConstructor().newInstance();
			if (!(change instanceof CustomChange)) {
				exception(changeClass + " is not a Liquibase custom change");
			}
			return (CustomChange) change;
		} catch (ClassNotFoundException | NoClassDefFoundError e) {
			throw new CustomChangeException(changeClass + " is not part of this build, but this database needs it", e);
		} catch (ReflectiveOperationException e) {
			throw new CustomChangeException("Cannot create " + changeClass, e);
		}
	}
}
