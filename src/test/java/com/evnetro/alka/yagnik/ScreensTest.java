/*
 * Checks the app's screens and helpers under Robolectric: the main activity and a dashboard
 * subclass that changes two hooks, the column grid layout manager, the interstitial helpers and
 * the view animation starter. The activities are brought up with setup() and then inspected.
 * ColumnGridLayoutManager is given a RecyclerView of a chosen pixel width through attach(), which
 * lays the view out and calls the attach callback by hand, because the view is never added to a
 * window.
 */
package com.evnetro.alka.yagnik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Must be public and static so Robolectric can create it by reflection. It hides the action
     * bar and turns off the content ad, which the dashboard test then checks.
     */
    public static class HiddenBarDashboard extends DashboardActivity {
        @Override
        protected boolean shouldHideActionBar() {
            return true;
        }

        @Override
        protected boolean hasContentAd() {
            return false;
        }
    }

    @Test
    public void appStartsWithItsDashboard() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs any work that was posted while the activity was being set up.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getActionBar().isShowing());
        // MainActivity starts at index 0, while the dashboard subclass below stays at -1.
        assertEquals(0, activity.currentIndex);
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
        final RecyclerView recyclerView = (RecyclerView) activity.findViewById(R.id.recyclerView);
        assertEquals(2, ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    public void optionsMenuSharesTheAppAndHomeFinishes() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals("Share", menu.findItem(R.id.share).getTitle().toString());

        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.share)));
        final Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Audio App"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=" + activity.getPackageName()));

        // An unhandled item returns false and leaves the activity running; home returns true and
        // finishes it.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.copy)));
        assertFalse(activity.isFinishing());
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dashboardThatHidesItsActionBar() {
        final HiddenBarDashboard activity = Robolectric.buildActivity(HiddenBarDashboard.class).setup().get();

        assertFalse(activity.getActionBar().isShowing());
        assertEquals(-1, activity.currentIndex);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contentAdLayout).getVisibility());
    }

    /**
     * The manager starts with 2 columns, and the view is laid out at the given width before the
     * attach callback reads it.
     */
    private static ColumnGridLayoutManager attach(Context context, int width) {
        final RecyclerView view = new RecyclerView(context);
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        view.setLayoutManager(manager);
        view.layout(0, 0, width, 100);
        manager.onAttachedToWindow(view);
        return manager;
    }

    @Test
    public void columnGridFitsColumnsToTheWidth() {
        final Context context = RuntimeEnvironment.getApplication();
        final ColumnGridLayoutManager wide = attach(context, 1080);
        // A width of 1080 px gives 6 columns. Detaching and attaching again below works it out to
        // the same 6.
        assertEquals(6, wide.getSpanCount());
        final RecyclerView wideView = wide.recyclerViewRef.get();
        wide.onDetachedFromWindow(wideView, null);
        wide.onAttachedToWindow(wideView);
        assertEquals(6, wide.getSpanCount());

        final Resources resources = context.getResources();
        // This context reports R.bool.adaptive_columns as false and passes every other boolean
        // through, so the grid keeps the 2 columns it was built with.
        final Context fixedColumns = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(),
                        resources.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return id != R.bool.adaptive_columns && super.getBoolean(id);
                    }
                };
            }
        };
        assertEquals(2, attach(fixedColumns, 1080).getSpanCount());

        // At zero width the count stays at 2 until a global layout happens after the view has a
        // real width; that layout then gives 6.
        final ColumnGridLayoutManager waiting = attach(context, 0);
        assertEquals(2, waiting.getSpanCount());
        final RecyclerView view = waiting.recyclerViewRef.get();
        view.layout(0, 0, 1080, 100);
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(6, waiting.getSpanCount());
    }

    @Test
    public void interstitialHelpersShowNothing() {
        final InterstitialHelperBase[] helpers = {new DisabledInterstitialHelper(), new AppBrainInterstitialHelper()};
        for (InterstitialHelperBase helper : helpers) {
            // get() without setup() gives an activity whose onCreate has not run, which is enough
            // for these checks.
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
            assertFalse(helper.canShow(activity));
            assertFalse(helper.isReadyToShow(activity));
            assertFalse(helper.isPreloaded());
            assertFalse(helper.isCachingEnabled());
            assertEquals(InterstitialType.NONE, helper.getType());
        }
        assertEquals("appbrain", helpers[1].getName());
    }

    @Test
    public void animationStartsOnlyOnAVisibleView() {
        final View view = new View(RuntimeEnvironment.getApplication());
        final Animation animation = new AlphaAnimation(0f, 1f);
        // A view that is GONE gets no animation.
        view.setVisibility(View.GONE);
        new ViewAnimationStarter(view, animation).run();
        assertNull(view.getAnimation());

        view.setVisibility(View.VISIBLE);
        new ViewAnimationStarter(view, animation).run();
        assertSame(animation, view.getAnimation());
    }
}
