package soldanor;

/**
 * Called from UnregisterTask's background thread; onError receives SoldaNor.lastResponse.
 */
public interface SoldaNorCallback {
	public void onSuccess();
	public void onError(String response);
}
