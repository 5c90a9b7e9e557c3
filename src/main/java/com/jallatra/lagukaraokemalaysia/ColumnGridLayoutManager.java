/*
 * On large screens, adjusts a GridLayoutManager's column count so that each column in the
 * RecyclerView is close to the width the base count would give across the whole screen. The count
 * is recomputed when the manager is attached to a window. If the RecyclerView has not been laid
 * out yet, a one-shot global layout listener recomputes it after layout. Each count applied
 * through setSpanCount is recorded and becomes the base for the next computation.
 */
package com.jallatra.lagukaraokemalaysia;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected int spanCount;
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

	/**
	 * spanCount is passed to the superclass, and it is the starting span count for
	 * computeSpanCount().
	 */
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Example: a 1200 px screen with a base of 3 gives an ideal width of 400. For a 1000 px view,
	 * 3 columns are 333 wide (difference 67) and 4 are 250 wide (difference 150), so the loop
	 * stops and 3 is kept. Column width shrinks as the count grows, so the result is never below
	 * the base.
	 */
	protected final int computeSpanCount(int baseSpanCount) {
		final RecyclerView recyclerView = recyclerViewRef.get();

		if (recyclerView == null) {
			return baseSpanCount;
		}
		else if (recyclerView.getWidth() == 0) {
			// A zero width means the view has not been laid out yet, so the count is computed
			// again after layout.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
			return baseSpanCount;
		}
		else {
			final Context context = recyclerView.getContext();

			if (ScreenUtils.isLargeScreen(context)) {
				final int availableWidth = recyclerView.getWidth();
				final int idealColumnWidth = (ScreenUtils.getScreenWidth(context) / baseSpanCount);
				int difference = Integer.MAX_VALUE;
				int lastDifference = difference;
				int adjustedSpanCount = baseSpanCount;

				// Try up to 9 span counts and keep the one whose column width is closest to the ideal one.
				for (int n = 0; n < 9; ++n) {
					final int newSpanCount = baseSpanCount + n;
					final int newSingleColumnWidth = (availableWidth / newSpanCount);
					difference = Math.abs(newSingleColumnWidth - idealColumnWidth);

					if (difference < lastDifference) {
						lastDifference = difference;
						adjustedSpanCount = newSpanCount;
					}
					else if (difference > lastDifference) {
						break;
					}
				}

				return adjustedSpanCount;
			}
			else {
				return baseSpanCount;
			}
		}
	}

	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// removeOnGlobalLayoutListener exists only from Jelly Bean, so older versions use the
			// deprecated name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		// A weak reference keeps the manager from holding the view alive. Detaching clears it, and
		// computeSpanCount then returns its base count unchanged.
		recyclerViewRef = new WeakReference<RecyclerView>(view);
		setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
}
