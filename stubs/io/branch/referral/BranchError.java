/*
 * Local stand-in for the Branch deep-linking SDK (io.branch.referral), which no package registry
 * serves. See Branch.java.
 */
package io.branch.referral;

public class BranchError {
    private final String message;

    public BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
