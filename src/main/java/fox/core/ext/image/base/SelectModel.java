/*
 * Pairs each selection mode with a fixed int that only toString exposes, e.g.
 * String.valueOf(MULTI) is "1"; nothing else returns the int.
 */
package fox.core.ext.image.base;

/**
 * How many images the picker takes: one, or several up to its maximum. The text of each is the
 * number the picker reads as its select_count_mode.
 */
public enum SelectModel {
    SINGLE(0), MULTI(1);

    private final int mode;

    SelectModel(int mode) {
        this.mode = mode;
    }

    @Override
    public String toString() {
        return String.valueOf(mode);
    }
}
