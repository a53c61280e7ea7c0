/*
 * Lets the user reorder the groups of a sectioned ListView by long-press dragging their divider
 * rows, and collapse or expand groups by toggling them. startDrag snapshots the group order and
 * starts a platform drag whose local state is this controller. onDrag then moves the dragged group
 * under the pointer and auto-scrolls near the list edges through edgeScroll. finish either saves
 * the new order on drop or restores the snapshot. Every change goes through refresh, which asks
 * the Host to rebuild the shared rows list and animates the visible rows from their old positions
 * to their new ones. dispose cancels any drag and stops pending work.
 */
package pl.fenrator.myfundpl20;

import android.content.ClipData;
import android.os.Build;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListView;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Owns drag, collapse and ordering state for the grouped portfolio list.
 */
final class PortfolioGroupController {
    /**
     * preferenceScope names where order and collapse state are saved. rebuildRows must refill the
     * shared rows list and receives true while a drag is active. setDragging reports when a drag
     * starts and ends.
     */
    interface Host {
        String preferenceScope();
        void rebuildRows(boolean forceCollapsed, String draggedGroup);
        void setDragging(boolean dragging);
    }

    private final ListView list;
    private final List<HashMap<String, String>> rows;
    private final PortfolioGroupState state;
    private final Host host;

    /**
     * Non-null exactly while a drag is in progress; isDragging and the guards depend on this.
     */
    private String draggedGroup;
    private List<String> originalOrder;
    private long lastMove;
    private int scrollStep;
    private float pointerX;
    private float pointerY;
    /**
     * Incremented on each refresh and on dispose, so a pre-draw animation still pending from an
     * older refresh sees that it is stale and does nothing.
     */
    private int animationGeneration;
    private boolean disposed;

    /**
     * While scrollStep is non-zero it runs every 32 ms, scrolls the list and re-checks the group
     * under the pointer, because rows slide beneath a still pointer. It stops once scrollStep is
     * reset or the drag ends.
     */
    private final Runnable edgeScroll = new Runnable() {
        @Override
        public void run() {
            if (!isDragging() || scrollStep == 0 || disposed) return;
            list.scrollListBy(scrollStep);
            moveAtPointer();
            list.postDelayed(this, 32);
        }
    };

    PortfolioGroupController(ListView list,
                             List<HashMap<String, String>> rows,
                             PortfolioGroupState state,
                             Host host) {
        this.list = list;
        this.rows = rows;
        this.state = state;
        this.host = host;
        list.setOnDragListener((v, event) -> onDrag(event));
    }

    boolean isDragging() {
        return draggedGroup != null;
    }

    void toggle(String groupKey) {
        if (isDragging() || disposed) return;
        state.toggle(groupKey);
        PortfolioGroupPreferences.save(list.getContext(), host.preferenceScope(), state);
        refresh(true);
    }

    boolean startDrag(int position, View row) {
        if (disposed || isDragging() || position < 0 || position >= rows.size()) return false;
        if (!"divider".equals(rows.get(position).get("rowType"))) return false;
        // With fewer than two groups there is nothing to reorder, so the long press is consumed
        // without starting a drag.
        if (state.groupCount() < 2) return true;

        originalOrder = state.order();
        draggedGroup = rows.get(position).get("groupKey");
        lastMove = 0;
        host.setDragging(true);
        // Keeps parent views from taking over the gesture while the drag runs.
        list.getParent().requestDisallowInterceptTouchEvent(true);
        row.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

        ClipData data = ClipData.newPlainText("portfolio-group", draggedGroup);
        LiftedRowDragShadow shadow = new LiftedRowDragShadow(row);
        boolean started = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? row.startDragAndDrop(data, shadow, this, 0)
                : row.startDrag(data, shadow, this, 0);
        // If the platform refuses the drag, finish(false) undoes the drag state set up above.
        if (started) {
            refresh(true);
        } else {
            finish(false);
        }
        // Returning true means the long press was handled, even when no drag began.
        return true;
    }

