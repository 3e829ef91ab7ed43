/*
 * Robolectric tests for the app's custom views and layout helpers, run inside a real Activity.
 * Each test builds a view in the shared activity and lays it out, either by making it the content
 * view and idling the main looper or by measuring and laying it out by hand. It then reads span
 * counts, decoration sizes, color filters, animation state or pixel colors drawn into an offscreen
 * bitmap. Native graphics mode makes drawing produce real pixels, which the pixel checks depend
 * on. Small helpers build one-attribute attribute sets, a view holder that reports selection, and
 * a pixel sampler.
 */
package com.mivorio.dev793883.app897880;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.Animation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
	/**
	 * JUnit makes a new instance per test method, so every test gets its own activity; setup()
	 * takes it through create, start and resume so setContentView attaches views to a live window.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Builds an attribute set holding just one attribute, so a view's (Context, AttributeSet)
	 * constructor reads that value as it would from layout XML and takes defaults for everything
	 * else.
	 */
	private static AttributeSet attrs(int attr, String value) {
		return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
	}

	/**
	 * View holder the divider decoration can ask about selection; the adapter rewrites selected on
	 * every bind, so the answer follows the position the holder is currently showing.
	 */
	private static final class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
		boolean selected;

		Row(View view) {
			super(view);
		}

		@Override
		public boolean isSelected() {
			return selected;
		}
	}

	/** A 1600 px grid on a 1080 px screen with 2 preferred columns gets 3, the count nearest 540 px each, attached again too. */
	@Test
	@Config(qualifiers = "w1080dp-h1920dp-mdpi")
	public void gridFitsColumnsOnceLaidOut() {
		RecyclerView list = new RecyclerView(activity);
		ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
		list.setLayoutManager(grid);
		activity.setContentView(list, new ViewGroup.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
		// Idling the main looper runs the pending measure and layout passes; without it the width
		// below would still be 0 and the span count untouched.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1600, list.getWidth());
		// Worked number: 1600 / 540 is about 2.96, which rounds to 3 columns, while 2 would give
		// 800 px each and 4 would give 400 px.
		assertEquals(3, grid.getSpanCount());

		// Setting the same list as content again detaches and reattaches it; the count must stay
		// 3, not fall back to the preferred 2.
		activity.setContentView(list, new ViewGroup.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, grid.getSpanCount());
	}

	/** Only selected rows after the first get divider and padding, the divider drawn in that gap; the row after the header and the last get spacing. */
	@Test
	public void dividerBeforeSelectedRowsOnly() {
		// The flag at each position feeds Row.selected; position 0 is selected but, being first,
		// must still get no divider.
		boolean[] selected = { true, false, true, true };
		RecyclerView list = new RecyclerView(activity);
		LinearLayoutManager layout = new LinearLayoutManager(activity);
		list.setLayoutManager(layout);
		SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
		list.addItemDecoration(decoration);
		list.setAdapter(new RecyclerView.Adapter<Row>() {
			@Override
			public Row onCreateViewHolder(ViewGroup parent, int type) {
				View view = new View(parent.getContext());
				// A fixed 20 px height keeps all four rows on screen, so findViewByPosition
				// returns a view for every position.
				view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20));
				return new Row(view);
			}

			@Override
			public void onBindViewHolder(Row row, int position) {
				row.selected = selected[position];
			}

			@Override
			public int getItemCount() {
				return selected.length;
			}
		});
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();

		int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		int divider = activity.obtainStyledAttributes(new int[] { android.R.attr.listDivider }).getDrawable(0).getIntrinsicHeight();
		// Each pair is {top, bottom} decoration for one position: nothing, padding only, then
		// divider plus padding for the two selected rows, with extra bottom padding on the last
		// row.
		int[][] expected = { { 0, 0 }, { padding, 0 }, { divider + padding, 0 }, { divider + padding, padding } };
		for (int i = 0; i < expected.length; i++) {
			View row = layout.findViewByPosition(i);
			assertEquals("top " + i, expected[i][0], layout.getTopDecorationHeight(row));
			assertEquals("bottom " + i, expected[i][1], layout.getBottomDecorationHeight(row));
		}
		// Drawing runs the decoration's onDraw. The one divider drawable is re-bounded for each
		// gap, so afterwards it holds the bounds of the last gap drawn, expected to be the one
		// above row 3.
		list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
		// Reads the private field named divider by reflection, so renaming that field breaks this
		// test.
		Drawable drawn = ReflectionHelpers.getField(decoration, "divider");
		assertEquals(layout.getDecoratedTop(layout.findViewByPosition(3)), drawn.getBounds().top);
		// LinearLayoutManager orientations are 0 and 1, so 5 must be rejected by the constructor.
		assertThrows(IllegalArgumentException.class, () -> new SelectiveDividerItemDecoration(activity, null, 5));
	}

	/**
	 * Draws the whole view into a fresh transparent 100×100 bitmap on every call, so an unpainted
	 * point reads 0. The view must lie within that square.
	 */
	private static int pixel(View view, int x, int y) {
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(x, y);
	}

	/** Each scrim layout paints its insetForeground over the insets it is given, and nothing before. */
	@Test
	public void scrimLayoutsPaintInsets() throws Exception {
		// Opaque red, so every painted inset pixel reads exactly 0xffff0000.
		AttributeSet attrs = attrs(R.attr.insetForeground, "#ffff0000");
		for (Class<? extends ViewGroup> type : Arrays.asList(ScrimInsetsFrameLayout.class,
				ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class)) {
			// Reflection requires each scrim type to keep a public (Context, AttributeSet)
			// constructor.
			ViewGroup scrim = type.getConstructor(Context.class, AttributeSet.class).newInstance(activity, attrs);
			scrim.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
			scrim.layout(0, 0, 100, 100);
			assertEquals(type.getSimpleName(), 0, pixel(scrim, 50, 5));

			// Insets left 10, top 20, right 0, bottom 10. The points (50,5), (50,95) and (5,50)
			// fall in the top, bottom and left bands and read red. The center and (95,50), where
			// the right inset is zero, stay clear.
			scrim.dispatchApplyWindowInsets(new WindowInsets.Builder()
					.setSystemWindowInsets(Insets.of(10, 20, 0, 10)).build());
			int[][] points = { { 50, 5, 0xffff0000 }, { 50, 95, 0xffff0000 }, { 5, 50, 0xffff0000 }, { 50, 50, 0 }, { 95, 50, 0 } };
			for (int[] p : points)
				assertEquals(type.getSimpleName() + " " + p[0] + "," + p[1], p[2], pixel(scrim, p[0], p[1]));
		}
	}

	/** The tint follows the view's state; the panel's fade takes its duration and hides the panel when it ends. */
	@Test
	public void tintAndPanelFade() {
		TintableImageView plain = new TintableImageView(activity, attrs(R.attr.tint, "#ff00ff00"));
		// The check relies on PorterDuffColorFilter equality comparing color and mode.
		assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_IN), plain.getColorFilter());
		TintableImageView stateful = new TintableImageView(activity, attrs(R.attr.tint, "@android:color/primary_text_dark"));
		ColorStateList tint = activity.getColorStateList(android.R.color.primary_text_dark);
		// The empty state set picks the list's fallback entry, used here as the disabled color.
		// assertNotEquals makes sure a filter that ignores state could not pass.
		int disabled = tint.getColorForState(new int[0], 0);
		int enabled = tint.getColorForState(new int[] { android.R.attr.state_enabled }, 0);
		assertNotEquals(disabled, enabled);
		stateful.setEnabled(false);
		assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), stateful.getColorFilter());
		stateful.setEnabled(true);
		assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), stateful.getColorFilter());

		SlidingPanel panel = new SlidingPanel(activity, attrs(android.R.attr.duration, "500"));
		activity.setContentView(panel);
		Animation fade = ReflectionHelpers.getField(panel, "animation");
		assertEquals(500, fade.getDuration());
		panel.startAnimation(fade);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// Idling 600 ms, past the 500 ms duration, lets the animation finish so its end handling
		// can hide the panel.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.GONE, panel.getVisibility());
	}
}
