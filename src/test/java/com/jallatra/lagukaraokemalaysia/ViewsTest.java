/*
 * Starts the player activity under Robolectric and checks three widgets in it: the track grid's
 * span count on a large landscape screen, the sliding player panel's animated and instant show and
 * hide, and the pause button's tint in pressed and normal states. Each test builds the activity
 * through start. The After method then tears it down and releases the cache that start bound.
 */
package com.jallatra.lagukaraokemalaysia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	/**
	 * Kept so the After method can tear down the same activity.
	 */
	private ActivityController<Audioplayer_1583550478_d9625ed7b5> controller;

	private Activity start() {
		// Bound before the activity is built, and destroyed after it in destroyActivity.
		AppTest.bindCache();
		controller = Robolectric.buildActivity(Audioplayer_1583550478_d9625ed7b5.class).setup();
		// Runs 50 ms of posted main-thread work so layout and measuring finish before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return controller.get();
	}

	@After
	public void destroyActivity() {
		controller.pause().stop().destroy();
		AppTest.destroyCache();
	}

	@Test
	@Config(qualifiers = "large-land-xhdpi")
	public void largeScreenGridWidensTheSpanOnceMeasured() {
		Activity activity = start();
		RecyclerView grid = (RecyclerView) activity.findViewById(R.id.tracks);
		ColumnGridLayoutManager layout = (ColumnGridLayoutManager) grid.getLayoutManager();
		assertTrue(ScreenUtils.isLargeScreen(activity));
		// The span only widens after measuring, so a zero width would leave the base span.
		assertTrue(grid.getWidth() > 0);
		// 640 dp over the base span of 2 is a 320 px column: the 1280 px grid fits 4 of them.
		assertEquals(4, layout.getSpanCount());
	}

	@Test
	public void slidingPanelSlidesInAndOut() {
		Activity activity = start();
		SlidingPanel panel = (SlidingPanel) activity.findViewById(R.id.player_panel);
		panel.setExpanded(true, true);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertNotNull(panel.getAnimation());
		// One second outlasts the slide, so the panel has reached its final size.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(panel.getHeight() > 0);

		panel.setExpanded(false, true);
		assertEquals(View.VISIBLE, panel.getVisibility());  // sliding out
		// The slide out lasts 300 ms.
		assertEquals(300, panel.getAnimation().getDuration());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, panel.getVisibility());

		// Without animation the visibility changes at once.
		panel.setExpanded(true, false);
		assertEquals(View.VISIBLE, panel.getVisibility());

		panel.setExpanded(false, false);
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void controlTintFollowsPressedState() {
		Activity activity = start();
		TintableImageView pause = (TintableImageView) activity.findViewById(R.id.pause);
		// Normal tint, applied with SRC_IN; pressing swaps it for the pressed colour and releasing
		// restores it.
		assertEquals(new PorterDuffColorFilter(0xFF1565C0, PorterDuff.Mode.SRC_IN), pause.getColorFilter());
		pause.setPressed(true);
		assertEquals(new PorterDuffColorFilter(0xFFFF9800, PorterDuff.Mode.SRC_IN), pause.getColorFilter());
		pause.setPressed(false);
		assertEquals(new PorterDuffColorFilter(0xFF1565C0, PorterDuff.Mode.SRC_IN), pause.getColorFilter());
	}
}
