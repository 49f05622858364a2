// Stand-in for Google Maps' OnMapReadyCallback (a map renderer, not served here): d(map) =
// onMapReady.
package y5;

public interface e_2
{
	void d(c_2 map);
}
