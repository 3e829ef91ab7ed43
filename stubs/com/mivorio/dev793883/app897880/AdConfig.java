package com.mivorio.dev793883.app897880;

/**
 * Stand-in for the ad service's settings, which are not part of this program: only the places
 * an ad can be put.
 */
public final class AdConfig {

	public enum Placement { CONTENT }
}
