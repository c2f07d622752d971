/*
 * Draws a qibla compass face into a new bitmap from canvas shapes: four labelled direction circles
 * K, D, G and B rotated together, a Kaaba marker at the qibla angle, a fixed needle with a centre
 * image, and an outer ring. getBitmap moves the origin to the centre and calls two helpers. Each
 * helper rotates the canvas, draws one marker at the top and restores the canvas. A single Paint
 * is shared and reconfigured by every step.
 */
package brivera.takvim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

/*
Bu sınıf, Kıble pusulasında kullanılan bitmapleri graphic shapelerden oluşturur.
 */
public class QiblaCompassBitmap {
    private Context context;
    private Paint paint;

    /**
     * The paint is reused by every draw, so each step sets its own colour and style before
     * drawing.
     */
    public QiblaCompassBitmap(Context context) {
        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
    }

    public Bitmap getBitmap(int width, int height, double kibleAcisi) {
        // The direction circles are turned by kibleAcisi minus 40°. For example, a qibla angle of
        // 150 puts K at 110, D at 200, G at 290 and B at 380, which the canvas treats as 20.
        final float correctionAngle = 40f;
        float angle = (float) (kibleAcisi - correctionAngle);

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        paint.setTextSize(Utils.DPI2PX(context, 12f));

        // A 34 px margin is kept on each side. For a width of 400 the radius is 166, and the
        // translate puts the origin at (200, 200), the centre.
        int radius = (int) ((width - (34f * 2)) / 2f);
        int x1 = (int) ((width - (34f * 2)) / 2f);
        int y1 = (int) ((height - (34f * 2)) / 2f);
        canvas.translate(x1 + 34f, y1 + 34f);

        RectF r;
        paint.setStyle(Paint.Style.FILL);
        // Each marker box is a 50 px circle centred one radius above the origin; the helpers'
        // rotation then carries it clockwise around the ring.
        r = new RectF(-25f, -radius - 25f, 25f, -radius + 25f);
        yonDaireleriniCiz(canvas, paint, angle, r, "K", "#ff8f8f", "#b01212", "#ff8f8f", "#b01212");
        r = new RectF(-25f, -radius - 25f, 25f, -radius + 25f);
        yonDaireleriniCiz(canvas, paint, angle + 90, r, "D", "#d5d5d5", "#5a5a5a", "#d5d5d5", "#999999");
        r = new RectF(-25f, -radius - 25f, 25f, -radius + 25f);
        yonDaireleriniCiz(canvas, paint, angle + 180, r, "G", "#d5d5d5", "#5a5a5a", "#d5d5d5", "#999999");
        r = new RectF(-25f, -radius - 25f, 25f, -radius + 25f);
        yonDaireleriniCiz(canvas, paint, angle + 270, r, "B", "#d5d5d5", "#5a5a5a", "#d5d5d5", "#999999");
        r = new RectF(-25f, -radius - 25f, 25f, -radius + 25f);
        // The Kaaba marker uses the unshifted qibla angle, unlike the direction circles.
        kibleResimCiz(canvas, paint, kibleAcisi, r, "Kıble", "#80cbfa", "#3baa14", "#8ff56b", "#3e9fdc");

        paint.setColor(Color.parseColor("#c2ecfd"));
        // A 6 px bar across the full diameter, with its upper half overdrawn in a darker blue,
        // forms the fixed needle; the top ring and the centre image are not rotated.
        canvas.drawRect(-3, -radius + 1, 3, radius - 1, paint);
        paint.setColor(Color.parseColor("#6fc6e9"));
        canvas.drawRect(-3, 0, 3, -radius + 33, paint);
        r = new RectF(-33f, -radius - 33, 33, -radius + 33f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#6fc6e9"));
        canvas.drawOval(r, paint);
        Bitmap kabeBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.ok)).getBitmap();
        r = new RectF(-33f, -33f, 33f, 33f);
        canvas.drawBitmap(kabeBitmap, null, r, paint);

        // Shifting back by x1, y1 puts the origin at the margin corner, so the outer oval from (0,
        // 0) to (2r, 2r) is centred on the bitmap.
        canvas.translate(-x1, -y1);

        r = new RectF(0, 0, radius * 2, radius * 2);
        paint.setColor(Color.parseColor("#999999"));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawOval(r, paint);


        return result;
    }


    private void kibleResimCiz(Canvas canvas, Paint paint, double kibleAcisi, RectF r, String yonLabel,
                               String daireBackgroundColor, String daireTextColor, String cizgiColor, String daireAyracColor) {
        float angle = (float) kibleAcisi;
        // The text size set in getBitmap doubles as the label's line height, and the label is
        // centred below the marker box.
        float height = paint.getTextSize();

        canvas.save();
        canvas.rotate(angle);
        paint.setColor(Color.parseColor(cizgiColor));
        canvas.drawLine(0, 0, 0, r.top, paint);
        Bitmap kabeBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.kabe)).getBitmap();
        canvas.drawBitmap(kabeBitmap, null, r, paint);

        float textWidth = paint.measureText(yonLabel);

        paint.setColor(Color.parseColor(daireTextColor));
        canvas.drawText(yonLabel, -(textWidth) / 2f, r.bottom + height, paint);

        canvas.restore();
    }


    private void yonDaireleriniCiz(Canvas canvas, Paint paint, float angle, RectF r, String yonLabel,
                                   String daireBackgroundColor, String daireTextColor, String cizgiColor, String daireAyracColor) {
        float height = paint.getTextSize();

        canvas.save();
        canvas.rotate(angle);
        paint.setColor(Color.parseColor(cizgiColor));
        canvas.drawLine(0, 0, 0, r.top, paint);

        paint.setColor(Color.parseColor(daireBackgroundColor));
        canvas.drawOval(r, paint);

        // The box's top minus its bottom is negative, e.g. −50 / 4 = −12.5. The divider therefore
        // runs from 12.5 px below the top to 12.5 px above the bottom, the middle half of the
        // circle.
        float daireAyracOranPixel = ((r.top - r.bottom) / 4);
        paint.setColor(Color.parseColor(daireAyracColor));
        canvas.drawLine(0, r.top - daireAyracOranPixel, 0, r.bottom + daireAyracOranPixel, paint);

        float textWidth = paint.measureText(yonLabel);

        paint.setColor(Color.parseColor(daireTextColor));
        canvas.drawText(yonLabel, -(textWidth) / 2f, r.bottom + height, paint);

        canvas.restore();
    }

}
