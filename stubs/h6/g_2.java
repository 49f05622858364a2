// Stand-in for Google Play services' task success listener (OnSuccessListener.onSuccess is b).
package h6;

public interface g_2<T>
{
	void b(T result);
}
