// Stands in for Google Mobile Ads' InitializationStatus: the status MobileAds.initialize reports.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
