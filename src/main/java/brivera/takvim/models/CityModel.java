package brivera.takvim.models;

/**
 * One city of a city search: the data server's ID, the country it is listed under, its province
 * and its name.
 */
public class CityModel {
    private int id;
    private String country;
    private String province;
    private String name;

    public CityModel(int id, String country, String province, String name) {
        this.id = id;
        this.country = country;
        this.province = province;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getName() {
        return name;
    }
}
