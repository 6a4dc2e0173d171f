package fi.selbenix.common;

public enum Orientation {
	INVALID,
	PORTRAIT,
	LANDSCAPE;

	/**
	 * ORIENTATION_UNDEFINED and every other value map to INVALID.
	 */
	public static Orientation fromInt(int value) {
		if (value == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			return PORTRAIT;
		} else if (value == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			return LANDSCAPE;
		}
		return INVALID;
	}

	public int toInt() {
		if (this == PORTRAIT) {
			return android.content.res.Configuration.ORIENTATION_PORTRAIT;
		} else if (this == LANDSCAPE) {
			return android.content.res.Configuration.ORIENTATION_LANDSCAPE;
		}
		// INVALID maps back to ORIENTATION_UNDEFINED, so fromInt(toInt(x)) returns x for all three
		// constants.
		return android.content.res.Configuration.ORIENTATION_UNDEFINED;
	}

	/**
	 * Returns the other orientation in the world of only portrait and landscape orientations:
	 *
	 * PORTRAIT <-> LANDSCAPE
	 * INVALID -> Error
	 *
	 * @return the other orientation
	 */
	public Orientation getOtherOrientation() {
		if (this.isValid()) {
			return this == PORTRAIT ? LANDSCAPE : PORTRAIT;
		} else {
			throw new IllegalStateException("INVALID orientation doesn't have other orientation");
		}
	}

	public boolean isValid() {
		return this == PORTRAIT || this == LANDSCAPE;
	}
}
