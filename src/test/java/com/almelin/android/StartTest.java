package com.almelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;

import com.almelin.android.page.HomeFragment;
import com.almelin.android.page.MenuFragment;
import com.almelin.android.page.NavigationPage;
import com.almelin.android.page.SplashPage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The start. */
public class StartTest extends AppCase {

	@Test
	public void splashOpensHomeWithTheMenuOnTheLeft() {
		NavigationPage page = launch();
		assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.navigation_center) instanceof HomeFragment);
		assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.navigation_left) instanceof MenuFragment);
		ExpandableListView list = (ExpandableListView) page.findViewById(R.id.home_main_view);
		waitUntil("the first screen", () -> list.getExpandableListAdapter().getGroupCount() > 0);

		View menuButton = page.findViewById(R.id.navbar_title_menu_button);
		click(menuButton);
		assertTrue(SinhaApplication.slidingMenu.hasClickLeft);
		click(menuButton);
		assertFalse(SinhaApplication.slidingMenu.hasClickLeft);
		assertEquals(0f, page.findViewById(R.id.navigation_center).getTranslationX(), 0f);
	}

	@Test
	public void backOnTheSplashLeavesTheAppWithoutOpeningHome() {
		SplashPage splash = build(SplashPage.class, null);
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(SplashPage.SPLASH_TIME);
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
