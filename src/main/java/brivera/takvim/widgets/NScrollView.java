/*
 * Adds swipe-to-change-page behaviour to a ScrollView. A GestureDetector adds up vertical scroll
 * distance for one drag in one direction. When the drag reaches MIN_MESAFE, it calls
 * NavigationListener.onPrevPage for a downward drag and onNextPage otherwise. mesafeY, mesafeYuzde
 * and fareYukariAsagi are written by the gesture listener and by onTouchEvent, and read by onDraw.
 * onDraw uses them to draw two edge bars whose fill shows the progress. The static onFlingStatic
 * separately turns a fling's start, end and velocity into one of the PAGE_* codes.
 */
package brivera.takvim.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import brivera.takvim.MainActivity;
import brivera.takvim.Utils;

public class NScrollView extends ScrollView {

    public Context context;
    private Paint paint;

    private MainActivity mainActivity = null;

    private GestureDetector gesturedetector = null;

    /**
     * Total absolute vertical scroll in px for the current drag. It is an int, so each float delta
     * added in onScroll is truncated before it counts.
     */
    private int mesafeY = 0;
    /**
     * Progress of mesafeY against MIN_MESAFE as a whole percent. onScroll may push it past 100,
     * and onDraw clamps it to 100 once the threshold is reached.
     */
    private int mesafeYuzde = 0;
    /**
     * Direction of the current drag: 0 none, PARMAK_YUKARI for finger moving up, PARMAK_ASAGI for
     * finger moving down. It picks both the bar fill direction and which listener callback fires.
     */
    private int fareYukariAsagi = 0;
    private final int PARMAK_YUKARI = 1;
    private final int PARMAK_ASAGI = 2;
    /**
     * The field initializer runs after the ScrollView constructor has returned, so getContext is
     * already available here.
     */
    private int MIN_MESAFE = Utils.DPI2PX(getContext(), 220.0F);
    /**
     * These raw pixel thresholds are not density-scaled and are used only by onFlingStatic.
     */
    private static final int SWIPE_MIN_DISTANCE = 100;
    private static final int SWIPE_MIN_VELOCITY = 100;

    public static final int PAGE_UP = 1;
    public static final int PAGE_DOWN = 2;
    public static final int PAGE_NEXT = 3;
    public static final int PAGE_PREV = 4;

    private String baslik1, baslik2, baslik3, baslik4, baslik5, gunAyHastag;
    private TextView mainAYazi1, mainAYazi2, mainAYazi3, mainAYazi4, mainAYazi5, mainAIsimlerYemek;

    public NScrollView(Context context) {
        super(context);
        init();

    }