    private boolean onDrag(DragEvent event) {
        // Drags started elsewhere are ignored; only events that carry this controller as local
        // state are handled.
        if (event.getLocalState() != this || !isDragging()) return false;
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                pointerX = event.getX();
                pointerY = event.getY();
                moveAtPointer();
                // The top and bottom 48 dp of the list are edge zones that scroll it by 12 dp per
                // tick. At density 2, a pointer at y=50 lies inside the top 96 px and scrolls by
                // -24. The runnable is reposted only when the step changes, so it never runs twice
                // at once.
                int threshold = dp(48);
                int nextScroll = pointerY < threshold
                        ? -dp(12)
                        : pointerY > list.getHeight() - threshold ? dp(12) : 0;
                if (nextScroll != scrollStep) {
                    list.removeCallbacks(edgeScroll);
                    scrollStep = nextScroll;
                    if (scrollStep != 0) list.post(edgeScroll);
                }
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                stopScrolling();
                return true;
            // A drop saves the new order, so the DRAG_ENDED that follows finds no drag and
            // returns. An end without a drop restores the original order.
            case DragEvent.ACTION_DROP:
                finish(true);
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                finish(false);
                return true;
            default:
                return true;
        }
    }

    private void moveAtPointer() {
        int target = list.pointToPosition((int) pointerX, (int) pointerY);
        long now = SystemClock.uptimeMillis();
        if (target == ListView.INVALID_POSITION || target < 0 || target >= rows.size()) return;
        // Moves are limited to one per 100 ms so the group does not flip back and forth while rows
        // animate under the pointer.
        if (now - lastMove < 100) return;
        String targetGroup = rows.get(target).get("groupKey");
        // move returns false for an unknown group or for the dragged group itself, and then no
        // refresh happens.
        if (targetGroup != null && state.move(draggedGroup, targetGroup)) {
            lastMove = now;
            refresh(true);
        }
    }

    void cancel() {
        finish(false);
    }

    private void finish(boolean persist) {
        if (!isDragging()) return;
        stopScrolling();
        // Cancelling restores the order captured in startDrag and keeps the current collapse set.
        if (!persist) state.restore(originalOrder, state.collapsed());
        draggedGroup = null;
        originalOrder = null;
        host.setDragging(false);
        list.getParent().requestDisallowInterceptTouchEvent(false);
        if (persist) PortfolioGroupPreferences.save(list.getContext(), host.preferenceScope(), state);
        refresh(true);
    }

    private void stopScrolling() {
        scrollStep = 0;
        list.removeCallbacks(edgeScroll);
    }

    private void refresh(boolean animate) {
        // Keys are compared by identity because rows are HashMaps whose equals compares contents,
        // and two rows may hold equal data.
        Map<HashMap<String, String>, Float> oldPositions = new IdentityHashMap<>();
        int first = list.getFirstVisiblePosition();
        HashMap<String, String> anchor = first >= 0 && first < rows.size() ? rows.get(first) : null;
        int anchorTop = list.getChildCount() == 0 ? 0 : list.getChildAt(0).getTop();
        for (int i = 0; i < list.getChildCount(); i++) {
            int position = first + i;
            if (position >= 0 && position < rows.size()) {
                View child = list.getChildAt(i);
                oldPositions.put(rows.get(position), child.getTop() + child.getTranslationY());
            }
        }
        host.rebuildRows(isDragging(), draggedGroup);
        if (anchor != null) {
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i) == anchor) {
                    // Puts the row that was first visible back at its old pixel offset, so the
                    // rebuild does not make the list jump.
                    list.setSelectionFromTop(i, anchorTop);
                    break;
                }
            }
        }
        int generation = ++animationGeneration;
        // The generation advances even without animation, so any listener still pending from an
        // earlier refresh is dropped.
        if (!animate || disposed) return;
        list.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (list.getViewTreeObserver().isAlive()) {
                    // The listener removes itself at once so it runs for one frame only.
                    list.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                if (disposed || generation != animationGeneration) return true;
                int visibleFirst = list.getFirstVisiblePosition();
                for (int i = 0; i < list.getChildCount(); i++) {
                    int position = visibleFirst + i;
                    if (position < 0 || position >= rows.size()) continue;
                    View child = list.getChildAt(i);
                    HashMap<String, String> row = rows.get(position);
                    Float oldTop = oldPositions.get(row);
                    boolean dragged = draggedGroup != null && draggedGroup.equals(row.get("groupKey"));
                    float targetAlpha = dragged ? 0.35f : 1f;
                    child.animate().cancel();
                    // Rows that were visible start at their old offset and slide to zero over 180
                    // ms. Rows that were not visible fade in from transparent. Rows of the dragged
                    // group settle at 35% alpha.
                    child.setTranslationY(oldTop == null ? 0f : oldTop - child.getTop());
                    child.setAlpha(oldTop == null ? 0f : targetAlpha);
                    child.animate()
                            .translationY(0f)
                            .alpha(targetAlpha)
                            .setDuration(180)
                            .setInterpolator(new DecelerateInterpolator())
                            .start();
                }
                return true;
            }
        });
    }

    void dispose() {
        // Any drag is cancelled first, restoring its original order. After that, further work is
        // blocked and pending animations and callbacks are dropped.
        cancel();
        disposed = true;
        animationGeneration++;
        stopScrolling();
        list.setOnDragListener(null);
        for (int i = 0; i < list.getChildCount(); i++) list.getChildAt(i).animate().cancel();
    }

    /**
     * Converts dp to whole pixels with rounding; at density 2.625, 48 dp becomes 126.
     */
    private int dp(float value) {
        return Math.round(value * list.getResources().getDisplayMetrics().density);
    }
}
