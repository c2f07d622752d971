package dataserver;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.SunnahTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.chrono.HijrahDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the app's data server (which cannot be reached here), used by the tests and the
 * start command. It serves {@code /XMLservis.php} and {@code /XMLservis.v2.php} alike; the query
 * parameter {@code tip} selects the answer:
 * <ul>
 * <li>{@code tip=SehirBul&SearchName=X}: the cities from {@code cities.csv} whose name contains X,
 * grouped by country;</li>
 * <li>{@code tip=konum&latitude=..&longitude=..&radius=..}: the nearest city within radius km;</li>
 * <li>{@code tip=vakit&baslangic=..&bitis=..&cityID=..}: the prayer times of each day, computed
 * with adhan (Muslim World League angles) in the city's own time zone;</li>
 * <li>{@code tip=takvim&baslangic=..&bitis=..}: the calendar dates of each day and the day's texts
 * from {@code texts.txt}.</li>
 * </ul>
 * The times that are not astronomical are plain offsets: seher = imsak - 20 min, sabah = imsak + 40,
 * israk = gunes + 45, dahve = ogle - 90, kible = ogle - 60, kerahet = ogle - 45,
 * isfirar = aksam - 45, istibak = aksam + 30, isaisani = yatsi + 45.
 * Anything else is answered with HTTP 400.
 */
public class DataServer {

    private static final Locale TR = Locale.forLanguageTag("tr");
    private static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HH:mm");
    private static final String[] HIJRI_MONTHS = {"Muharrem", "Safer", "Rebiülevvel", "Rebiülahir",
            "Cemaziyelevvel", "Cemaziyelahir", "Recep", "Şaban", "Ramazan", "Şevval", "Zilkade", "Zilhicce"};
    private static final String[] SOLAR_MONTHS = {"Ferverdin", "Ordibehişt", "Hordad", "Tir", "Mordad",
            "Şehriver", "Mehr", "Aban", "Azer", "Dey", "Behmen", "Esfend"};
    private static final String[] MONTHS = {"Ocak", "Şubat", "Mart", "Nisan", "Mayıs", "Haziran", "Temmuz",
            "Ağustos", "Eylül", "Ekim", "Kasım", "Aralık"};
    private static final String[] TEXT_KEYS = {"gun_durumu", "ezani_durum", "gunun_sozu", "gunun_olayi", "isim_yemek"};

    private record City(String id, String country, String province, String name, double lat, double lon, ZoneId zone) {}

    private record Entry(Map<String, String> texts, List<String[]> articles) {}

    private final HttpServer server;
    private final List<City> cities = new ArrayList<>();
    private final List<Entry> entries = new ArrayList<>();

