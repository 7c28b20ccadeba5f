package expo.modules.paywallsdk;

public final class R {
	private R() {
	}
}
