// Stand-in for the ad service's SDK (no ad network here): an ad, as its listener callbacks receive it.
package com.google.ads;

public interface Ad {
}
