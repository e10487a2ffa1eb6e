/*
 * Robolectric tests drive ScrollPager over a HorizontalScrollView of four pages, each 400 pixels
 * wide. Each view comes from pages(), which lays it out inside a vertical LinearLayout shown by a
 * plain activity. release() scrolls to a position, hands the pager an ACTION_UP, and then steps
 * the main looper against a faked clock until any snap ends. The timer test instead waits in real
 * time with Thread.sleep and polls the main looper, across three live views and one view whose
 * activity has been destroyed.
 */
package com.brivora.goldtelethon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ScrollPagerTest {

	private static final int WIDTH = 400;
	private static final int PAGES = 4;

	private LinearLayout screen;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		screen = new LinearLayout(activity);
		screen.setOrientation(LinearLayout.VERTICAL);
		activity.setContentView(screen);
	}

	/** A HorizontalScrollView of four pages, each as wide as the view. */
	private HorizontalScrollView pages() {
		HorizontalScrollView scroll = new HorizontalScrollView(screen.getContext());
		// With smooth scrolling off, the view's own smoothScrollBy moves at once instead of
		// animating, so the scroll position can be checked straight after the looper runs.
		scroll.setSmoothScrollingEnabled(false);
		LinearLayout content = new LinearLayout(screen.getContext());
		for (int i = 0; i < PAGES; i++)
			content.addView(new View(screen.getContext()), new LinearLayout.LayoutParams(WIDTH, 50));
		scroll.addView(content);
		screen.addView(scroll, new LinearLayout.LayoutParams(WIDTH, 50));
		// Runs the layout pass; until it has run the view has no width, and the assertion below
		// would see 0 instead of 400.
		ShadowLooper.idleMainLooper();
		assertEquals(WIDTH, scroll.getWidth());
		return scroll;
	}

	private static boolean release(ScrollPager pager, HorizontalScrollView scroll, int scrollX) {
		scroll.scrollTo(scrollX, 0);
		boolean handled = pager.onTouch(scroll,
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		// The snap steps itself a frame at a time for 500 ms.
		for (int i = 0; i < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(20));
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		return handled;
	}

	@Test
	public void aReleaseAfterAShortDragSnapsToTheNextOrThePreviousPage() {
		HorizontalScrollView scroll = pages();
		ScrollPager pager = new ScrollPager(scroll, (LinearLayout) scroll.getChildAt(0));
		// The target depends on the page the pager last settled on, not on the nearest page. From
		// page 0, a release at 100 goes to 400. From page 1, a release at 550 goes to 800,
		// although 400 is nearer. From page 2, a release at 750 goes back to 400. From page 1, a
		// release at 300 goes to 0.
		assertTrue(release(pager, scroll, 100));
		assertEquals(WIDTH, scroll.getScrollX());
		assertTrue(release(pager, scroll, WIDTH + 150));
		assertEquals(2 * WIDTH, scroll.getScrollX());
		assertTrue(release(pager, scroll, 2 * WIDTH - 50));
		assertEquals(WIDTH, scroll.getScrollX());
		assertTrue(release(pager, scroll, WIDTH - 100));
		assertEquals(0, scroll.getScrollX());
	}

	@Test
	public void aReleaseThatWouldLeaveTheFirstOrLastPageIsLeftToTheView() {
		HorizontalScrollView scroll = pages();
		ScrollPager pager = new ScrollPager(scroll, (LinearLayout) scroll.getChildAt(0));
		// At exactly 0 and at 1200, the first and last page edges, the pager returns false, so the
		// touch falls through to the view.
		assertFalse(release(pager, scroll, 0));
		assertFalse(release(pager, scroll, (PAGES - 1) * WIDTH));
	}

	@Test
	public void theTimerAdvancesAPageWrapsAtTheEndSkipsATickAfterATouchAndStopsWithItsScreen()
			throws Exception {
		ActivityController<Activity> closing = Robolectric.buildActivity(Activity.class).setup();
		HorizontalScrollView stopped = pages();
		// A view can have only one parent, so it must leave screen before the second activity can
		// take it as its content.
		screen.removeView(stopped);
		closing.get().setContentView(stopped);
		new ScrollPager(stopped, (LinearLayout) stopped.getChildAt(0));
		// Destroying this activity must stop this pager's timer, so stopped is expected to stay at
		// 0 below.
		closing.destroy();
		HorizontalScrollView advancing = pages();
		HorizontalScrollView wrapping = pages();
		HorizontalScrollView touched = pages();
		// Starts on the last page at 1200, so its next tick must wrap back to 0.
		wrapping.scrollTo((PAGES - 1) * WIDTH, 0);
		new ScrollPager(advancing, (LinearLayout) advancing.getChildAt(0));
		new ScrollPager(wrapping, (LinearLayout) wrapping.getChildAt(0));
		ScrollPager touchedPager = new ScrollPager(touched, (LinearLayout) touched.getChildAt(0));
		// Returns false because 0 is a page edge, yet it still counts as a touch, and that touch
		// is expected to skip this pager's next tick.
		assertFalse(release(touchedPager, touched, 0));
		// Waits up to 150 × 100 ms, about 15 s, for the first tick to move advancing off page 0.
		for (int i = 0; i < 150 && advancing.getScrollX() == 0; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		// The extra half second lets the snaps that the same tick started in the other views
		// finish before the checks.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals(WIDTH, advancing.getScrollX());
		assertEquals(0, stopped.getScrollX());
		assertEquals(0, wrapping.getScrollX());
		assertEquals(0, touched.getScrollX());
	}
}
