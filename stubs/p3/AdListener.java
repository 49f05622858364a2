// Stand-in for Google Mobile Ads' AdListener (an ad service, not served here): o() = onAdLoaded.
package p3;

public abstract class AdListener
{
	public void o() {
	}
}
