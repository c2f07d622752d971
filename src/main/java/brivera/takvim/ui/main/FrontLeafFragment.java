/*
 * Shows one calendar day as a scrollable page: header texts, a table of prayer times, and a
 * countdown from the time now in effect to the next one. onActivityCreated finds the views in the
 * activity and wires the show-all toggle and the long-press share actions. updateUI(Day) then
 * rebuilds everything and stores the day, so the toggle and the share handlers can reuse it. While
 * the table is rebuilt, createTableRow records the active row in fields, and the highlight step
 * reads them afterwards. updateUI must run before the toggle or a long press uses day, and
 * setNavigationListener must be called before the scroll view reports a page change.
 */
package brivera.takvim.ui.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import brivera.takvim.R;
import brivera.takvim.Utils;
import brivera.takvim.models.Day;
import brivera.takvim.models.PrayerTime;
import brivera.takvim.ui.setup.SetupViewModel;
import brivera.takvim.widgets.NScrollView;

/**
 * Registers itself as the scroll view's NavigationListener and passes each page event on to the
 * listener given by the host, so the page itself keeps no paging state.
 */
public class FrontLeafFragment extends Fragment implements NScrollView.NavigationListener{

    private SetupViewModel mViewModel;
    private NScrollView scrollFrontLeaf;
    /**
     * The outer receiver of page events; the onNextPage and onPrevPage relays call it without a
     * null check.
     */
    private NScrollView.NavigationListener navigationListener;
    TableLayout tableLayout;
    /**
     * Views of the row built with is_active true, kept so updateUI can colour them after the whole
     * table is built; if several rows are built as active, the last one wins.
     */
    private TextView tvActiveLabel = null, tvActiveClock = null;
    private TableRow activeTableRow = null;
    /**
     * The last Day passed to updateUI, reused by the show-all button to redraw and by the share
     * handlers to date the shared text.
     */
    private Day day;

    private Button btnShowAll = null;
    /**
     * When true, every time in the day's map gets a row, whatever the per-key preferences say, and
     * the countdown and the "yesterday" lookups pick optional neighbouring times instead of
     * skipping them.
     */
    private boolean show_all;

    SharedPreferences sharedPreferences;

