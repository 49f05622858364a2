// Stand-in for Google Mobile Ads' ResponseInfo (an ad service, not served here): the mediation
// adapter is null, as no ad network served the ad.
package com.google.android.gms.ads;

public class ResponseInfo
{
	public String getMediationAdapterClassName() {
		return null;
	}
}
