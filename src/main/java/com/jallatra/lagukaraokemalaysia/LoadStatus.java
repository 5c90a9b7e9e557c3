package com.jallatra.lagukaraokemalaysia;

/**
 * The stages and outcomes of a playlist service's work. The services store name() and read it
 * back with valueOf().
 */
enum LoadStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
