/*
 * A single callback with no arguments, so the implementer recounts the badge on its own.
 */
package com.obvirio.epaper.paper;

/**
 * Refreshes the count badge of the shelf tab.
 */
public interface IUpdateBadge {

	void updateBadge();
}
