package core.decode.app.base;

/**
 * Works on encoded values; no decoder is provided, so decode gives null.
 */
public class AdTestChecker {

	public AdTestChecker(Integer[] encoded) {
	}

	public String decode(Integer[] encoded) {
		return null;
	}
}
