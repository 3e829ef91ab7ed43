package com.mivorio.dev793883.app897880;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * When fitted columns are on, this grid layout manager raises the preferred span count so each
 * column stays near the width it would have across the full screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * Takes no initializer because the GridLayoutManager constructor stores the count through the
	 * overridden setSpanCount. An initializer would run after that and reset it.
	 */
	protected int spanCount;

	/**
	 * The count the caller asked for, from which each attach computes the fitted count again.
	 */
	private int preferredSpanCount;

	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
		preferredSpanCount = spanCount;
	}

	// Returns the span count to use for the given preferred span count
	protected final int computeSpanCount(int preferredSpanCount)
	{
		RecyclerView recyclerView = this.recyclerViewRef.get();
		if (recyclerView == null)
		{
			// Can't determine
			return preferredSpanCount;
		}

		// If the RecyclerView doesn't have a width yet, we can't determine its
		// span count yet. We'll need to wait until the width has been determined.
		if (recyclerView.getWidth() == 0)
		{
			ViewTreeObserver observer = recyclerView.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
			return preferredSpanCount;
		}

		Context context = recyclerView.getContext();
		if (ScreenUtils.useFittedColumns(context))
		{
			int recyclerWidth = recyclerView.getWidth();

			// Pick the span count whose item width is closest to the preferred width.
			int preferredWidth = ScreenUtils.getScreenWidth(context) / preferredSpanCount;
			// Only counts from preferredSpanCount to preferredSpanCount + 8 are tried, so the
			// result never drops below the preferred count, which must be at least 1. Example:
			// screen 1080 with preferred 2 gives 540. In a 1600 wide view, 2 columns are 800 (off
			// by 260), 3 are 533 (off by 7) and 4 are 400 (off by 140), so 3 is picked.
			int bestWidthCount = preferredSpanCount;
			int bestDiff = Integer.MAX_VALUE;
			int lastDiff = Integer.MAX_VALUE;

			for (int i = 0; i < 9; i++)
			{
				int testSpanCount = preferredSpanCount + i;
				int actualWidth = recyclerWidth / testSpanCount;
				int diff = Math.abs(actualWidth - preferredWidth);

				if (diff < bestDiff)
				{
					bestDiff = diff;
					bestWidthCount = testSpanCount;
				}
				else if(diff > lastDiff)
				{
					// Once we start to get worse, we will gradually get even worse,
					// so there's no chance of something even better coming
					break;
				}
				lastDiff = diff;
			}

			return bestWidthCount;
		}

		{
			return preferredSpanCount;
		}
	}

	/**
	 * Remembers the attached RecyclerView and recomputes the span count.
	 */
	@Override
	public void onAttachedToWindow(RecyclerView recyclerView)
	{
		super.onAttachedToWindow(recyclerView);

		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		// Starts from the constructor's count, not the last computed one, so a reattach does not
		// raise it again.
		int desiredSpanCount = computeSpanCount(preferredSpanCount);
		this.setSpanCount(desiredSpanCount);
	}

	/**
	 * Forgets the RecyclerView when it is detached from the window.
	 */
	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(recyclerView, recycler);

		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);

		this.spanCount = spanCount;
	}

	/**
	 * {@link android.view.ViewTreeObserver.OnGlobalLayoutListener} that updates the span count
	 * once the width of the RecyclerView is known.
	 */
	protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public SpanUpdateListener(RecyclerView view)
		{
			this.recyclerView = view;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout()
		{
			// The listener removes itself first so it acts on one layout pass only.
			ViewTreeObserver observer = recyclerView.getViewTreeObserver();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				observer.removeGlobalOnLayoutListener(this);
			}
			else
			{
				observer.removeOnGlobalLayoutListener(this);
			}

			GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();

			// Uses the preferred count, as onAttachedToWindow does.
			int desiredSpanCount = computeSpanCount(preferredSpanCount);
			layoutManager.setSpanCount(desiredSpanCount);
		}
	}
}
