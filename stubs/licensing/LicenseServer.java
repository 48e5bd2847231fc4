// Stand-in for the promo-code licence server (no server can be had here): it refuses every key.
package licensing;

public class LicenseServer {
	public static boolean isKeyValid(String account, String key) {
		return false;
	}
}
