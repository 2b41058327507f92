/*
 * Builds a venue from a JSON object. The inherited hydrate runs first, then ModelManager fills the
 * photo, opening-time and survey lists, the coordinates are parsed from strings, and map logos
 * fall back to alternate keys. The accessors pick between alternative fields, and getLocation
 * wraps the coordinates in an Android Location.
 */
package uk.co.calreno.letyano.models.SurveyModels;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.models.BaseModel;

public class Venue extends BaseModel {

    public Integer id;
    public String name;
    public String venue_name;
    public String logo;
    public String venue_logo;
    public String address;
    public Integer venue_type_id;
    public VenueType venue_type;
    public ArrayList<Photos> photos;

    public String postcode;
    public String phone;

    public double latitude;
    public double longitude;

    public String logo_50;
    public String logo_100;
    
    public ArrayList<OpeningTime> opening_times = new ArrayList<>();
    public ArrayList<OpeningTimeException> opening_time_exceptions = new ArrayList<>();
    public String description;

    public List<SurveyMaster> app_surveys = new ArrayList<>();
    
    /**
     * Each call returns a new Location with an empty provider string and only latitude and
     * longitude set.
     */
    public Location getLocation(){
    	Location location = new Location("");
    	location.setLatitude(latitude);
    	location.setLongitude(longitude);
    	
    	return location;
    }
    
    /**
     * Falls back to venue_name when name is null or empty; the result can still be null.
     */
    public String getName(){
    	if(name != null && name.length() != 0){
    		return name;
    	}
    	
    	return venue_name;
    }
    
    /**
     * Uses logo_50 when it is non-empty, otherwise a fixed default pin image URL.
     */
    public String getLogoForMap(){
    	if(logo_50 != null && logo_50.length() != 0){
    		return logo_50;
    	}
    	
    	return "http://venue-maps.example/images/icon-map-pin.png";
    }
    
    /**
     * Same fallback as getLogoForMap, but for logo_100.
     */
    public String getLargeLogoForMap(){
        if(logo_100 != null && logo_100.length() != 0){
            return logo_100;
        }
        
        return "http://venue-maps.example/images/icon-map-pin.png";
    }

    public Venue(JSONObject in) throws JSONException, IllegalAccessException {

        // hydrate runs first, so the assignments below replace anything it set for these fields.
        hydrate(in);

        ModelManager<Photos> photosModelManager = new ModelManager<Photos>();
        photos = photosModelManager.hydrateArray(in, "photos", Photos.class);
        
        ModelManager<OpeningTime> openingTimeModelManager = new ModelManager<OpeningTime>();
        opening_times = openingTimeModelManager.hydrateArray(in, "opening_times", OpeningTime.class);


        ModelManager<SurveyMaster> surveyModelManager = new ModelManager<>();

        app_surveys = surveyModelManager.hydrateArray(in, "app_surveys", SurveyMaster.class);

        // Missing keys throw JSONException; non-numeric text throws the unchecked
        // NumberFormatException.
        latitude = Double.parseDouble(in.getString("latitude"));
        longitude = Double.parseDouble(in.getString("longitude"));
        
        // Both logos are copied only when logo_50 is still empty; getString throws if
        // venue_logo_100 is absent.
        if((logo_50 == null || logo_50.length() == 0) && in.has("venue_logo_50")){
        	logo_50 = in.getString("venue_logo_50");
        	logo_100 = in.getString("venue_logo_100");
        }
    }

}
