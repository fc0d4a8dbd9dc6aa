/*
 * Draws the view's drawable as a disc: onDraw turns the drawable into a bitmap with bitmapOf,
 * scales it to cover a circle as wide as the smaller padded side, centres it through the shader's
 * matrix and fills the circle with that shader. The paint and matrix are reused on each draw,
 * while a new shader is made each time.
 */
package me.android.tools.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/* An ImageView showing its picture cropped to a circle: the picture is scaled to cover the
   circle (centre crop) whose diameter is the smaller side of the view inside its padding. */

public class CircleImageView extends ImageView {

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Matrix shaderMatrix = new Matrix();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(width, height);
        Bitmap bitmap = bitmapOf(getDrawable());
        // Nothing is drawn for a missing or empty picture, or for a view with no room inside its
        // padding.
        if (bitmap == null || diameter <= 0 || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return;
        }

        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;

        // The larger scale makes the shorter bitmap side equal the diameter: a 400x200 bitmap in a
        // 200x100 view gets max(0.25, 0.5) = 0.5, becomes 200x100 at offset (0, 0) around the
        // centre (100, 50), and the radius-50 circle shows its middle.
        float scale = Math.max(diameter / bitmap.getWidth(), diameter / bitmap.getHeight());
        shaderMatrix.reset();
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shaderMatrix);
        paint.setShader(shader);
        canvas.drawCircle(cx, cy, diameter / 2f, paint);
    }

    Bitmap bitmapOf(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }
        // Drawables without an intrinsic size, such as plain colours, are rendered at the view's
        // size.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        // The old bounds are restored so that rendering into the bitmap leaves the drawable's own
        // layout unchanged.
        drawable.setBounds(bounds);
        return bitmap;
    }
}