    private DataServer(int port) throws IOException {
        List<String> rows = readLines("cities.csv");
        for (String line : rows.subList(1, rows.size())) {
            String[] f = line.split(",");
            cities.add(new City(f[0], f[1], f[2], f[3], Double.parseDouble(f[4]), Double.parseDouble(f[5]), ZoneId.of(f[6])));
        }
        Entry entry = new Entry(new HashMap<>(), new ArrayList<>());
        for (String line : readLines("texts.txt")) {
            if (line.equals("---")) {
                entries.add(entry);
                entry = new Entry(new HashMap<>(), new ArrayList<>());
            } else if (line.startsWith("yazi:")) {
                String[] parts = line.substring(5).split("\\|", 2);
                entry.articles().add(new String[] {parts[0].trim(), parts[1].trim()});
            } else {
                int colon = line.indexOf(':');
                entry.texts().put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        entries.add(entry);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
    }

    public static DataServer start(int port) throws IOException {
        DataServer dataServer = new DataServer(port);
        dataServer.server.start();
        return dataServer;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        DataServer dataServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println(dataServer.getUrl());
        Thread.currentThread().join();
    }

    /** The non-empty lines of a resource next to this class, without comment lines. */
    private static List<String> readLines(String name) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                DataServer.class.getResourceAsStream(name), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    lines.add(line.strip());
                }
            }
        }
        return lines;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String raw = exchange.getRequestURI().getRawQuery();
        String body = null;
        try {
            Map<String, String> q = new HashMap<>();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            if (path.equals("/XMLservis.php") || path.equals("/XMLservis.v2.php")) {
                String tip = q.getOrDefault("tip", "");
                if (tip.equals("SehirBul")) {
                    body = findCities(q.get("SearchName"));
                } else if (tip.equals("konum")) {
                    body = nearest(Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("longitude")),
                            Double.parseDouble(q.get("radius")));
                } else if (tip.equals("vakit")) {
                    body = times(LocalDate.parse(q.get("baslangic")), LocalDate.parse(q.get("bitis")), q.get("cityID"));
                } else if (tip.equals("takvim")) {
                    body = calendar(LocalDate.parse(q.get("baslangic")), LocalDate.parse(q.get("bitis")));
                }
            }
        } catch (RuntimeException e) {
            body = null;
        }
        byte[] bytes = (body == null ? "Bad request" : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body)
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body == null ? "text/plain; charset=UTF-8" : "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(body == null ? 400 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String findCities(String search) {
        String wanted = search.toLowerCase(TR);
        Map<String, StringBuilder> byCountry = new LinkedHashMap<>();
        for (City c : cities) {
            if (c.name().toLowerCase(TR).contains(wanted)) {
                byCountry.computeIfAbsent(c.country(), k -> new StringBuilder()).append("<Sehir ID=\"").append(esc(c.id()))
                        .append("\" Il=\"").append(esc(c.province())).append("\" Isim=\"").append(esc(c.name())).append("\"/>");
            }
        }
        StringBuilder sb = new StringBuilder();
        byCountry.forEach((country, list) -> sb.append("<Ulke Isim=\"").append(esc(country)).append("\">").append(list).append("</Ulke>"));
        return root("Sehirler", sb);
    }

    private String nearest(double lat, double lon, double radius) {
        City best = null;
        double bestKm = radius;
        for (City c : cities) {
            double dLat = Math.toRadians(c.lat() - lat);
            double dLon = Math.toRadians(c.lon() - lon);
            double a = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(c.lat())) * Math.pow(Math.sin(dLon / 2), 2);
            double km = 2 * 6371 * Math.asin(Math.sqrt(a));
            if (km <= bestKm) {
                best = c;
                bestKm = km;
            }
        }
        StringBuilder sb = new StringBuilder();
        if (best != null) {
            element(sb, "ID", best.id());
            element(sb, "CityNameTR", best.name());
            element(sb, "CityStateTR", best.province());
        }
        return root("Konum", sb);
    }

    private String times(LocalDate from, LocalDate to, String cityId) {
        City city = cities.stream().filter(c -> c.id().equals(cityId)).findFirst().orElse(null);
        StringBuilder sb = new StringBuilder();
        if (city == null) {
            return root("Vakitler", sb);
        }
        Coordinates coordinates = new Coordinates(city.lat(), city.lon());
        CalculationParameters shafi = CalculationMethod.MUSLIM_WORLD_LEAGUE.getParameters();
        shafi.madhab = Madhab.SHAFI;
        CalculationParameters hanafi = CalculationMethod.MUSLIM_WORLD_LEAGUE.getParameters();
        hanafi.madhab = Madhab.HANAFI;
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            DateComponents day = new DateComponents(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
            PrayerTimes pt = new PrayerTimes(coordinates, day, shafi);
            Date asrisani = new PrayerTimes(coordinates, day, hanafi).asr;
            SunnahTimes sunnah = new SunnahTimes(pt);
            ZoneId z = city.zone();
            sb.append("<vakit tarih=\"").append(d).append("\">");
            element(sb, "seher", hhmm(pt.fajr, -20, z));
            element(sb, "imsak", hhmm(pt.fajr, 0, z));
            element(sb, "sabah", hhmm(pt.fajr, 40, z));
            element(sb, "gunes", hhmm(pt.sunrise, 0, z));
            element(sb, "israk", hhmm(pt.sunrise, 45, z));
            element(sb, "dahve", hhmm(pt.dhuhr, -90, z));
            element(sb, "kerahet", hhmm(pt.dhuhr, -45, z));
            element(sb, "ogle", hhmm(pt.dhuhr, 0, z));
            element(sb, "ikindi", hhmm(pt.asr, 0, z));
            element(sb, "asrisani", hhmm(asrisani, 0, z));
            element(sb, "isfirar", hhmm(pt.maghrib, -45, z));
            element(sb, "aksam", hhmm(pt.maghrib, 0, z));
            element(sb, "istibak", hhmm(pt.maghrib, 30, z));
            element(sb, "yatsi", hhmm(pt.isha, 0, z));
            element(sb, "isaisani", hhmm(pt.isha, 45, z));
            element(sb, "geceyarisi", hhmm(sunnah.middleOfTheNight, 0, z));
            element(sb, "teheccud", hhmm(sunnah.lastThirdOfTheNight, 0, z));
            element(sb, "kible", hhmm(pt.dhuhr, -60, z));
            sb.append("</vakit>");
        }
        return root("Vakitler", sb);
    }

    private String calendar(LocalDate from, LocalDate to) {
        StringBuilder sb = new StringBuilder();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            sb.append("<Veri>");
            element(sb, "miladi_tarih", d.toString());
            HijrahDate h = HijrahDate.from(d);
            element(sb, "hicri_tarih", h.get(ChronoField.DAY_OF_MONTH) + " "
                    + HIJRI_MONTHS[h.get(ChronoField.MONTH_OF_YEAR) - 1] + " " + h.get(ChronoField.YEAR));
            element(sb, "hicri_semsi", solarHijri(d));
            LocalDate julian = d.minusDays(13);
            element(sb, "rumi", julian.getDayOfMonth() + " " + MONTHS[julian.getMonthValue() - 1] + " " + (julian.getYear() - 584));
            element(sb, "hizir_kasim", hizirKasim(d));
            Entry e = entries.get(d.getDayOfYear() % entries.size());
            for (String key : TEXT_KEYS) {
                element(sb, key, e.texts().getOrDefault(key, ""));
            }
            for (String[] article : e.articles()) {
                sb.append("<yazi>");
                element(sb, "baslik", article[0]);
                element(sb, "metin", article[1]);
                sb.append("</yazi>");
            }
            sb.append("</Veri>");
        }
        return root("Takvim", sb);
    }

    /** Solar Hijri date: the year starts on 21 March; six months of 31 days, five of 30, then the rest. */
    private static String solarHijri(LocalDate d) {
        LocalDate start = LocalDate.of(d.getYear(), 3, 21);
        if (d.isBefore(start)) {
            start = start.minusYears(1);
        }
        int i = (int) ChronoUnit.DAYS.between(start, d);
        int month = i < 186 ? i / 31 : Math.min(6 + (i - 186) / 30, 11);
        int day = i < 186 ? i % 31 + 1 : i - 186 - (month - 6) * 30 + 1;
        return day + " " + SOLAR_MONTHS[month] + " " + (start.getYear() - 621);
    }

    /** "Hızır n" or "Kasım n": day n counted from the latest 6 May or 8 November (that day being day 1). */
    private static String hizirKasim(LocalDate d) {
        LocalDate hizir = LocalDate.of(d.getYear(), 5, 6);
        LocalDate kasim = LocalDate.of(d.getYear(), 11, 8);
        hizir = hizir.isAfter(d) ? hizir.minusYears(1) : hizir;
        kasim = kasim.isAfter(d) ? kasim.minusYears(1) : kasim;
        boolean isHizir = hizir.isAfter(kasim);
        return (isHizir ? "Hızır " : "Kasım ") + (ChronoUnit.DAYS.between(isHizir ? hizir : kasim, d) + 1);
    }

    private static String hhmm(Date time, int minutes, ZoneId zone) {
        return time.toInstant().plusSeconds(60L * minutes).atZone(zone).format(HHMM);
    }

    private static void element(StringBuilder sb, String name, String text) {
        sb.append('<').append(name).append('>').append(esc(text)).append("</").append(name).append('>');
    }

    private static String root(String name, StringBuilder content) {
        return content.length() == 0 ? "<" + name + "/>" : "<" + name + ">" + content + "</" + name + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
