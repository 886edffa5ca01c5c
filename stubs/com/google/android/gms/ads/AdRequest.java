// Stands in for Google Mobile Ads' AdRequest and its Builder: a request carries nothing here.
package com.google.android.gms.ads;

public class AdRequest {

    /** The code every load fails with: there is no ad server, so no ad is ever returned. */
    public static final int ERROR_CODE_NO_FILL = 3;

    AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
