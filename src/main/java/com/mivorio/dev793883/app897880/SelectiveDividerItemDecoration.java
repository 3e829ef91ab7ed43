/*
 * Reserves space for a divider and draws it before each list item whose view holder counts as
 * dividable: either a Selectable holder that reports itself selected, or, for any other holder,
 * whenever includeUnselected is set. getItemOffsets adds the divider's thickness plus padding
 * before each dividable item past position 0. It also adds extra spacing before the first item
 * after the header and after the last item. onDraw then paints the divider at the start of that
 * reserved space, so both methods must agree on isDividable and on the orientation fixed in the
 * constructor.
 */
package com.mivorio.dev793883.app897880;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    public interface Selectable {
        boolean isSelected();
    }

    /**
     * Read from the theme's listDivider attribute; its intrinsic height or width is both the space
     * reserved and the size drawn, which keeps offsets and drawing aligned.
     */
    private final Drawable divider;
    private int orientation;
    private boolean includeUnselected;
    private boolean hasHeader;
    private int padding;
    private int spacing;
    /**
     * Default divider will be used
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final int[] attrsArray = {
                android.R.attr.listDivider
        };
        TypedArray a = context.obtainStyledAttributes(attrs, attrsArray);
        divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager orientations are accepted; any other value fails here,
        // after the divider has already been read.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasHeader = true;
        this.padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Leading and trailing spacing start equal to the material padding, so a divided edge item
        // gets padding twice.
        this.spacing = padding;
    }

    /**
     * Selectable holders decide for themselves; every other holder follows includeUnselected,
     * which starts false.
     */
    private boolean isDividable(View v, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(v);
        if(holder instanceof Selectable) {
            return ((Selectable)holder).isSelected();
        }
        else {
            return this.includeUnselected;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildLayoutPosition(view);
        // Needs an attached adapter; count is the adapter's full item count, not the number of
        // attached children.
        int count = parent.getAdapter().getItemCount();
        int trailingSpacing = 0;
        int leadingSpacing = 0;
        // the first item after the header gets leading spacing, the last item trailing spacing
        if(position == (hasHeader ? 1 : 0)) {
            leadingSpacing = spacing;
        }
        else if(position == count - 1) {
            trailingSpacing = spacing;
        }

        // Adapter position 0 never gets a divider. Example, vertical, with a 2px divider and 16px
        // padding and spacing, header present: a dividable position 1 gets top 2+16+16=34 and
        // bottom 0, and a dividable last item gets top 18 and bottom 16. Because of the else-if,
        // an item that is both first after the header and last gets only the leading spacing.
        if(position > 0 && isDividable(view,parent)) {
            if(this.orientation == LinearLayoutManager.VERTICAL)
            {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + leadingSpacing + padding,0,trailingSpacing);
            }
            else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + leadingSpacing + padding, 0, trailingSpacing, 0);
            }
        }
        else {
            if(this.orientation == LinearLayoutManager.VERTICAL)
                outRect.set(0, leadingSpacing, 0, trailingSpacing);
            else
                outRect.set(leadingSpacing,0,trailingSpacing,0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {

            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int size = divider.getIntrinsicHeight();

            // Starts at child index 1, so the first attached child draws no divider in this loop.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if(!isDividable(child,parent))
                    continue;
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Rounds the child's translation to the nearest pixel for non-negative values so
                // the divider moves with animated children.
                final int offset = (int) (child.getTranslationY() + 0.5f);
                // The divider is drawn at the start of the reserved offset, above the child's
                // margin.
                final int top = child.getTop() - params.topMargin - parent.getLayoutManager().getTopDecorationHeight(child) + offset;
                final int bottom = top + size;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int size = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                if(!isDividable(child,parent))
                    continue;

                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int offset = (int) (child.getTranslationX() + 0.5f);
                // Mirrors the vertical case: the divider starts at the left edge of the reserved
                // decoration width, before the child's left margin.
                final int left = child.getLeft() - params.leftMargin - parent.getLayoutManager().getLeftDecorationWidth(child) + offset;
                final int right = left + size;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

}
