/*
 * Lets the user search a remote service for a city by name and pick one of the results during
 * setup. The search button or the keyboard's search action starts a background task that fetches
 * XML. Back on the main thread, the XML is parsed into CityModel rows that fill the list. Tapping
 * a row highlights it, stores it as the adapter's selection and shows the host's Next button. Any
 * edit to the name hides Next again. The host reads the chosen city through getSelectedCity.
 */
package brivera.takvim.ui.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import brivera.takvim.HttpHandler;
import brivera.takvim.R;
import brivera.takvim.models.CityModel;

public class SetupFragmentSearchCity extends Fragment {

    private EditText etCity;
    private ListView listView;

    private List<CityModel> results;
    /**
     * The host's Next button, which this fragment hides until a city row is tapped.
     */
    private Button btnNext;
    private CityAdapter adapter;

    public SetupFragmentSearchCity(Button btnNext) {
        // Lets the host hand over its Next button before onActivityCreated, so no lookup is needed
        // on first creation.
        this.btnNext = btnNext;
    }

    /**
     * Used by the framework when it re-creates the fragment; the button is then looked up in the
     * activity.
     */
    public SetupFragmentSearchCity() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setup_fragment_search_city, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listView = getActivity().findViewById(R.id.listView);
        if (btnNext == null) btnNext = getActivity().findViewById(R.id.btnNext);
        // Next starts hidden because no city has been chosen yet.
        btnNext.setVisibility(View.INVISIBLE);

