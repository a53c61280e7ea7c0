/*
 * Builds a drag shadow that shows a row as if lifted off the list. The constructor draws the view
 * once into an offscreen bitmap, so later changes to the view don't show in the shadow. The shadow
 * canvas is that snapshot plus padding on every side, with a translucent rounded backdrop drawn
 * under a slightly enlarged copy of the snapshot.
 */
package pl.fenrator.myfundpl20;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

final class LiftedRowDragShadow extends View.DragShadowBuilder {
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int padding;
    private final Bitmap snapshot;

    LiftedRowDragShadow(View view) {
        super(view);
        // Padding is 8dp in pixels. At density 2 it is 16, so a 300x100 row gives a 332x132 shadow
        // held at (166, 66).
        padding = Math.round(8f * view.getResources().getDisplayMetrics().density);
        shadowPaint.setColor(0x36000000);
        // Each side is raised to at least 1 because a bitmap can't be created with a zero
        // dimension, as for a view not laid out yet.
        snapshot = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(snapshot));
    }

    @Override
    public void onProvideShadowMetrics(Point size, Point touch) {
        int width = snapshot.getWidth() + padding * 2;
        int height = snapshot.getHeight() + padding * 2;
        size.set(width, height);
        touch.set(width / 2, height / 2);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        canvas.drawRoundRect(new RectF(padding / 2f, padding, canvas.getWidth() - padding / 2f,
                canvas.getHeight() - padding / 3f), padding * 1.5f, padding * 1.5f, shadowPaint);
        // save/restore stops the translate and the 2% scale about the snapshot centre from
        // affecting later drawing on this canvas.
        canvas.save();
        canvas.translate(padding, padding / 2f);
        canvas.scale(1.02f, 1.02f, snapshot.getWidth() / 2f, snapshot.getHeight() / 2f);
        canvas.drawBitmap(snapshot, 0f, 0f, null);
        canvas.restore();
    }
}
