// Stand-in for Google Play services' AppSetIdInfo: b() is the ID, a() its scope.
package m4;

public class c_2
{
	private final String id;
	private final int scope;

	c_2(String id, int scope) {
		this.id = id;
		this.scope = scope;
	}

	public String b() {
		return id;
	}

	public int a() {
		return scope;
	}
}
