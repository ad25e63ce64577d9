/*
 * Reads and updates SupportBundle records through GenericResolver, turning every RuntimeException
 * into the checked SupportBundleServiceException so callers handle one type. Each mutating method
 * goes through update(), which reattaches the bundle inside a write, applies a Change, saves it,
 * then applies the same change to the caller's detached instance. getLastSupportBundle and
 * getSecondToLastSupportBundle share getNewest, which sorts by descending id and caps the row
 * count.
 */
package com.company.product.services.support.bundle;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.bundle.model.SupportBundleError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The support bundle records of the current tenant: lookups and the state, file, error and sent
 * updates the support operations make, each in its own write.
 */
@Service
public class SupportBundleService {

    /**
     * Serves both the lookups and the writes made by update().
     */
    @Autowired
    private GenericResolver gr;

    /**
     * The bundles of a target, oldest first.
     */
    public Collection<SupportBundle> getAll(SupportBundle.TARGET target) throws SupportBundleServiceException {
        // Sorted ascending by id, so the oldest bundle comes first; query failures surface as
        // SupportBundleServiceException.
        try {
            return gr.getMultipleByAttribute(SupportBundle.class, Restriction.asc(SupportBundle.ID_COLUMN), "target", target);
        } catch (RuntimeException e) {
            throw new SupportBundleServiceException(e);
        }
    }

    /**
     * The bundles waiting to be generated (left queued by the previous run), oldest first.
     */
    public Collection<SupportBundle> getAllQueued() throws SupportBundleServiceException {
        try {
            return gr.getMultipleByAttribute(SupportBundle.class, Restriction.asc(SupportBundle.ID_COLUMN), "state", SupportBundle.STATE.QUEUED);
        } catch (RuntimeException e) {
            throw new SupportBundleServiceException(e);
        }
    }

    /**
     * The bundles being generated, sent or cancelled.
     */
    public List<SupportBundle> getAllInProgressSupportBundles() throws SupportBundleServiceException {
        try {
            // The three states passed together are RUNNING, SENDING and CANCELLING, so QUEUED
            // bundles are not among the results.
            return gr.getMultipleByAttribute(SupportBundle.class, Restriction.asc(SupportBundle.ID_COLUMN), "state",
                    List.of(SupportBundle.STATE.RUNNING, SupportBundle.STATE.SENDING, SupportBundle.STATE.CANCELLING));
        } catch (RuntimeException e) {
            throw new SupportBundleServiceException(e);
        }
    }

    /**
     * The newest bundle, or null when there is none.
     */
    @N
    public SupportBundle getLastSupportBundle() throws SupportBundleServiceException {
        // Asks for at most one row; an empty list yields null, which the @N marker declares.
        List<SupportBundle> newest = getNewest(1);
        return newest.isEmpty() ? null : newest.get(0);
    }

    /**
     * The bundle before the newest one, or null when there are fewer than two.
     */
    @N
    public SupportBundle getSecondToLastSupportBundle() throws SupportBundleServiceException {
        List<SupportBundle> newest = getNewest(2);
        // With zero or one stored bundle the size check returns null instead of reading index 1;
        // with two rows, element 1 is the older one.
        return newest.size() < 2 ? null : newest.get(1);
    }

    /**
     * Like every setter below, delegates to update(), so a null bundle or a record that has
     * disappeared raises SupportBundleServiceException.
     */
    public void updateState(SupportBundle sb, SupportBundle.STATE state) throws SupportBundleServiceException {
        update(sb, b -> b.setState(state));
    }

    public void updateDismissState(SupportBundle sb, SupportBundle.DISMISS_STATE dismissState) throws SupportBundleServiceException {
        update(sb, b -> b.setDismissState(dismissState));
    }

    /**
     * Records the generated file (its name in the support-data folder and its size).
     */
    public void updateTargetFile(SupportBundle sb, String filename, long size) throws SupportBundleServiceException {
        // Both setters chain on the same reattached record, so name and size are stored in one
        // save.
        update(sb, b -> b.setFilename(filename).setSize(size));
    }

    public void markSent(SupportBundle sb) throws SupportBundleServiceException {
        update(sb, b -> b.setSent(true));
    }

    public void resetErrors(SupportBundle sb) throws SupportBundleServiceException {
        update(sb, b -> {
            // A null error list is left null; an existing one is emptied in place.
            if (b.getErrors() != null) {
                b.getErrors().clear();
            }
        });
    }

    public void addError(SupportBundle sb, SupportBundleError.TYPE type, String text) throws SupportBundleServiceException {
        // Wrapping the single error in a list lets it go through the same truncation as addErrors.
        addErrors(sb, List.of(new SupportBundleError().setType(type).setText(text)));
    }

    /**
     * Appends errors to the bundle; texts longer than the column are cut.
     */
    public void addErrors(SupportBundle sb, List<SupportBundleError> errors) throws SupportBundleServiceException {
        update(sb, b -> {
            List<SupportBundleError> list = b.getErrors();
            // A bundle without an error list gets a fresh one before anything is appended.
            if (list == null) {
                list = new ArrayList<>();
                b.setErrors(list);
            }
            for (SupportBundleError e : errors) {
                // Texts over MAX_ERROR_LENGTH are cut to exactly that many characters and null
                // texts pass unchanged; the caller's error objects are modified. When update()
                // reapplies this change to the caller's instance, the texts are already short, so
                // the cut does nothing the second time.
                if (e.getText() != null && e.getText().length() > SupportBundleError.MAX_ERROR_LENGTH) {
                    e.setText(e.getText().substring(0, SupportBundleError.MAX_ERROR_LENGTH));
                }
                list.add(e);
            }
        });
    }

    private List<SupportBundle> getNewest(int count) throws SupportBundleServiceException {
        try {
            // No attribute filter: descending id plus max(count) returns the count newest bundles,
            // e.g. count 2 gives the newest and the one before it.
            return gr.getMultipleByAttribute(SupportBundle.class, Restriction.desc(SupportBundle.ID_COLUMN).max(count));
        } catch (RuntimeException e) {
            throw new SupportBundleServiceException(e);
        }
    }

    /**
     * Must be safe to run twice, because update() may apply it to both the reattached record and
     * the caller's instance.
     */
    private interface Change {
        void apply(SupportBundle sb);
    }

    private void update(SupportBundle sb, Change change) throws SupportBundleServiceException {
        if (sb == null) {
            throw new SupportBundleServiceException("no support bundle");
        }
        try {
            gr.write(() -> {
                // Loads the persistent copy inside the write; null means the record no longer
                // exists.
                SupportBundle current = gr.reattach(sb);
                if (current == null) {
                    throw new SupportBundleServiceException("support bundle " + sb.getId() + " no longer exists");
                }
                change.apply(current);
                gr.save(current);
                // keep the caller's instance in step
                if (current != sb) {
                    // Without this, the caller would keep holding stale field values after the
                    // save.
                    change.apply(sb);
                }
            });
        } catch (SupportBundleServiceException e) {
            // Rethrown unchanged so the 'no longer exists' message is not wrapped a second time.
            throw e;
        } catch (Exception e) {
            // Any other failure in the write, change or save becomes SupportBundleServiceException
            // with the original as cause.
            throw new SupportBundleServiceException(e);
        }
    }
}
