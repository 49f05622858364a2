// Stand-in for Google Mobile Ads' ResponseInfo (an ad service, not served here): a() =
// getMediationAdapterClassName, null as no ad network served the ad.
package p3;

public class ResponseInfo
{
	public String a() {
		return null;
	}
}
