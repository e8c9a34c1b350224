package com.google.ads;

/** Stand-in for the ad SDK's request (not the real SDK): it carries nothing. */
public class AdRequest {
}