    public NScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public NScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();

    }

    private NavigationListener navigationListener;

    public void setNavigationListener(NavigationListener listener)
    {
        this.navigationListener = listener;
    }

    private void init() {
        navigationListener = null;
        progressSifirla();

        context = getContext();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);

        gesturedetector = new GestureDetector(new MyGestureDetector());
        // Events the detector handles are consumed. Otherwise returning false lets the event reach
        // onTouchEvent, so normal scrolling still happens.
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(gesturedetector.onTouchEvent(event)){
                    return true;
                }
                return false;
            }

        });

    }

    /**
     * Clears the drag progress and direction. With mesafeYuzde at 0, onDraw draws no bars.
     */
    private void progressSifirla(){
        mesafeY = 0;
        mesafeYuzde = 0;
        fareYukariAsagi = 0;
        setFocusableInTouchMode(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Resetting on both down and up makes every gesture start from zero and removes the bars
        // when the finger lifts.
        if(ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_UP){
            progressSifirla();
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (mesafeY >= MIN_MESAFE) {
            mesafeYuzde = 100;
        }

        // Children are drawn by ViewGroup.dispatchDraw, so returning here skips only the bars, not
        // the scrolled content.
        if(mesafeYuzde == 0) {
            canvas.drawColor(Color.argb(0, 255, 255, 255));
            return;
        }

        canvas.drawColor(Color.argb(0, 255, 255, 255));

        paint.setColor(Color.parseColor("#186ebf"));
        paint.setStyle(Paint.Style.STROKE);

        //Kaydırma ilerlemesi iki kenardaki çubuklarda gösterilir
        int kalanSiyah = getScrollY() + 10;
        // The outline runs from scrollY+10 to scrollY+height-10. Offsetting by getScrollY keeps it
        // in the visible window, because this canvas uses scrolled content coordinates.
        int kalanSiyahX = getHeight() - 20;
        canvas.drawRect(10, kalanSiyah, 25, kalanSiyah + kalanSiyahX, paint);
        canvas.drawRect(getWidth() - 30, kalanSiyah, getWidth() - 15, kalanSiyah + kalanSiyahX, paint);

        paint.setColor(Color.parseColor("#b6d46d"));
        paint.setStyle(Paint.Style.FILL);

        // Downward drag fills from the top. For example, with height 1000, scrollY 0 and 50%: the
        // span is 989-11=978, half is 489, so the fill runs from 11 to 500.
        if(fareYukariAsagi == PARMAK_ASAGI){
            int yesil = getScrollY() + 11;
            int dolanYesil = kalanSiyah + kalanSiyahX - 1 - yesil;
            dolanYesil = (dolanYesil * mesafeYuzde) / 100;
            dolanYesil += yesil;
            canvas.drawRect(11, yesil, 24, dolanYesil, paint );
            canvas.drawRect(getWidth() - 29, yesil, getWidth() - 16, dolanYesil, paint );
        }else if(fareYukariAsagi == PARMAK_YUKARI){
            // Upward drag fills from the bottom. With the same numbers, the fill runs from
            // 989-489=500 down to 989.
            int siyahX = kalanSiyah + kalanSiyahX - 1;
            int yesil = getScrollY() + 11;
            int dolanYesil = siyahX - yesil;
            dolanYesil = (dolanYesil * mesafeYuzde) / 100;
            dolanYesil = siyahX - dolanYesil;
            canvas.drawRect(11, dolanYesil, 24, siyahX, paint );
            canvas.drawRect(getWidth() - 29, dolanYesil, getWidth() - 16, siyahX, paint );
        }

        super.onDraw(canvas);
    }

    public interface NavigationListener
    {
        void onPrevPage();
        void onNextPage();
    }
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The check uses distance from earlier calls, so the callback fires on the first
            // scroll event after the threshold is crossed. Progress then resets, so one long drag
            // can trigger several page changes.
            if (mesafeY >= MIN_MESAFE) {
                if(fareYukariAsagi == PARMAK_ASAGI){
                    if(navigationListener != null)
                        navigationListener.onPrevPage();
                }else{
                    if(navigationListener != null)
                        navigationListener.onNextPage();
                }
                progressSifirla();
            }else{
                mesafeY += Math.abs(distanceY);
                mesafeYuzde = ((mesafeY * 100) / MIN_MESAFE);
            }

            // GestureDetector reports distanceY as previous minus current position, so a negative
            // value means the finger moved down. Reversing direction mid-drag discards the
            // progress gathered so far.
            if(distanceY < 0){
                if(fareYukariAsagi == PARMAK_YUKARI){
                    progressSifirla();
                }
                fareYukariAsagi = PARMAK_ASAGI;
            }else{
                if(fareYukariAsagi == PARMAK_ASAGI)
                    progressSifirla();
                fareYukariAsagi = PARMAK_YUKARI;
            }
            // The default returns false, so the touch listener passes the event on and the view
            // still scrolls.
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

    /**
     * Checks horizontal before vertical and returns -1 when e1 is null or neither axis passes both
     * thresholds. For example, moving x from 400 to 200 at 500 px/s gives distX 200, which returns
     * PAGE_PREV. Moving left to right gives PAGE_NEXT, and moving up gives PAGE_UP.
     */
    public static int onFlingStatic(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int result = -1;
        if ( e1 == null ){
            return -1;
        }

        float fromY = e1.getY();
        float toY = e2.getY();
        float distY = Math.abs(fromY - toY);
        float velY = Math.abs(velocityY);

        float fromX = e1.getX();
        float toX = e2.getX();
        float distX = Math.abs(fromX - toX);
        float velX = Math.abs(velocityX);

        if(velX > SWIPE_MIN_VELOCITY && distX > SWIPE_MIN_DISTANCE) {
            if (fromX > toX) {
                result = PAGE_PREV;
            } else {
                result = PAGE_NEXT;
            }
        }else if(velY > SWIPE_MIN_VELOCITY && distY > SWIPE_MIN_DISTANCE) {
            if (fromY > toY) {
                result = PAGE_UP;
            } else {
                result = PAGE_DOWN;
            }
        }

        return result;
    }

    public void setActivityMain(MainActivity mainActivity) {

        this.mainActivity = mainActivity;
    }
}
