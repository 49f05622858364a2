// Stand-in for Google Mobile Ads' AdRequest (an ad service, not served here): carries nothing.
// Builder().c() = build().
package p3;

public class AdRequest
{
	public static class Builder
	{
		public AdRequest c() {
			return new AdRequest();
		}
	}
}
