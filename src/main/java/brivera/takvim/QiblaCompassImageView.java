/*
 * Draws a rotating dial centred in the view. onDraw moves the canvas origin to the centre, derives
 * rotation angles from the values given through the setters, and draws each marker at the top of a
 * circle of radius yaricap after rotating the canvas around that origin. yonDaireleriniCiz draws
 * the circle markers: one at -manyetikKuzeyDonusAcisi, one at gercekKuzeyDonusAcisi, and three
 * more at 90, 180 and 270 degrees past it. kibleResimCiz draws the kabe bitmap at kibleDonusAcisi.
 * Whether manyetikSapma is null picks the palette and which markers appear, while the yellow
 * needle is drawn unrotated and points to the top.
 */
package brivera.takvim;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class QiblaCompassImageView extends ImageView
{
	private Paint paint;
	/**
	 * Null means no sapma is known: onDraw then uses manyetikKuzeyDonusAcisi unchanged as
	 * gercekKuzeyDonusAcisi, always draws the manyetik marker and leaves out the kuzey marker.
	 */
	private Double manyetikSapma = null;
	private float manyetikKuzeyDonusAcisi;
	/**
	 * Working value that onDraw rebuilds from scratch on every call, so whatever the previous
	 * frame left in it does not matter.
	 */
	private float gercekKuzeyDonusAcisi;
	private float tmpManyetikKuzeyDonusAcisi;
	/**
	 * Null leaves both the kabe bitmap and the centre degree text out of the drawing.
	 */
	private Double kibleAcisi = null;
	private float kibleDonusAcisi;

	private int sayac = 0;

	/**
	 * When true, the manyetik marker is drawn even with a known sapma, the kuzey marker loses its
	 * label, and the centre text shows one decimal at a smaller size.
	 */
	private boolean gelismisGorunum;


	/**
	 * Colour strings for each marker, parsed with Color.parseColor at draw time; onDraw reassigns
	 * every one of them before use.
	 */
	private String mkDaireRenk;
	private String mkYaziRenk;
	private String mkBuyukEksenCizgiRenk;
	private String mkKucukEksenCizgiRenk;

	private String kDaireRenk;
	private String kYaziRenk;
	private String kBuyukEksenCizgiRenk;
	private String kKucukEksenCizgiRenk;

	private String dDaireRenk;
	private String dYaziRenk;
	private String dBuyukEksenCizgiRenk;
	private String dKucukEksenCizgiRenk;

	private String gDaireRenk;
	private String gYaziRenk;
	private String gBuyukEksenCizgiRenk;
	private String gKucukEksenCizgiRenk;

	private String bDaireRenk;
	private String bYaziRenk;
	private String bBuyukEksenCizgiRenk;
	private String bKucukEksenCizgiRenk;

	private String kibleYaziRenk;
	private String kibleBuyukEksenCizgiRenk;


	/**
	 * Shared by every constructor. The one Paint is reused for all drawing, so later steps
	 * overwrite these defaults, and whatever style, colour or typeface a step leaves behind
	 * carries into the next step and the next frame.
	 */
	private void init()
	{
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);

		sayac = 0;
	}

	public QiblaCompassImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	public QiblaCompassImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public QiblaCompassImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public QiblaCompassImageView(Context context)
	{
		super(context);
		init();
	}

	/**
	 * Order matters because later draws cover earlier ones: palette and angles first, then the
	 * outline, the circle markers, the kabe bitmap, the needle, and the degree text last, on top.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		mkDaireRenk = "#d34f4f";   //CircleColor
		mkYaziRenk = "#b01212";    //TextColor
		mkBuyukEksenCizgiRenk = "#ff8f8f";
		mkKucukEksenCizgiRenk = "#d92b2b";

		// Without sapma, all markers share the red mk palette; with it, the other markers turn
		// grey and white and the kabe line turns green.
		if(manyetikSapma == null)
		{
			gercekKuzeyDonusAcisi = manyetikKuzeyDonusAcisi;

			kDaireRenk = "#d34f4f";
			kYaziRenk = "#b01212";
			kBuyukEksenCizgiRenk = "#ff8f8f";
			kKucukEksenCizgiRenk = "#d92b2b";

			dDaireRenk = "#d34f4f";
			dYaziRenk = "#b01212";
			dBuyukEksenCizgiRenk = "#ff8f8f";
			dKucukEksenCizgiRenk = "#d92b2b";

			gDaireRenk = "#d34f4f";
			gYaziRenk = "#b01212";
			gBuyukEksenCizgiRenk = "#ff8f8f";
			gKucukEksenCizgiRenk = "#d92b2b";

			bDaireRenk = "#d34f4f";
			bYaziRenk = "#b01212";
			bBuyukEksenCizgiRenk = "#ff8f8f";
			bKucukEksenCizgiRenk = "#d92b2b";

			kibleYaziRenk = "#b01212";
			kibleBuyukEksenCizgiRenk = "#ff8f8f";
		}
		else
		{
			// Example: manyetikKuzeyDonusAcisi 30 and manyetikSapma 5 give 25 here.
			gercekKuzeyDonusAcisi = manyetikKuzeyDonusAcisi - manyetikSapma.floatValue();

			kDaireRenk = "#aeaeae";
			kYaziRenk = "#ffffff";
			kBuyukEksenCizgiRenk = "#d5d5d5";
			kKucukEksenCizgiRenk = "#ffffff";

			dDaireRenk = "#aeaeae";
			dYaziRenk = "#ffffff";
			dBuyukEksenCizgiRenk = "#d5d5d5";
			dKucukEksenCizgiRenk = "#ffffff";

			gDaireRenk = "#aeaeae";
			gYaziRenk = "#ffffff";
			gBuyukEksenCizgiRenk = "#d5d5d5";
			gKucukEksenCizgiRenk = "#ffffff";

			bDaireRenk = "#aeaeae";
			bYaziRenk = "#ffffff";
			bBuyukEksenCizgiRenk = "#d5d5d5";
			bKucukEksenCizgiRenk = "#ffffff";

			kibleYaziRenk = "#28790b";   //TextColor
			kibleBuyukEksenCizgiRenk = "#47c01c";
		}

		if(kibleAcisi != null)
		{
			// Continuing the example with kibleAcisi 150: 25 + 150 = 175.
			kibleDonusAcisi = gercekKuzeyDonusAcisi + kibleAcisi.floatValue();
		}

		// From here on, coordinates are relative to the view centre, so a rect around (0,
		// -yaricap) sits on the top of the circle before any rotation.
		canvas.translate(getMeasuredWidth() / 2, getMeasuredHeight() / 2);
		paint.setTextSize(Utils.DPI2PX(getContext(), 18));

		int padding = Utils.DPI2PX(getContext(), 46);
		// Radius comes from the shorter side minus padding, halved with integer division; e.g.
		// width 1080 and height 1920 give (1080 - padding) / 2.
		int yaricap = getMeasuredHeight() > getMeasuredWidth() ? (getMeasuredWidth() - padding) / 2 : (getMeasuredHeight() - padding) / 2;
		float ofset = Utils.DPI2PX(getContext(), 18);
		float kibleofset = Utils.DPI2PX(getContext(), 22);

		RectF cizgiler = new RectF(-yaricap, -yaricap, yaricap, yaricap);
		// STROKE must be set again because earlier draws in the previous frame left the shared
		// Paint in FILL style.
		paint.setColor(Color.parseColor("#ffffff"));
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawOval(cizgiler, paint);

		// Subtracting twice manyetikKuzeyDonusAcisi turns +m into -m. In the example,
		// gercekKuzeyDonusAcisi becomes 25 - 60 = -35 and kibleDonusAcisi 175 - 60 = 115, while
		// the manyetik marker below sits at -30, so the two north markers end up 5 degrees apart.
		float kuzeyAcisiFarki = 2 * manyetikKuzeyDonusAcisi;

		gercekKuzeyDonusAcisi -= kuzeyAcisiFarki;
		kibleDonusAcisi -= kuzeyAcisiFarki;

		// Every marker rect is the same square of half-size ofset centred on (0, -yaricap); only
		// the canvas rotation differs between them.
		RectF manyetikKuzeyAlan = new RectF(-ofset, -yaricap - ofset, ofset, -yaricap + ofset);
		RectF kuzeyAlan, doguAlan, guneyAlan, batiAlan;


		if(gelismisGorunum || (manyetikSapma == null))
		{
			yonDaireleriniCiz(
					canvas,
					paint,
					-manyetikKuzeyDonusAcisi,
					manyetikKuzeyAlan,
					getResources().getString(R.string.manyetik_kuzey_uzun),
					mkDaireRenk,
					mkYaziRenk,
					mkBuyukEksenCizgiRenk,
					mkKucukEksenCizgiRenk
			);
		}

		if(manyetikSapma != null)
		{
			kuzeyAlan = new RectF(-ofset, -yaricap - ofset, ofset, -yaricap + ofset);
			// In the gelismisGorunum view this marker gets an empty label, leaving only its circle
			// and lines.
			yonDaireleriniCiz(
					canvas,
					paint,
					gercekKuzeyDonusAcisi,
					kuzeyAlan,
					gelismisGorunum ? "" : getResources().getString(R.string.kuzey_kisa),
					kDaireRenk,
					kYaziRenk,
					kBuyukEksenCizgiRenk,
					kKucukEksenCizgiRenk
			);

		}

		doguAlan = new RectF(-ofset, -yaricap - ofset, ofset, -yaricap + ofset);
		// This marker and the two after it are a quarter, half and three-quarter turn past
		// gercekKuzeyDonusAcisi, and are drawn whether or not sapma is known.
		yonDaireleriniCiz(
				canvas,
				paint,
				gercekKuzeyDonusAcisi + 90,
				doguAlan,
				getResources().getString(R.string.dogu_kisa),
				dDaireRenk,
				dYaziRenk,
				dBuyukEksenCizgiRenk,
				dKucukEksenCizgiRenk
		);

		guneyAlan = new RectF(-ofset, -yaricap - ofset, ofset, -yaricap + ofset);
		yonDaireleriniCiz(
				canvas,
				paint,
				gercekKuzeyDonusAcisi + 180,
				guneyAlan,
				getResources().getString(R.string.guney_kisa),
				gDaireRenk,
				gYaziRenk,
				gBuyukEksenCizgiRenk,
				gKucukEksenCizgiRenk
		);

		batiAlan = new RectF(-ofset, -yaricap - ofset, ofset, -yaricap + ofset);
		yonDaireleriniCiz(
				canvas,
				paint,
				gercekKuzeyDonusAcisi + 270,
				batiAlan,
				getResources().getString(R.string.bati_kisa),
				bDaireRenk,
				bYaziRenk,
				bBuyukEksenCizgiRenk,
				bKucukEksenCizgiRenk
		);

		if(kibleAcisi != null)
		{
			// kibleofset replaces ofset, giving the bitmap its own square on the same radius.
			RectF kibleAlan = new RectF(-kibleofset, -yaricap - kibleofset, kibleofset, -yaricap + kibleofset);
			kibleResimCiz(
					canvas,
					paint,
					kibleDonusAcisi,
					kibleAlan,
					"",
					kibleYaziRenk,
					kibleBuyukEksenCizgiRenk
			);
		}

		//Yön iğnesi
		float igneYukseklik = Utils.DPI2PX(getContext(), 32);
		float igneGenislik = Utils.DPI2PX(getContext(), 1);
		paint.setColor(Color.parseColor("#ffd323"));
		// Shaft runs from 1 px inside the outline's top down to the centre, and is never rotated.
		canvas.drawRect(-igneGenislik, -yaricap + 1, igneGenislik, 0, paint);

		RectF kuzeyIgne = new RectF(-igneYukseklik, -igneYukseklik, igneYukseklik, igneYukseklik);
		paint.setStyle(Paint.Style.FILL);

		paint.setColor(Color.parseColor("#ffd323"));
		// With igneYukseklik h = 32 px, the points are p1 (-48, 32), p2 (0, -64), p3 (48, 32) and
		// p4 (0, 16); int casts truncate fractions.
		Point p1 = new Point((int)(kuzeyIgne.left + kuzeyIgne.left / 2), (int)(kuzeyIgne.bottom));
		Point p2 = new Point(0, (int)(kuzeyIgne.top) * 2);
		Point p3 = new Point(((int)(kuzeyIgne.right + kuzeyIgne.right / 2)), (int)(kuzeyIgne.bottom));
		Point p4 = new Point(0, (int)(kuzeyIgne.bottom / 2));
		Point p5 = new Point((int)(kuzeyIgne.left + kuzeyIgne.left / 2), (int)(kuzeyIgne.bottom));


		// No moveTo precedes the first lineTo, so the outline starts at the origin, runs through
		// p1 to p4, back to p1, and closes to the origin; under EVEN_ODD, areas enclosed twice
		// stay unfilled.
		Path path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);
		path.lineTo(p1.x, p1.y);
		path.lineTo(p2.x, p2.y);
		path.lineTo(p3.x, p3.y);
		path.lineTo(p4.x, p4.y);
		path.lineTo(p5.x, p5.y);
		path.close();
		canvas.drawPath(path, paint);

		if(kibleAcisi != null)
		{
			String zemin;
			if(gelismisGorunum)
			{
				// The printed value is the rotated kibleDonusAcisi (115 in the example: "115.0"
				// here, "115" below); String.format uses the default locale's decimal separator.
				zemin = String.format("%.1f", kibleDonusAcisi);
				paint.setTextSize(Utils.DPI2PX(getContext(), 16));
			}
			else
			{
				zemin = String.format("%.0f", kibleDonusAcisi);
				paint.setTextSize(Utils.DPI2PX(getContext(), 22));
			}

			zemin = zemin + getResources().getString(R.string.derecesimge);

			// Measured bounds centre the string on the origin: x moves left by half its width and
			// the baseline down by half its height.
			Rect bounds = new Rect();
			Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
			paint.setTypeface(tf);
			paint.getTextBounds(zemin, 0, zemin.length(), bounds);

			paint.setColor(Color.parseColor("#000000"));
			canvas.drawText(zemin, -bounds.width() / 2, bounds.height() / 2, paint);
		}
	}



	/**
	 * Rotates by angle, draws a line from the square's bottom to the centre, the whole kabe bitmap
	 * scaled into bounds, and name one text size below; save/restore keep the rotation from
	 * reaching later draws. The bitmap is fetched from resources on every call.
	 */
	private void kibleResimCiz(Canvas canvas, Paint paint, double angle, RectF bounds, String name, String textColor, String axisColor)
	{
		float scale = paint.getTextSize();
		float lineLength = Utils.DPI2PX(getContext(), 1);
		canvas.save();

		canvas.rotate((float)angle);

		paint.setColor(Color.parseColor(axisColor));
		canvas.drawRect(-lineLength, bounds.bottom, lineLength, 0, paint);

		canvas.drawBitmap(
				((BitmapDrawable)getContext().getResources().getDrawable(R.mipmap.kabe)).getBitmap(),
				null,
				bounds,
				paint
		);

		float width = paint.measureText(name);
		paint.setColor(Color.parseColor(textColor));
		canvas.drawText(name, -width / 2.0f, bounds.bottom + scale, paint);

		canvas.restore();

	}


	/**
	 * Rotates by angle, then draws the axis line to the centre, a translucent circle in bounds, a
	 * short line through it, and a black-boxed label below; restore returns the canvas unrotated
	 * for the next marker.
	 */
	private void yonDaireleriniCiz(Canvas canvas, Paint paint, float angle, RectF bounds, String name, String circleColor, String textColor, String axisColor, String mainAxisColor)
	{
		float scale = paint.getTextSize();
		float lineLength = Utils.DPI2PX(getContext(), 1);
		canvas.save();

		canvas.rotate(angle);

		paint.setStyle(Paint.Style.FILL);

		paint.setColor(Color.parseColor(axisColor));
		canvas.drawRect(-lineLength, bounds.bottom, lineLength, 0, paint);

		//direction circle
		paint.setColor(Color.parseColor(circleColor));
		// Alpha 130 of 255 makes the circle see-through over the axis line; resetting to 255 keeps
		// the following draws opaque.
		paint.setAlpha(130);
		canvas.drawOval(bounds, paint);
		paint.setAlpha(255);

		//axis line through the circle
		float rOffset = (bounds.top - bounds.bottom) / 4.0f;
		paint.setColor(Color.parseColor(mainAxisColor));
		canvas.drawRect(
				-lineLength,
				bounds.top - rOffset,
				lineLength,
				bounds.bottom + rOffset,
				paint
		);

		float width = paint.measureText(name);
		paint.setColor(Color.parseColor("#000000"));
		// Box is as wide as the label, one text size tall, and starts half a text size below the
		// circle.
		RectF rect = new RectF(
				-width / 2.0f,
				(bounds.bottom + (scale / 2.0f)),
				width / 2.0f,
				(bounds.bottom + (scale / 2.0f)) + scale
		);

		canvas.drawRect(rect, paint);
		paint.setColor(Color.parseColor(textColor));
		// Baseline sits a seventh of the text size above the box bottom, so the glyphs stay within
		// the black box.
		canvas.drawText(name, -width / 2.0f, (bounds.bottom + (scale / 2.0f)) + scale - (scale / 7.0f), paint);

		canvas.restore();
	}


	/**
	 * Setters only store values; the view shows them on its next onDraw.
	 */
	public void setManyetikSapma(Double manyetikSapma)
	{
		this.manyetikSapma = manyetikSapma;
	}

	/**
	 * Degrees; onDraw rotates the manyetik marker by its negative and builds every other rotation
	 * from it.
	 */
	public void setManyetikKuzeyDonusAcisi(float manyetikKuzeyDonusAcisi)
	{
		this.manyetikKuzeyDonusAcisi = manyetikKuzeyDonusAcisi;
	}

	public void setKibleAcisi(Double kibleAcisi)
	{
		this.kibleAcisi = kibleAcisi;
	}

	public void setGelismisGorunum(boolean gelismisGorunum)
	{
		this.gelismisGorunum = gelismisGorunum;
	}

	public boolean getGelismisGorunum()
	{
		return this.gelismisGorunum;
	}
}