    /**
     * These three flags make sure each group header (yesterday, today, tomorrow) is inserted at
     * most once per table rebuild; updateUI resets them before the loop.
     */
    private boolean group_added_today;
    private boolean group_added_yesterday;
    private boolean group_added_tomorrow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework attaches the returned view to
        // container itself.
        return inflater.inflate(R.layout.front_leaf_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Runs after onCreateView, so the inflated layout is already in the activity hierarchy
        // when the lookups below run.
        super.onActivityCreated(savedInstanceState);
        mViewModel = ViewModelProviders.of(this).get(SetupViewModel.class);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Views are found through the activity rather than the fragment's own view, so these ids
        // must be unique in the activity's whole hierarchy.
        scrollFrontLeaf = getActivity().findViewById(R.id.scrollFrontLeaf);
        // From here on, swipe navigation in the scroll view reaches onNextPage and onPrevPage of
        // this fragment.
        scrollFrontLeaf.setNavigationListener(this);
        tableLayout = getActivity().findViewById(R.id.tableLayout);
        btnShowAll = getActivity().findViewById(R.id.btnShowAll);

        // The button toggles the filter and redraws the cached day at once; its label always names
        // the other mode, the one a further tap would switch to.
        btnShowAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_all = !show_all;
                if (show_all) {
                    btnShowAll.setText(R.string.show_selected_only);
                }else{
                    btnShowAll.setText(R.string.show_all_times);
                }
                // Redraws with the stored day, so at least one updateUI call must have stored a
                // day before the button is tapped.
                updateUI(day);
            }
        });

        // A long press shares the status text. The message is the subject line, the current text,
        // a blank line, then the day's date, the app name and the store link joined with " - ".
        final TextView tvEzaniDurum = getActivity().findViewById(R.id.tvEzaniDurum);
        tvEzaniDurum.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String subject = getString(R.string.ezani_durum) ;

                String text = subject + "\n" + tvEzaniDurum.getText() + "\n\n" + day.getDDMMYYYY() +
                    " - " + getString(R.string.app_name) + " - " + getString(R.string.app_play_url);

                Utils.share(getContext(), subject, text, subject, true);
                // Returning false leaves the long click unconsumed, so other handlers on the view
                // still receive it.
                return false;
            }
        });

        // Same share pattern as above, applied to the saying of the day: subject line, text, then
        // date, app name and link.
        final TextView tvGununSozu = getActivity().findViewById(R.id.tvGununSozu);
        tvGununSozu.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String subject = getString(R.string.gunun_sozu);

                String text = subject + "\n" + tvGununSozu.getText() + "\n\n" + day.getDDMMYYYY() +
                    " - " + getString(R.string.app_name) + " - " + getString(R.string.app_play_url);

                Utils.share(getContext(), subject, text, subject, true);
                return false;
            }
        });

        // Same share pattern again, for the event of the day; each handler reads its TextView at
        // the moment of the press, so it shares what updateUI last wrote.
        final TextView tvGununOlayi = getActivity().findViewById(R.id.tvGununOlayi);
        tvGununOlayi.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String subject = getString(R.string.gunun_olayi);

                String text = subject + "\n" + tvGununOlayi.getText() + "\n\n" + day.getDDMMYYYY() +
                    " - " + getString(R.string.app_name) + " - " + getString(R.string.app_play_url);

                Utils.share(getContext(), subject, text, subject, true);
                return false;
            }
        });
    }

    /**
     * Must be set before the scroll view fires a page event, because the two relays below
     * dereference it directly.
     */
    public void setNavigationListener(NScrollView.NavigationListener navigationListener){
        this.navigationListener = navigationListener;
    }

    @Override
    public void onNextPage(){
        // Pure relay: the fragment adds no logic of its own, so paging behaviour belongs to the
        // host's listener.
        navigationListener.onNextPage();
    }

    @Override
    public void onPrevPage(){
        navigationListener.onPrevPage();
    }

    /**
     * Fills an inflated prayer-time row and returns the same view. When is_active is true, it also
     * stores the row's views in the active fields for the later highlight.
     */
    public View createTableRow(View view, PrayerTime pt, final boolean is_active){
        final TextView tvLabel = view.findViewById(R.id.tvLabel);
        final TextView tvClock = view.findViewById(R.id.tvClock);

        tvLabel.setGravity(Gravity.CENTER_VERTICAL);
        // The label is resolved by using the time's key as a string resource name; a key such as
        // "ogle" loads R.string.ogle, so every key needs a matching string resource.
        tvLabel.setText(getResources().getIdentifier(pt.getKey(), "string" , getActivity().getPackageName()));
        tvClock.setText(pt.getTime());

        // Works on copies, so zeroing the time of day does not change the calendars held by pt.
        Calendar dt1 = (Calendar) pt.getDate().clone();
        Calendar dt2 = (Calendar) pt.getDT().clone();

        // After both are cut to midnight only the dates remain. For example, a row dated the 5th
        // whose time falls at 00:30 on the 6th gives dt1 < dt2 and gets the icon.
        Utils.resetTime(dt1);
        Utils.resetTime(dt2);

        // Mark times that fall on a later day than the row's date
        if(dt1.compareTo(dt2) < 0){
            tvLabel.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_transferor,0,0,0);
        }

        final TableRow rowPrayerTime = view.findViewById(R.id.rowPrayerTime);
        rowPrayerTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            }
        });

        // Only the active row is remembered; earlier captures are simply overwritten, and updateUI
        // clears these fields before each rebuild.
        if(is_active){
            this.tvActiveLabel = tvLabel;
            this.tvActiveClock = tvClock;
            this.activeTableRow = rowPrayerTime;
        }

        return view;
    }

    /**
     * Fills a group header row (yesterday, today or tomorrow) with its caption and returns the
     * same view.
     */
    public View createTableRowGroup(View view, String text){
        final TextView tvGroup = view.findViewById(R.id.tvGroup);
        tvGroup.setText(text);
        return view;
    }

    /**
     * Rebuilds the whole page for day: header texts, table rows, highlight and countdown. It does
     * nothing if the fragment is not attached, because every view lookup below goes through
     * getActivity().
     */
    public void updateUI(Day day) {
        if(getActivity() == null) return;
        this.day = day;

        // Today means the day of month and the month both match the current calendar; only then
        // are the yesterday lookups, the highlight and the countdown used.
        boolean is_today = (day.getDayOfMonth() == Calendar.getInstance().get(Calendar.DAY_OF_MONTH) &&
                            day.getCalNow().get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH)
        );

        // City and province come from default preferences and fall back to empty strings, which
        // leaves just ", " in place of ":city_name".
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String city_name = settings.getString("city_name", "");
        String city_province = settings.getString("city_province", "");
        ((TextView) getActivity().findViewById(R.id.tvLocation)).setText(getString(R.string.prayer_times_for_city).replace(":city_name", city_name + ", " + city_province));

        ((TextView) getActivity().findViewById(R.id.tvHicriSemsi)).setText(getString(R.string.hicri_semsi) + ": " +  day.getData("hicri_semsi"));
        ((TextView) getActivity().findViewById(R.id.tvRumi)).setText(getString(R.string.rumi) + ": " +  day.getData("rumi"));

        ((TextView) getActivity().findViewById(R.id.tvHizirKasim)).setText(day.getData("hizir_kasim"));
        ((TextView) getActivity().findViewById(R.id.tvHicriTarih)).setText(day.getData("hicri_tarih"));

        ((TextView) getActivity().findViewById(R.id.tvDayNumber)).setText(String.valueOf(day.getDayOfMonth()));
        ((TextView) getActivity().findViewById(R.id.tvMonth)).setText(day.getMonthName() + " " + String.valueOf(day.getCalNow().get(Calendar.YEAR)));
        ((TextView) getActivity().findViewById(R.id.tvDayName)).setText(day.getDayOfWeek());

        ((TextView) getActivity().findViewById(R.id.tvEzaniDurum)).setText(Html.fromHtml(day.getData("gun_durumu")) + " - " + Html.fromHtml(day.getData("ezani_durum")));
        ((TextView) getActivity().findViewById(R.id.tvGununSozu)).setText(Html.fromHtml(day.getData("gunun_sozu")));
        ((TextView) getActivity().findViewById(R.id.tvGununOlayi)).setText(Html.fromHtml(day.getData("gunun_olayi")));

        ((ImageView) getActivity().findViewById(R.id.imgStar1)).setImageResource(R.drawable.star_white);
        ((ImageView) getActivity().findViewById(R.id.imgStar2)).setImageResource(R.drawable.star_white);
        ((ImageView) getActivity().findViewById(R.id.imgStar3)).setImageResource(R.drawable.star_white);
        ((ImageView) getActivity().findViewById(R.id.imgStar4)).setImageResource(R.drawable.star_white);
        ((ImageView) getActivity().findViewById(R.id.imgStar5)).setImageResource(R.drawable.star_white);
        ((ImageView) getActivity().findViewById(R.id.imgStar6)).setImageResource(R.drawable.star_white);

        // The countdown views are shown only for today; the hour view may be hidden again further
        // down when the hour count is zero.
        if(is_today) {
            getActivity().findViewById(R.id.tvRemainingTimeHour).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.tvRemainingTimeMinute).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.tvRemainingTimeSecond).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.tvRemainingTimeText).setVisibility(View.VISIBLE);
        }else {
            getActivity().findViewById(R.id.tvRemainingTimeHour).setVisibility(View.GONE);
            getActivity().findViewById(R.id.tvRemainingTimeMinute).setVisibility(View.GONE);
            getActivity().findViewById(R.id.tvRemainingTimeSecond).setVisibility(View.GONE);
            getActivity().findViewById(R.id.tvRemainingTimeText).setVisibility(View.GONE);
        }

        // Rows are added in the map's iteration order, and since it is a LinkedHashMap that order
        // is the order in which Day filled it.
        LinkedHashMap<String, PrayerTime> hm = day.getPrayerTimes(false);
        View tableRow;

        // Cleared so that a highlight from the previous render cannot point at views that
        // removeAllViews is about to drop.
        tvActiveLabel = null;
        tvActiveClock = null;
        activeTableRow = null;

        this.group_added_yesterday = false;
        this.group_added_today = false;
        this.group_added_tomorrow = false;

        // The table is rebuilt from scratch on every call, including each show-all toggle.
        tableLayout.removeAllViews();

        // When the day has no map, nothing below runs: the table stays empty and the countdown
        // texts keep their earlier values.
        if(hm != null){
            // The time currently in effect. A yesterday branch may set it, and each entered time
            // in the loop then overwrites it, so the last entered entry in map order wins.
            PrayerTime which_pt = null;
            for (Map.Entry<String, PrayerTime> entry: hm.entrySet()) {
                PrayerTime pt = entry.getValue();

                PrayerTime tmp_pt;
                // An entry whose getKey2 differs from the day's own entry of the same key is
                // treated as yesterday's (see the trailing comment). The row before it from
                // yesterday is geceyarisi when teheccud is shown, otherwise yatsi.
                if(is_today && pt.getKey().equals("teheccud") && (!pt.getKey2().equals(day.getPrayerTime("teheccud").getKey2()))){ //Time for yesterday's teheccud prayer?
                    if (show_all || settings.getBoolean(pt.getKey() + "_home_screen", false)) {
                        tmp_pt = day.getYesterday().getPrayerTime("geceyarisi");
                    } else {
                        tmp_pt = day.getYesterday().getPrayerTime("yatsi");
                    }
                    // Skipped if that earlier time already has its own entry in the map, so it is
                    // not listed twice.
                    if (hm.get(tmp_pt.getKey2()) == null) {
                        // Now lies between yesterday's earlier time and this teheccud, so that
                        // earlier time is in effect. It gets a yesterday header and an active row.
                        if (day.getCalNow().compareTo(tmp_pt.getDT()) >= 0 && (day.getCalNow().compareTo(pt.getDT()) < 0)) {
                            tableRow = getLayoutInflater().inflate(R.layout.listview_item_prayer_time_group, null, false);
                            tableLayout.addView(createTableRowGroup(tableRow, getString(R.string.times_of_yesterday)));
                            this.group_added_yesterday = true;

                            tableRow = getLayoutInflater().inflate(R.layout.listview_item_prayer_time, null, false);
                            tableLayout.addView(createTableRow(tableRow, tmp_pt, true));
                            which_pt = tmp_pt;
                        } else {
                            // Otherwise, fall back to the dawn boundary: seher if it has a time
                            // when show_all, else imsak.
                            PrayerTime dawn_pt;
                            if (show_all) {
                                dawn_pt = day.getPrayerTime("seher");
                                if (dawn_pt.getDT() == null) {
                                    dawn_pt = day.getPrayerTime("imsak");
                                }
                            } else {
                                dawn_pt = day.getPrayerTime("imsak");
                            }
                            // This fallback only applies when teheccud is hidden and already past.
                            // For example, with a hidden teheccud at 03:00 and imsak at 04:30, a
                            // view at 03:40 still shows yesterday's yatsi as the active row.
                            if (day.getCalNow().compareTo(pt.getDT()) >= 0 && !show_all && !settings.getBoolean(pt.getKey() + "_home_screen", false)) {
                                if (day.getCalNow().compareTo(dawn_pt.getDT()) < 0) { //If it is past midnight and before today's dawn!
                                    tableRow = getLayoutInflater().inflate(R.layout.listview_item_prayer_time_group, null, false);
                                    tableLayout.addView(createTableRowGroup(tableRow, getString(R.string.times_of_yesterday)));
                                    this.group_added_yesterday = true;

                                    tableRow = getLayoutInflater().inflate(R.layout.listview_item_prayer_time, null, false);
                                    tableLayout.addView(createTableRow(tableRow, tmp_pt, true));
                                    which_pt = tmp_pt;
                                }
                            }
                        }
                    }
                } else if(is_today && pt.getKey().equals("geceyarisi") && (!pt.getKey2().equals(day.getPrayerTime("geceyarisi").getKey2()))){ //Time for yesterday's midnight prayer?
                    // Yesterday's geceyarisi: the earlier row is isaisani when geceyarisi is
                    // shown, else yatsi, and it is added under the same window and duplicate rules
                    // as the teheccud case.
                    if (show_all || settings.getBoolean(pt.getKey() + "_home_screen", false)) {
                        tmp_pt = day.getYesterday().getPrayerTime("isaisani");
                    } else {
                        tmp_pt = day.getYesterday().getPrayerTime("yatsi");
                    }
                    if (hm.get(tmp_pt.getKey2()) == null && day.getCalNow().compareTo(tmp_pt.getDT()) >= 0 && (day.getCalNow().compareTo(pt.getDT()) < 0)) {
                        tableRow = getLayoutInflater().inflate(R.layout.listview_item_prayer_time_group, null, false);
                        tableLayout.addView(createTableRowGroup(tableRow, getString(R.string.times_of_yesterday)));
                        this.group_added_yesterday = true;

                        tableRow = getLayoutInflater().inflate(R.layout.listview_item_prayer_time, null, false);
                        tableLayout.addView(createTableRow(tableRow, tmp_pt, true));
                        which_pt = tmp_pt;
                    }
                } else if(is_today && pt.getKey().equals("isaisani") && (!pt.getKey2().equals(day.getPrayerTime("isaisani").getKey2()))){ //Time for yesterday's isaisani prayer?
                    // Yesterday's isaisani always looks back to yesterday's yatsi, whatever the
                    // filters say.
                    tmp_pt = day.getYesterday().getPrayerTime("yatsi");
                    if (hm.get(tmp_pt.getKey2()) == null && day.getCalNow().compareTo(tmp_pt.getDT()) >= 0 && (day.getCalNow().compareTo(pt.getDT()) < 0)) {
                        tableRow = getLayoutInflater().inflate(R.layout.listview_item_prayer_time_group, null, false);
                        tableLayout.addView(createTableRowGroup(tableRow, getString(R.string.times_of_yesterday)));
                        this.group_added_yesterday = true;

                        tableRow = getLayoutInflater().inflate(R.layout.listview_item_prayer_time, null, false);
                        tableLayout.addView(createTableRow(tableRow, tmp_pt, true));
                        which_pt = tmp_pt;
                    }
                } else if(is_today && pt.getKey().equals("yatsi") && (!pt.getKey2().equals(day.getPrayerTime("yatsi").getKey2()))){ //Time for yesterday's yatsi prayer?
                    // Yesterday's yatsi looks back to istibak when yatsi is shown, otherwise to
                    // aksam.
                    if (show_all || settings.getBoolean(pt.getKey() + "_home_screen", false)) {
                        tmp_pt = day.getYesterday().getPrayerTime("istibak");
                    } else {
                        tmp_pt = day.getYesterday().getPrayerTime("aksam");
                    }
                    if (hm.get(tmp_pt.getKey2()) == null && day.getCalNow().compareTo(tmp_pt.getDT()) >= 0 && (day.getCalNow().compareTo(pt.getDT()) < 0)) {
                        tableRow = getLayoutInflater().inflate(R.layout.listview_item_prayer_time_group, null, false);
                        tableLayout.addView(createTableRowGroup(tableRow, getString(R.string.times_of_yesterday)));
                        this.group_added_yesterday = true;

                        tableRow = getLayoutInflater().inflate(R.layout.listview_item_prayer_time, null, false);
                        tableLayout.addView(createTableRow(tableRow, tmp_pt, true));
                        which_pt = tmp_pt;
                    }
                } else if(is_today && pt.getKey().equals("istibak") && (!pt.getKey2().equals(day.getPrayerTime("istibak").getKey2()))){ //Time for yesterday's istibak prayer?
                    // Yesterday's istibak always looks back to yesterday's aksam.
                    tmp_pt = day.getYesterday().getPrayerTime("aksam");
                    if (hm.get(tmp_pt.getKey2()) == null && day.getCalNow().compareTo(tmp_pt.getDT()) >= 0 && (day.getCalNow().compareTo(pt.getDT()) < 0)) {
                        tableRow = getLayoutInflater().inflate(R.layout.listview_item_prayer_time_group, null, false);
                        tableLayout.addView(createTableRowGroup(tableRow, getString(R.string.times_of_yesterday)));
                        this.group_added_yesterday = true;

                        tableRow = getLayoutInflater().inflate(R.layout.listview_item_prayer_time, null, false);
                        tableLayout.addView(createTableRow(tableRow, tmp_pt, true));
                        which_pt = tmp_pt;
                    }
                }


                // Once a yesterday header exists, a today header follows it once, so the rows
                // after it fall under today. Without a yesterday group, no today header is added.
                if(this.group_added_yesterday && !this.group_added_today){
                    tableRow = getLayoutInflater().inflate(R.layout.listview_item_prayer_time_group, null, false);
                    tableLayout.addView(createTableRowGroup(tableRow, getString(R.string.times_of_today)));
                    this.group_added_today = true;
                }

                // Set even when the row ends up hidden, so the countdown can start from a time
                // that has no visible row.
                if(pt.isEntered()) which_pt = pt;

                // A row is shown when show_all is on, when the time is basic, or when the
                // preference "<key>_home_screen" is true, e.g. "israk_home_screen".
                if (show_all || pt.isBasic() || settings.getBoolean(pt.getKey() + "_home_screen", false)) {
                    // The tomorrow header goes before the first shown row whose clock time falls
                    // on a different day of month than its date and that belongs to this day's
                    // date id. For example, a date of the 5th with a time at 00:40 on the 6th gets
                    // the header.
                    if(!this.group_added_tomorrow && pt.getDate().get(Calendar.DAY_OF_MONTH)!= pt.getDT().get(Calendar.DAY_OF_MONTH) && day.get_date_id() == pt.get_date_id()){
                        tableRow = getLayoutInflater().inflate(R.layout.listview_item_prayer_time_group, null, false);
                        tableLayout.addView(createTableRowGroup(tableRow, getString(R.string.times_of_tomorrow)));
                        this.group_added_tomorrow = true;
                    }

                    tableRow = getLayoutInflater().inflate(R.layout.listview_item_prayer_time, null, false);
                    // The row is built as active exactly when its time is entered, which feeds the
                    // active fields used just below.
                    tableLayout.addView(createTableRow(tableRow, pt, pt.isEntered()));
                }

            }

            // The highlight is applied only for today and only if some row was built as active.
            if(activeTableRow != null && is_today){
                tvActiveLabel.setTextColor(getResources().getColor(R.color.which_prayer_time_color));
                tvActiveClock.setTextColor(getResources().getColor(R.color.which_prayer_time_color));
                activeTableRow.setBackgroundColor(getResources().getColor(R.color.which_prayer_time_bg));
            }

            // Stays null unless a branch below matches which_pt's key; in that case the countdown
            // texts keep their old values.
            long[] remaining_time = null;
            Calendar countdown_which_pt_dt;

            // Maps the time in effect to the next one, setting both the label and the target. When
            // the preference for which_pt's own key (not the target's) or show_all is on, the next
            // optional time is the target; otherwise the chain skips ahead. For example, gunes
            // with its preference off counts down to ogle.
            if(which_pt != null && is_today) {
                TextView tvRemainingTimeText = getActivity().findViewById(R.id.tvRemainingTimeText);
                // seher, imsak and sabah always count to imsak, sabah and gunes in that order,
                // whatever the filters say.
                if (which_pt.getKey().equals("seher")) { // If it is the beginning of dawn?
                    tvRemainingTimeText.setText(getString(R.string.imsaka));
                    countdown_which_pt_dt = day.getPrayerTime("imsak").getDT();
                    remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                }else if (which_pt.getKey().equals("imsak")) { // If it is dawn?
                    tvRemainingTimeText.setText(getString(R.string.sabaha));
                    countdown_which_pt_dt = day.getPrayerTime("sabah").getDT();
                    remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                } else if (which_pt.getKey().equals("sabah")) { // Will sunrise happen?
                    tvRemainingTimeText.setText(getString(R.string.gunese));
                    countdown_which_pt_dt = day.getPrayerTime("gunes").getDT();
                    remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                } else if (which_pt.getKey().equals("gunes")) { // Sunrise over?
                    // After gunes the target is israk when gunes is shown, else ogle, the next
                    // basic time.
                    if (show_all || settings.getBoolean(which_pt.getKey() + "_home_screen", false)) {
                        tvRemainingTimeText.setText(getString(R.string.israka));
                        countdown_which_pt_dt = day.getPrayerTime("israk").getDT();
                        remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                    }else {
                        tvRemainingTimeText.setText(getString(R.string.ogleye));
                        countdown_which_pt_dt = day.getPrayerTime("ogle").getDT();
                        remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                    }
                } else if (which_pt.getKey().equals("israk")) { // israk over?
                    // israk leads to dahve when shown, otherwise straight to ogle.
                    if (show_all || settings.getBoolean(which_pt.getKey() + "_home_screen", false)) {
                        tvRemainingTimeText.setText(getString(R.string.dahveye));
                        countdown_which_pt_dt = day.getPrayerTime("dahve").getDT();
                        remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                    }else{
                        tvRemainingTimeText.setText(getString(R.string.ogleye));
                        countdown_which_pt_dt = day.getPrayerTime("ogle").getDT();
                        remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                    }
                } else if (which_pt.getKey().equals("dahve")) {
                    // dahve and kible both lead to kerahet when shown, else to ogle.
                    if (show_all || settings.getBoolean(which_pt.getKey() + "_home_screen", false)) {
                        tvRemainingTimeText.setText(getString(R.string.kerahete));
                        countdown_which_pt_dt = day.getPrayerTime("kerahet").getDT();
                        remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                    }else{
                        tvRemainingTimeText.setText(getString(R.string.ogleye));
                        countdown_which_pt_dt = day.getPrayerTime("ogle").getDT();
                        remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                    }
                } else if (which_pt.getKey().equals("kible")) {
                    if (show_all || settings.getBoolean(which_pt.getKey() + "_home_screen", false)) {
                        tvRemainingTimeText.setText(getString(R.string.kerahete));
                        countdown_which_pt_dt = day.getPrayerTime("kerahet").getDT();
                        remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                    }else{
                        tvRemainingTimeText.setText(getString(R.string.ogleye));
                        countdown_which_pt_dt = day.getPrayerTime("ogle").getDT();
                        remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                    }
                } else if (which_pt.getKey().equals("kerahet")) {
                    // kerahet, and ogle after it, have a single successor each and ignore the
                    // filters.
                    tvRemainingTimeText.setText(getString(R.string.ogleye));
                    countdown_which_pt_dt = day.getPrayerTime("ogle").getDT();
                    remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                } else if (which_pt.getKey().equals("ogle")) { // noon
                    tvRemainingTimeText.setText(getString(R.string.ikindiye));
                    countdown_which_pt_dt = day.getPrayerTime("ikindi").getDT();
                    remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                } else if (which_pt.getKey().equals("ikindi")) { // Is the afternoon prayers over?
                    // ikindi leads to asrisani when shown, else aksam; asrisani in turn leads to
                    // isfirar or aksam.
                    if (show_all || settings.getBoolean(which_pt.getKey() + "_home_screen", false)) {
                        tvRemainingTimeText.setText(getString(R.string.asrisaniye));
                        countdown_which_pt_dt = day.getPrayerTime("asrisani").getDT();
                        remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                    }else{
                        tvRemainingTimeText.setText(getString(R.string.aksama));
                        countdown_which_pt_dt = day.getPrayerTime("aksam").getDT();
                        remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                    }
                } else if (which_pt.getKey().equals("asrisani")) { // Will 2nd afternoon prayers be over soon?
                    if (show_all || settings.getBoolean(which_pt.getKey() + "_home_screen", false)) {
                        tvRemainingTimeText.setText(getString(R.string.isfirara));
                        countdown_which_pt_dt = day.getPrayerTime("isfirar").getDT();
                        remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                    }else{
                        tvRemainingTimeText.setText(getString(R.string.aksama));
                        countdown_which_pt_dt = day.getPrayerTime("aksam").getDT();
                        remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                    }
                } else if (which_pt.getKey().equals("isfirar")) {
                    // isfirar always counts down to aksam.
                    tvRemainingTimeText.setText(getString(R.string.aksama));
                    countdown_which_pt_dt = day.getPrayerTime("aksam").getDT();
                    remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                } else if (which_pt.getKey().equals("aksam")) { // If it's evening?
                    // aksam leads to istibak when shown, else yatsi.
                    if (show_all || settings.getBoolean(which_pt.getKey() + "_home_screen", false)) {
                        tvRemainingTimeText.setText(getString(R.string.istibaka));
                        countdown_which_pt_dt = day.getPrayerTime("istibak").getDT();
                        remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                    }else{
                        tvRemainingTimeText.setText(getString(R.string.yatsiya));
                        countdown_which_pt_dt = day.getPrayerTime("yatsi").getDT();
                        remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                    }
                } else if (which_pt.getKey().equals("istibak")) {
                    tvRemainingTimeText.setText(getString(R.string.yatsiya));
                    // If the entry in effect is yesterday's istibak, the target is yesterday's
                    // yatsi, which is still ahead after midnight; otherwise it is today's yatsi.
                    if(day.getPrayerTime("istibak").getKey2() != which_pt.getKey2()){ //If yesterday and today's ishtibaq times are different
                        countdown_which_pt_dt = day.getYesterday().getPrayerTime("yatsi").getDT();
                        remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                    }else{
                        countdown_which_pt_dt = day.getPrayerTime("yatsi").getDT();
                        remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                    }
                } else if (which_pt.getKey().equals("yatsi")) { // Is the night call of prayer coming?
                    // When shown, yatsi leads to isaisani, taken from yesterday when the yatsi in
                    // effect is yesterday's.
                    if (show_all || settings.getBoolean(which_pt.getKey() + "_home_screen", false)) {
                        tvRemainingTimeText.setText(getString(R.string.isaisaniye));
                        if(day.getPrayerTime("yatsi").getKey2() != which_pt.getKey2()){ //If yesterday and today's yatsi prayers are different
                            countdown_which_pt_dt = day.getYesterday().getPrayerTime("isaisani").getDT();
                            remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                        }else{
                            countdown_which_pt_dt = day.getPrayerTime("isaisani").getDT();
                            remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                        }
                    }else{
                        tvRemainingTimeText.setText(getString(R.string.imsaka));
                        // With the following night times hidden, the next shown time is imsak:
                        // today's after yesterday's yatsi, else tomorrow's.
                        if (!day.getPrayerTime("yatsi").getKey2().equals(which_pt.getKey2())) {
                            countdown_which_pt_dt = day.getPrayerTime("imsak").getDT();
                        } else {
                            countdown_which_pt_dt = day.getTomorrow().getPrayerTime("imsak").getDT();
                        }
                        remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                    }
                } else if (which_pt.getKey().equals("isaisani")) {
                    // isaisani leads to geceyarisi when shown, taken from yesterday for
                    // yesterday's isaisani. Otherwise it counts to imsak, today's after
                    // yesterday's isaisani or tomorrow's after today's.
                    if (show_all || settings.getBoolean(which_pt.getKey() + "_home_screen", false)) {
                        tvRemainingTimeText.setText(getString(R.string.geceyarisina));
                        if(day.getPrayerTime("isaisani").getKey2() != which_pt.getKey2()){ //If yesterday and today's isaisani times are different
                            countdown_which_pt_dt = day.getYesterday().getPrayerTime("geceyarisi").getDT();
                            remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                        }else{
                            countdown_which_pt_dt = day.getPrayerTime("geceyarisi").getDT();
                            remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                        }
                    }else{
                        tvRemainingTimeText.setText(getString(R.string.imsaka));
                        if (!day.getPrayerTime("isaisani").getKey2().equals(which_pt.getKey2())) { // yesterday's isaisani is followed by today's imsak
                            countdown_which_pt_dt = day.getPrayerTime("imsak").getDT();
                        } else {
                            countdown_which_pt_dt = day.getTomorrow().getPrayerTime("imsak").getDT();
                        }
                        remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                    }
                } else if (which_pt.getKey().equals("geceyarisi")) {
                    // geceyarisi leads to teheccud when shown, taken from yesterday for
                    // yesterday's entry; otherwise it counts to imsak, picked the same way as for
                    // isaisani.
                    if (show_all || settings.getBoolean(which_pt.getKey() + "_home_screen", false)) {
                        tvRemainingTimeText.setText(getString(R.string.teheccude));
                        if (day.getPrayerTime("geceyarisi").getKey2() != which_pt.getKey2()) { //If yesterday and today's midnight times are different
                            countdown_which_pt_dt = day.getYesterday().getPrayerTime("teheccud").getDT();
                            remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                        } else {
                            countdown_which_pt_dt = day.getPrayerTime("teheccud").getDT();
                            remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                        }
                    }else{
                        tvRemainingTimeText.setText(getString(R.string.imsaka));
                        if (!day.getPrayerTime("geceyarisi").getKey2().equals(which_pt.getKey2())) { // yesterday's geceyarisi is followed by today's imsak
                            countdown_which_pt_dt = day.getPrayerTime("imsak").getDT();
                        } else {
                            countdown_which_pt_dt = day.getTomorrow().getPrayerTime("imsak").getDT();
                        }
                        remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                    }
                } else if (which_pt.getKey().equals("teheccud")) {
                    // teheccud leads to seher when shown. After yesterday's teheccud the next
                    // seher is today's, after today's it is tomorrow's.
                    if (show_all || settings.getBoolean(which_pt.getKey() + "_home_screen", false)) {
                        tvRemainingTimeText.setText(getString(R.string.sehere));
                        if (day.getPrayerTime("teheccud").getKey2() != which_pt.getKey2()) { //If yesterday and today's teheccud times are different
                            countdown_which_pt_dt = day.getPrayerTime("seher").getDT();
                            remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                        } else {
                            countdown_which_pt_dt = day.getTomorrow().getPrayerTime("seher").getDT();
                            remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                        }
                    }else{
                        tvRemainingTimeText.setText(getString(R.string.imsaka));
                        if (!day.getPrayerTime("teheccud").getKey2().equals(which_pt.getKey2())) { // yesterday's teheccud is followed by today's imsak
                            countdown_which_pt_dt = day.getPrayerTime("imsak").getDT();
                        } else {
                            countdown_which_pt_dt = day.getTomorrow().getPrayerTime("imsak").getDT();
                        }
                        remaining_time = day.getRemainingTime(countdown_which_pt_dt);
                    }
                }
            }

            // remaining_time holds hours, minutes and seconds at indexes 0, 1 and 2. For example,
            // [0, 12, 5] hides the hour view and shows "12" and "5" with the min and s units;
            // minutes and seconds are shown even when zero.
            if(remaining_time != null){
                TextView tvRemainingTimeHour = getActivity().findViewById(R.id.tvRemainingTimeHour);

                if(remaining_time[0] != 0){
                    tvRemainingTimeHour.setVisibility(View.VISIBLE);
                    tvRemainingTimeHour.setText(String.valueOf(remaining_time[0]) + " " + getString(R.string.h));
                }else{
                    tvRemainingTimeHour.setVisibility(View.GONE);
                }

                ((TextView) getActivity().findViewById(R.id.tvRemainingTimeMinute)).setText(String.valueOf(remaining_time[1]) + " " + getString(R.string.min));
                ((TextView) getActivity().findViewById(R.id.tvRemainingTimeSecond)).setText(String.valueOf(remaining_time[2]) + " " + getString(R.string.s));
            }
        }
    }
}