        Button btnSearch = getActivity().findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        etCity = getActivity().findViewById(R.id.etCity);
        etCity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Any edit clears the listed results and hides Next, because the rows shown no
                // longer match the typed name.
                listView.setAdapter(null);
                btnNext.setVisibility(View.INVISIBLE);
            }
            @Override
            public void afterTextChanged(Editable s) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
        etCity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handled is reported only when search actually started a request; other editor
                // actions return false and fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) return search();
                return false;
            }
        });
    }

    private boolean search() {
        String cityName = etCity.getText().toString();
        // Names shorter than two characters get a toast and no request; for example "A" has length
        // 1 and is rejected.
        if (cityName.equals("") || cityName.length() < 2) {
            Toast.makeText(getActivity(), getString(R.string.invalid_city_name), Toast.LENGTH_LONG).show();
            return false;
        }

        // An AsyncTask instance can run only once, so each search builds a new task.
        SearchTask task = new SearchTask();
        task.execute(cityName);
        return true;
    }

    /**
     * Runs on the main thread from onPostExecute. It expects Ulke elements, each with an Isim
     * attribute, holding Sehir elements with ID, Il and Isim attributes, and it builds one
     * CityModel per Sehir in document order.
     */
    private void parseXML(String xmlData) {
        List<CityModel> cities = new ArrayList<>();

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Reject DOCTYPE declarations where the parser supports it
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xmlData));
            Document doc = db.parse(is);

            NodeList countries = doc.getElementsByTagName("Ulke");

            for (int i = 0; i < countries.getLength(); i++) {
                Node country = countries.item(i);
                if (country.getNodeType() == Node.ELEMENT_NODE) {
                    Element countryElement = (Element) country;

                    // getElementsByTagName matches Sehir elements at any depth under the country,
                    // not just direct children.
                    NodeList cityNodes = countryElement.getElementsByTagName("Sehir");
                    for (int j = 0; j < cityNodes.getLength(); j++) {
                        Node cityNode = cityNodes.item(j);
                        if (cityNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element cityElement = (Element) cityNode;
                            // A missing or non-numeric ID makes parseInt throw
                            // NumberFormatException. The outer catch turns that into the retry
                            // toast, and the cities gathered so far are dropped without replacing
                            // the list.
                            CityModel cityModel = new CityModel(
                                    Integer.parseInt(cityElement.getAttribute("ID")),
                                    countryElement.getAttribute("Isim"),
                                    cityElement.getAttribute("Il"),
                                    cityElement.getAttribute("Isim")
                            );
                            cities.add(cityModel);
                        }
                    }
                }
            }

            // A fresh adapter per search also resets the selection, since selectedCity is stored
            // in the adapter.
            adapter = new CityAdapter(getContext().getApplicationContext(), cities);
            listView.setAdapter(adapter);
        } catch (Exception e) {
            // Any failure while parsing or building the list ends here, so parse errors never
            // escape to onPostExecute.
            Toast.makeText(getActivity(), getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Call only after a search has filled the list, because adapter is null until then. Returns
     * null while no row has been tapped.
     */
    public CityModel getSelectedCity() {
        return adapter.getSelectedCity();
    }

    /**
     * onPreExecute and onPostExecute run on the main thread around doInBackground, so the dialog,
     * the toasts and the list are touched from the UI thread while only the network call runs in
     * the background.
     */
    private class SearchTask extends AsyncTask<String, Void, Void> {
        private ProgressDialog progressDialog;
        private boolean loading;
        private String data;
        private boolean completed;

        @Override
        protected void onPreExecute() {
            loading = true;
            progressDialog = new ProgressDialog(getActivity());
            // The cancel listener is attached after show(); cancelling only dismisses the dialog
            // and clears loading.
            progressDialog.setCancelable(true);
            progressDialog.setTitle(getResources().getString(R.string.searching));
            progressDialog.show();
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    loading = false;
                }
            });
        }

        @Override
        protected Void doInBackground(String... args) {
            // completed is set only after makeServiceCall returns, so any exception thrown while
            // encoding or fetching leaves it false and onPostExecute shows the retry toast.
            try {
                HttpHandler sh = new HttpHandler();
                // The name is URL-encoded as UTF-8 so that spaces and non-ASCII letters survive in
                // the query string; for example, a space becomes "+".
                String url = "http://prayer-data.example/XMLservis.php?tip=SehirBul&SearchName=" + URLEncoder.encode(args[0], "UTF-8");
                data = sh.makeServiceCall(url);
                loading = false;
                completed = true;
            } catch (Exception e) {
                loading = false;
                completed = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!completed) {
                Toast.makeText(getActivity(), getString(R.string.please_try_again), Toast.LENGTH_LONG).show();
            } else {
                // If the call returned null, StringReader throws inside parseXML, which catches it
                // and shows the same retry toast.
                parseXML(data);
            }

            // Dismissal follows both branches, and parseXML catches its own exceptions, so the
            // dialog closes whether or not results appeared.
            progressDialog.dismiss();
        }
    }

    /**
     * Binds each city to a row and tracks one highlighted choice, which is also the value
     * getSelectedCity returns.
     */
    private class CityAdapter extends ArrayAdapter<CityModel> {
        /**
         * Row currently painted as selected, kept so a tap on another row can repaint it white.
         */
        private LinearLayout prevLayout;
        private Context context;
        private List<CityModel> items;
        /**
         * Compared by reference, so it matches only the CityModel objects from this adapter's own
         * list.
         */
        private CityModel selectedCity;

        public CityAdapter(Context context, List<CityModel> items) {
            super(context, R.layout.listview_item_city, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            // Returns the size of the same list passed to super, so the count matches the rows the
            // base adapter knows.
            return items.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Rows are inflated only when the list has no recycled view to reuse.
                view = getLayoutInflater().inflate(R.layout.listview_item_city, parent, false);
            }

            final CityModel city = items.get(position);

            TextView tvCityName = view.findViewById(R.id.tvCityName);
            // The row's first line joins name and province, for example "Name, Province".
            tvCityName.setText(city.getName() + ", " + city.getProvince());

            TextView tvCountry = view.findViewById(R.id.tvCountry);
            tvCountry.setText(city.getCountry());

            final LinearLayout layout = view.findViewById(R.id.layout);
            // A reused row shows the selection of the city it now holds.
            layout.setBackgroundColor(Color.parseColor(city == selectedCity ? "#bae7ff" : "#ffffff"));
            // Recycled rows move between positions, so prevLayout is re-pointed to whichever row
            // now shows the selected city. That way a later tap clears the right row.
            if (city == selectedCity) prevLayout = layout;
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Repaints the previously highlighted row white before marking this one.
                    if (prevLayout != null) prevLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                    layout.setBackgroundColor(Color.parseColor("#bae7ff"));
                    prevLayout = layout;
                    selectedCity = city;
                    // Next is made visible only here, after a city is chosen.
                    btnNext.setVisibility(View.VISIBLE);
                }
            });

            return view;
        }

        public CityModel getSelectedCity() { return selectedCity; }
    }
}
