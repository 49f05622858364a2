// Stand-in for a Google Play services task that has already succeeded: f adds a success listener,
// which gets the result at once.
package h6;

public class Task<T>
{
	private final T result;

	public Task(T result) {
		this.result = result;
	}

	public Task<T> f(g_2<T> listener) {
		listener.b(result);
		return this;
	}
}
