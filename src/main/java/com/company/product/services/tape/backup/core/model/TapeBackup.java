/*
 * Maps one row of TapeBackups, which links a savepoint to the tape cartridge it was written to,
 * along with optional sizes, an internal identifier and a check state. The nullable isLast flag
 * encodes splitting across cartridges. Null marks a savepoint held wholly by this row. Any
 * non-null value marks one piece, and true marks the closing piece for isLastPartial. The
 * predicate methods read that flag and the check state, and every setter returns this for
 * chaining.
 */
package com.company.product.services.tape.backup.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.Objects;

@Entity
@Table(name = "TapeBackups")
@Access(AccessType.FIELD)
public class TapeBackup implements Identifiable {

    /**
     * Names of the two association properties, matching the field names below.
     */
    public final static String FIELD_SAVEPOINT = "savepoint";
    public final static String FIELD_TAPE_CARTRIDGE = "tapeCartridge";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "SavepointId", nullable = false)
    private Savepoint savepoint;

    @ManyToOne
    @JoinColumn(name = "TapeCartridgeId", nullable = false)
    private TapeCartridge tapeCartridge;

    @Basic
    @Column(name = "InternalSavepointIdentifier", nullable = true)
    private String internalSavepointIdentifier;

    /**
     * Null means the row is not one piece of a split savepoint; see isPartial and isFullyPart.
     */
    @Basic
    @Column(name = "IsLast", nullable = true)
    private Boolean isLast = null;

    @Basic
    @Column(name = "ConsumedSize", nullable = true)
    private Long consumedSize;

    @Basic
    @Column(name = "UncompressedSize", nullable = true)
    private Long uncompressedSize;

    /**
     * The column may be null, but getCheckState maps null to NEUTRAL, so callers never see null.
     */
    @Basic
    @Column(name = "CheckState", nullable = true)
    private Savepoint.CHECK_STATE checkState;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        // Reads through the savepoint association, so it throws NullPointerException when
        // savepoint is unset; toString depends on it too.
        return getSavepoint().getName();
    }

    public Savepoint getSavepoint() {
        return savepoint;
    }

    public TapeBackup setSavepoint(Savepoint savepoint) {
        this.savepoint = savepoint;
        return this;
    }

    public TapeCartridge getTapeCartridge() {
        return tapeCartridge;
    }

    public TapeBackup setTapeCartridge(TapeCartridge tapeCartridge) {
        this.tapeCartridge = tapeCartridge;
        return this;
    }

    public String getInternalSavepointIdentifier() {
        return internalSavepointIdentifier;
    }

    public TapeBackup setInternalSavepointIdentifier(String internalSavepointIdentifier) {
        this.internalSavepointIdentifier = internalSavepointIdentifier;
        return this;
    }

    public Boolean getLast() {
        return isLast;
    }

    public TapeBackup setLast(Boolean last) {
        isLast = last;
        return this;
    }

    public Long getConsumedSize() {
        return consumedSize;
    }

    public TapeBackup setConsumedSize(Long consumedSize) {
        this.consumedSize = consumedSize;
        return this;
    }

    public Long getUncompressedSize() {
        return uncompressedSize;
    }

    public TapeBackup setUncompressedSize(Long uncompressedSize) {
        this.uncompressedSize = uncompressedSize;
        return this;
    }

    public Savepoint.CHECK_STATE getCheckState() {
        if (checkState == null) {
            return Savepoint.CHECK_STATE.NEUTRAL;
        }
        return checkState;
    }

    public TapeBackup setCheckState(Savepoint.CHECK_STATE checkState) {
        this.checkState = checkState;
        return this;
    }

    public boolean isPartial() {
        return this.getLast() != null;
    }

    public boolean isLastPartial() {
        // True for an unsplit row (null) and for a piece flagged true, and false only when isLast
        // is false. The comparison with true unboxes the Boolean, but only after null has been
        // ruled out.
        return this.getLast() == null || (this.getLast() != null && this.getLast() == true);
    }

    public boolean isFullyPart() {
        return this.getLast() == null;
    }

    public boolean isInaccessible() {
        // Goes through getCheckState, so a null stored state reads as NEUTRAL and both this and
        // isCorrupted return false.
        return getCheckState() == Savepoint.CHECK_STATE.NOT_FOUND;
    }

    public boolean isCorrupted() {
        return getCheckState() == Savepoint.CHECK_STATE.CORRUPTED;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TapeBackup)) {
            return false;
        }
        TapeBackup that = (TapeBackup) o;
        // Ignores id, sizes and check state, so two pieces of the same savepoint on the same
        // cartridge differ only by internal identifier or isLast.
        return Objects.equals(savepoint, that.savepoint)
                && Objects.equals(tapeCartridge, that.tapeCartridge)
                && Objects.equals(internalSavepointIdentifier, that.internalSavepointIdentifier)
                && Objects.equals(isLast, that.isLast);
    }

    @Override
    public int hashCode() {
        // Hashes only savepoint and cartridge, a subset of what equals compares, so equal objects
        // still get equal hash codes.
        return Objects.hash(savepoint, tapeCartridge);
    }

    @Override
    public String toString() {
        // Dereferences savepoint and tapeCartridge directly, so both must be set for this to
        // print.
        return "TapeBackup{" +
                "id=" + id +
                ", name=" + getName() +
                ", isLast=" + isLast +
                ",\n savepoint={" + savepoint.toShortString() +
                ",\n tapeCartridge=" + tapeCartridge.toShortString() +
                "\n}";
    }
}
