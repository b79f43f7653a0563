/*
 * Callbacks a page-flip widget makes when a flip starts or ends, or is refused at either end.
 */
package com.obvirio.epaper.widget;

/**
 * Told by FlipPageWidget how a page flip goes.
 */
public interface IFlipWidgetListener {

	void onFlipStarted();

	void onFlipCompleted();

	void onNotFlipPre();

	void onNotFlipNext();
}
