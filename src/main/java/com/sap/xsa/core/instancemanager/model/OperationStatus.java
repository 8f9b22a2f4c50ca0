/*
 * Lifecycle status of an operation, each constant carrying an index, a display text and a usable
 * flag. isInProgress, isFailed, isSucceeded, isFinal and isDeletion all test substrings of the
 * display text, so renaming a text changes what they report; only usable is stored separately.
 * getBrokerApiValue collapses the twelve statuses into three outcome strings. fromName and
 * fromIndex map stored text or numbers back to constants.
 */
package com.sap.xsa.core.instancemanager.model;

import com.sap.xsa.core.instancemanager.util.SMStringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum OperationStatus {

    CREATION_IN_PROGRESS(0, "creation in progress", false),
    CREATION_SUCCEEDED(1, "creation succeeded", true),
    CREATION_FAILED(2, "creation failed", false),

    DELETION_IN_PROGRESS(3, "deletion in progress", false),
    DELETION_FAILED(4, "deletion failed", false),
    DELETION_SUCCEEDED(5, "deletion succeeded", false),

    /**
     * Usable despite failing: the only true flags are CREATION_SUCCEEDED, UPDATE_FAILED and
     * UPDATE_SUCCEEDED, so every deletion and migration state is false.
     */
    UPDATE_FAILED(6, "update failed", true),
    UPDATE_IN_PROGRESS(7, "update in progress", false),
    UPDATE_SUCCEEDED(8, "update succeeded", true),

    MIGRATION_IN_PROGRESS(9, "migration in progress", false),
    MIGRATION_FAILED(10, "migration failed", false),
    MIGRATION_SUCCEEDED(11, "migration succeeded", false);

    /**
     * Shared by isInProgress and isFinal, which keeps the two exact opposites for every constant.
     */
    private static final String IN_PROGRESS_STRING = "in progress";

    private final int index;
    private final String name;
    private final boolean usable;

    /**
     * @param index numeric index of the status
     * @param name status text
     * @param usable whether the status counts as usable
     */
    OperationStatus(int index, String name, boolean usable) {
        this.index = index;
        this.name = name;
        this.usable = usable;
    }

    public int getIndex() {
        return this.index;
    }

    public String getName() {
        return this.name;
    }

    public String getBrokerApiValue(){
        // All twelve constants are listed, so the default branch runs only for a constant added
        // without a case here.
        switch (this) {
            case CREATION_IN_PROGRESS:
            case DELETION_IN_PROGRESS:
            case MIGRATION_IN_PROGRESS:
            case UPDATE_IN_PROGRESS:
                return "in progress";
            case CREATION_SUCCEEDED:
            case UPDATE_SUCCEEDED:
            case MIGRATION_SUCCEEDED:
            case DELETION_SUCCEEDED:
                return "succeeded";
            case CREATION_FAILED:
            case DELETION_FAILED:
            case MIGRATION_FAILED:
            case UPDATE_FAILED:
                return "failed";
            default:
                throw new EnumConstantNotPresentException(OperationStatus.class, this.getName());
        }
    }

    public boolean isInProgress() {
        return this.name.contains(IN_PROGRESS_STRING);
    }

    public boolean isFailed() {
        return this.name.contains("failed");
    }

    public boolean isSucceeded() {
        return this.name.contains("succeeded");
    }
    
    /**
     * True for every status except the four in-progress ones; for example "deletion failed" is
     * final, failed and a deletion at once.
     */
    public boolean isFinal() {
        return !this.name.contains(IN_PROGRESS_STRING);
    }

    public boolean isDeletion() {
        return this.name.contains("deletion");
    }

    public boolean isUsable() {
        return this.usable;
    }

    /**
     * Compares against the display text, so callers pass "creation succeeded", not
     * "CREATION_SUCCEEDED"; no match throws IllegalArgumentException with no message.
     */
    public static OperationStatus fromName(String name) {
        for (OperationStatus op : values()) {
            if (SMStringUtil.stringEqualsIgnoreCase(op.name, name)) {
                return op;
            }
        }
        throw new IllegalArgumentException();
    }

    public static OperationStatus fromIndex(int index) {
        for (OperationStatus op : values()) {
            if (op.getIndex() == index) {
                return op;
            }
        }
        throw new IllegalArgumentException("OperationStatus has no index" + index);
    }

    /**
     * Builds a new list on each call, in declaration order: CREATION_SUCCEEDED, UPDATE_FAILED,
     * UPDATE_SUCCEEDED.
     */
    public static List<OperationStatus> getUsableStatuses() {
        return Arrays.stream(values()).filter(OperationStatus::isUsable).collect(Collectors.toList());
    }
 }
