/*
 * Shows the back of a day page: the name-and-meal line and up to five titled text sections read
 * from a Day's takvim row. The host passes data through updateUI. It must set a NavigationListener
 * before the scroll view reports a page change, because onNextPage and onPrevPage forward to it
 * directly. Long-pressing the name line or the first section shares text read from the Day stored
 * by the last updateUI call.
 */
package brivera.takvim.ui.main;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;

import brivera.takvim.R;
import brivera.takvim.Utils;
import brivera.takvim.models.Day;
import brivera.takvim.widgets.NScrollView;

public class BackLeafFragment extends Fragment implements NScrollView.NavigationListener {

    private boolean updated = false;
    private Day day;
    private NScrollView.NavigationListener navigationListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.back_leaf_fragment, container, false);
    }

    /**
     * Views are looked up through the activity, not this fragment's own view, so the ids must
     * already be in the activity's hierarchy. The fragment registers itself as the scroll view's
     * navigation listener.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((NScrollView) getActivity().findViewById(R.id.scrollBackLeaf)).setNavigationListener(this);
        final TextView tvIsimYemek = getActivity().findViewById(R.id.tvIsimYemek);
        tvIsimYemek.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                String title = getString(R.string.gunun_ismi_ve_yemegi);
                // Shared text is the title, the shown line, a blank line, then the dd.MM.yyyy
                // date, the app name and its store link joined by " - ".
                String message = title + "\n" + tvIsimYemek.getText() + "\n\n" + day.getDDMMYYYY() + " - " + getString(R.string.app_name) + " - " + getString(R.string.app_play_url);
                Utils.share(getContext(), title, message, title, true);
                // Returning false leaves the long press unconsumed, so the view's own long-press
                // handling still runs.
                return false;
            }
        });

        WebView wvYazi1Metin = getActivity().findViewById(R.id.wvYazi1Metin);
        wvYazi1Metin.setBackgroundColor(Color.TRANSPARENT);
        wvYazi1Metin.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Shares the raw title and the body run through cleanHtmlTags, not the page
                // rendered in the WebView.
                String title = day.getData(Day.TIMES.YAZI1_BASLIK);

                String message = title + "\n" + cleanHtmlTags(day.getData(Day.TIMES.YAZI1_METIN)) + "\n\n" + day.getDDMMYYYY() + " - " + getString(R.string.app_name) + " - " + getString(R.string.app_play_url);
                Utils.share(getContext(), title, message, title, true);
                return false;
            }
        });
    }

    /**
     * Returns "" for null or empty input. The relaxed whitelist minus p, br and strong, plus img,
     * keeps formatting tags; "&nbsp;" is removed afterwards.
     */
    private String cleanHtmlTags(String unsafe) {
        if (unsafe == null || unsafe.isEmpty()) return "";
        String safe = Jsoup.clean(unsafe,
                "",
                Whitelist.relaxed()
                        .removeTags("p", "br", "strong")
                        .addTags("img"),
                new Document.OutputSettings().prettyPrint(true));
        // Jsoup writes non-breaking spaces as &nbsp;, so this deletes them rather than turning
        // them into spaces.
        safe = safe.replaceAll("&nbsp;", "");
        return safe;
    }

    public void setNavigationListener(NScrollView.NavigationListener navigationListener) {
        this.navigationListener = navigationListener;
    }

    @Override
    public void onNextPage() {
        navigationListener.onNextPage();
    }

    @Override
    public void onPrevPage() {
        navigationListener.onPrevPage();
    }

    /**
     * Does nothing while the fragment is detached. It hides all five sections, sets the name line,
     * then shows each section whose title is non-null. getData gives null only for a null column;
     * a day with no takvim row yields "" and so passes every check with empty text.
     */
    public void updateUI(Day day) {
        if (getActivity() == null) return;
        this.day = day;

        TextView tvYazi1Baslik = getActivity().findViewById(R.id.tvYazi1Baslik);

        // skip when the same content is already shown
        if (tvYazi1Baslik.getTag() != null && tvYazi1Baslik.getTag().equals(day.getData(Day.TIMES.YAZI1_BASLIK) + day.getData(Day.TIMES.YAZI2_BASLIK)))
            return;

        // Every section starts hidden, so one left over from the previous day disappears when the
        // new day lacks it.
        getActivity().findViewById(R.id.layoutYazi1).setVisibility(View.GONE);
        getActivity().findViewById(R.id.layoutYazi2).setVisibility(View.GONE);
        getActivity().findViewById(R.id.layoutYazi3).setVisibility(View.GONE);
        getActivity().findViewById(R.id.layoutYazi4).setVisibility(View.GONE);
        getActivity().findViewById(R.id.layoutYazi5).setVisibility(View.GONE);

        TextView tvIsimYemek = getActivity().findViewById(R.id.tvIsimYemek);
        // Html.fromHtml renders the <b> tags added by getData as bold text.
        tvIsimYemek.setText(Html.fromHtml(day.getData(Day.TIMES.ISIM_YEMEK)));

        if (day.getData(Day.TIMES.YAZI1_BASLIK) != null) {
            updated = true;
            // The tag joins the first two titles, so "A" and "B" give "AB". It is set only here,
            // so the skip check above can match only after section 1 has been shown.
            tvYazi1Baslik.setTag(day.getData(Day.TIMES.YAZI1_BASLIK) + day.getData(Day.TIMES.YAZI2_BASLIK));

            tvYazi1Baslik.setText(Html.fromHtml(day.getData(Day.TIMES.YAZI1_BASLIK)));
            WebView wvYazi1Metin = getActivity().findViewById(R.id.wvYazi1Metin);
            // Only the first section's body goes through cleanHtmlTags. The style block gives a
            // transparent background, size 18 and zero margins so the text sits on the page
            // background.
            wvYazi1Metin.loadData("<html><head><style type=\"text/css\">body{background-color:transparent; color:424242; font-size:18; margin: 0; padding: 0;}</style></head><body>" + cleanHtmlTags(day.getData(Day.TIMES.YAZI1_METIN)) + "</body></html>", "text/html", "utf-8");
            getActivity().findViewById(R.id.layoutYazi1).setVisibility(View.VISIBLE);
        }
        if (day.getData(Day.TIMES.YAZI2_BASLIK) != null) {
            updated = true;
            TextView tvYazi2Baslik = getActivity().findViewById(R.id.tvYazi2Baslik);
            tvYazi2Baslik.setText(Html.fromHtml(day.getData(Day.TIMES.YAZI2_BASLIK)));
            WebView wvYazi2Metin = getActivity().findViewById(R.id.wvYazi2Metin);
            // Sections 2 to 5 put the getData text unchanged inside the same wrapper.
            wvYazi2Metin.loadData("<html><head><style type=\"text/css\">body{background-color:transparent; color:424242; font-size:18; margin: 0; padding: 0;}</style></head><body>" + day.getData(Day.TIMES.YAZI2_METIN) + "</body></html>", "text/html", "utf-8");
            getActivity().findViewById(R.id.layoutYazi2).setVisibility(View.VISIBLE);
        }
        if (day.getData(Day.TIMES.YAZI3_BASLIK) != null) {
            updated = true;
            TextView tvYazi3Baslik = getActivity().findViewById(R.id.tvYazi3Baslik);
            tvYazi3Baslik.setText(Html.fromHtml(day.getData(Day.TIMES.YAZI3_BASLIK)));
            WebView wvYazi3Metin = getActivity().findViewById(R.id.wvYazi3Metin);
            wvYazi3Metin.loadData("<html><head><style type=\"text/css\">body{background-color:transparent; color:424242; font-size:18; margin: 0; padding: 0;}</style></head><body>" + day.getData(Day.TIMES.YAZI3_METIN) + "</body></html>", "text/html", "utf-8");
            getActivity().findViewById(R.id.layoutYazi3).setVisibility(View.VISIBLE);
        }
        if (day.getData(Day.TIMES.YAZI4_BASLIK) != null) {
            updated = true;
            TextView tvYazi4Baslik = getActivity().findViewById(R.id.tvYazi4Baslik);
            tvYazi4Baslik.setText(Html.fromHtml(day.getData(Day.TIMES.YAZI4_BASLIK)));
            WebView wvYazi4Metin = getActivity().findViewById(R.id.wvYazi4Metin);
            wvYazi4Metin.loadData("<html><head><style type=\"text/css\">body{background-color:transparent; color:424242; font-size:18; margin: 0; padding: 0;}</style></head><body>" + day.getData(Day.TIMES.YAZI4_METIN) + "</body></html>", "text/html", "utf-8");
            getActivity().findViewById(R.id.layoutYazi4).setVisibility(View.VISIBLE);
        }
        if (day.getData(Day.TIMES.YAZI5_BASLIK) != null) {
            updated = true;
            TextView tvYazi5Baslik = getActivity().findViewById(R.id.tvYazi5Baslik);
            tvYazi5Baslik.setText(Html.fromHtml(day.getData(Day.TIMES.YAZI5_BASLIK)));
            WebView wvYazi5Metin = getActivity().findViewById(R.id.wvYazi5Metin);
            wvYazi5Metin.loadData("<html><head><style type=\"text/css\">body{background-color:transparent; color:424242; font-size:18; margin: 0; padding: 0;}</style></head><body>" + day.getData(Day.TIMES.YAZI5_METIN) + "</body></html>", "text/html", "utf-8");
            getActivity().findViewById(R.id.layoutYazi5).setVisibility(View.VISIBLE);
        }
    }
}
