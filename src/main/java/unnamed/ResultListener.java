/*
 * Callback that receives a TokenResult through its single onResult method.
 */
package unnamed;

public interface ResultListener {
	void onResult(TokenResult generatedTokenResult);
}
