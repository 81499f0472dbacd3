// Stand-in for the host's branch profile: with no compiler, entering a branch records nothing.
package com.oracle.truffle.api.profiles;

public final class BranchProfile {

    private static final BranchProfile UNCACHED = new BranchProfile();

    private BranchProfile() {
    }

    public static BranchProfile create() {
        return new BranchProfile();
    }

    public static BranchProfile getUncached() {
        return UNCACHED;
    }

    public void enter() {
    }
}
