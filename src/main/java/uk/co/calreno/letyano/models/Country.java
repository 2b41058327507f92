package uk.co.calreno.letyano.models;

/**
 * A country from assets/countries.json, shown by its name in the pickers.
 */
public class Country extends BaseModel {

    public String name;
    public String code;

    public Country(String displayName, String code) {
        this.name = displayName;
        this.code = code;
    }

    @Override
    public String toString() {
        return name;
    }
}
