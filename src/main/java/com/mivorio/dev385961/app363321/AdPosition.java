package com.mivorio.dev385961.app363321;

/**
 * Where a banner goes in its container.
 */
public final class AdPosition {
    private AdPosition() {
    }

    /**
     * Placement handed to a banner helper.
     */
    public enum Hint {
        BOTTOM
    }

    /**
     * The way a screen's banner slides in; each direction gives the placement its helpers get.
     */
    public enum Direction {
        UP(Hint.BOTTOM);

        final Hint hint;

        Direction(Hint hint) {
            this.hint = hint;
        }
    }
}
