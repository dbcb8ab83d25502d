/*
 * A custom view that paints an orbit emblem: a soft glow, thin rings and a tilted ellipse, a
 * gradient arc with a dot that turns while searching, and a central disc with a power-style
 * symbol. setState stores the connected and searching flags, rebuilds the size-dependent shaders
 * and restarts or stops the rotation animator; shaders are also rebuilt on every resize. The
 * animator runs only while the view is attached, its window is visible, it is searching and system
 * animations are enabled. Each animation frame sets the rotation and redraws.
 */
package fyi.novarospace.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class OrbitView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Shader center, ring, glow;
    private ValueAnimator animator;
    private boolean connected, searching;
    private float rotation;

    OrbitView(Context context) {
        super(context);
        // The view is decorative only, so accessibility services skip it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
    void setState(boolean connected, boolean searching) {
        // When neither flag changes, nothing is rebuilt and the animator is not restarted, so
        // repeated calls do not reset the spin.
        if (this.connected == connected && this.searching == searching) return;
        this.connected = connected;
        this.searching = searching;
        rebuildShaders();
        updateMotion();
        invalidate();
    }
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        rebuildShaders();
    }
    private void rebuildShaders() {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Radius is 72% of the shorter half-side: a 400x300 view gives cx 200, cy 150 and radius
        // 108.
        float radius = Math.min(cx, cy) * 0.72f;
        // Before layout, the width and height are 0, so this returns early; onSizeChanged builds
        // the shaders once the view has a size.
        if (radius <= 0) return;
        int accent = connected ? 0xFF22774A : 0xFF328253;
        glow = new RadialGradient(cx, cy, radius * 1.4f,
                new int[]{0x406FBC7B, 0x206FBC7B, 0x00F4F8F5},
                new float[]{0f, .5f, 1f}, Shader.TileMode.CLAMP);
        ring = new SweepGradient(cx, cy, new int[]{accent, 0xFF9DCE9B, 0xFFEDF6E7,
                0x1681AD82, accent}, null);
        center = new LinearGradient(cx - radius, cy - radius, cx + radius, cy + radius,
                new int[]{0xFFFFFFFF, 0xFFF4FAF0, 0xFFE5F2DF}, null, Shader.TileMode.CLAMP);
    }
    private void updateMotion() {
        // Any running animator is cancelled first, so there is never more than one animator at a
        // time.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // When any condition fails, the view stays still at the last rotation.
        if (!isAttachedToWindow() || getWindowVisibility() != VISIBLE
                || !searching || !ValueAnimator.areAnimatorsEnabled()) return;
        // One full turn every 3.2 s at constant speed, repeated indefinitely.
        animator = ValueAnimator.ofFloat(0, 360);
        animator.setDuration(3200);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(value -> {
            rotation = (float) value.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); updateMotion(); }
    @Override protected void onDetachedFromWindow() {
        // Cancels the animator but keeps the field; the next updateMotion call cancels it again
        // and replaces it.
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }
    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateMotion();
    }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * .72f;
        int accent = connected ? 0xFF1D6F40 : 0xFF2D7E4A;
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(glow);
        // Drawn at 1.4 times the radius, matching the gradient's own radius, so the glow fades
        // fully to transparent at its edge.
        canvas.drawCircle(cx, cy, radius * 1.4f, paint);
        paint.setShader(null);
        paint.setColor(0xFFC9DEC9);
        paint.setStrokeWidth(1f);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, radius * 1.23f, paint);
        canvas.drawCircle(cx, cy, radius * .95f, paint);
        canvas.save();
        canvas.rotate(-24f, cx, cy);
        // save and restore keep the -24° tilt confined to this ellipse.
        canvas.drawOval(cx - radius * 1.37f, cy - radius * .56f,
                cx + radius * 1.37f, cy + radius * .56f, paint);
        canvas.restore();
        paint.setStrokeWidth(3f);
        paint.setShader(ring);
        canvas.save();
        canvas.rotate(rotation, cx, cy);
        // The arc covers 326° starting at 8°, leaving a 34° gap; rotating the canvas turns the gap
        // and the gradient together.
        canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius,
                8f, 326f, false, paint);
        canvas.restore();
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(accent);
        // The dot follows the rotation 38° behind it. Relative to the rotated arc it sits at 322°,
        // just before the arc ends at 334°.
        double angle = Math.toRadians(rotation - 38f);
        canvas.drawCircle(cx + radius * (float) Math.cos(angle),
                cy + radius * (float) Math.sin(angle), 5f, paint);
        paint.setShader(center);
        // The disc covers the inner 74% of the radius, so the arc and dot stay outside it.
        canvas.drawCircle(cx, cy, radius * .74f, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFB5D2B5);
        paint.setStrokeWidth(1f);
        canvas.drawCircle(cx, cy, radius * .74f, paint);
        paint.setColor(accent);
        paint.setStrokeWidth(4f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        float icon = radius * .23f;
        // Android angles run clockwise from 3 o'clock, so an arc from -52° spanning 284° leaves a
        // 76° gap centred at the top, where the vertical line drawn next sits.
        canvas.drawArc(cx - icon, cy - icon, cx + icon, cy + icon, -52f, 284f, false, paint);
        canvas.drawLine(cx, cy - icon * 1.45f, cx, cy - icon * .1f, paint);
        // Resets the cap and style on the shared Paint so later strokes are not drawn with round
        // ends.
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.FILL);
    }
}
