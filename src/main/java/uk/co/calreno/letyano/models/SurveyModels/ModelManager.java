/*
 * Turns a JSON array of objects into a typed list of models by calling each model class's
 * constructor through reflection. The key-based overload finds the array inside a parent object
 * and passes it to the array overload. Question, Reward, SurveyMaster and SurveyCompleteModel use
 * this to fill their list fields, and the items keep the array's order.
 */
package uk.co.calreno.letyano.models.SurveyModels;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.models.BaseModel;

public class ModelManager<T extends BaseModel> {

    public ArrayList<T> hydrateArray(JSONObject raw_object, String key, Class<T> classType) throws JSONException {
        ArrayList<T> newModels;

        // A missing key yields an empty list rather than null, so callers can loop over the result
        // without a check. A key that is present but is not an array makes getJSONArray throw
        // JSONException.
        if (raw_object.has(key) == false) {
            Log.d("LetYaNo", "*** No key '" + key + "' - trying to inflate JSONArray");
            newModels = new ArrayList<>();
        } else {
            JSONArray rawHydrationMaterial = raw_object.getJSONArray(key);
            newModels = hydrateArray(rawHydrationMaterial, classType);
        }
        return newModels;
    }

    // Each model class is built through its JSONObject constructor.
    public ArrayList<T> hydrateArray(JSONArray rawHydrationMaterial, Class<T> classType) throws JSONException {
        ArrayList<T> newModels = new ArrayList<>();
        try {
            int fetched_items = rawHydrationMaterial.length();
            for (int i = 0; i < fetched_items; i++) {
                JSONObject rawInstantiationMaterial = rawHydrationMaterial.getJSONObject(i);
                // The class needs a public constructor that takes a JSONObject, since
                // getConstructor finds only public ones. An element that is not an object throws
                // from getJSONObject before this lookup.
                Constructor<?> constructor = classType.getConstructor(JSONObject.class);
                T newObject = (T) constructor.newInstance(rawInstantiationMaterial);
                newModels.add(newObject);
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            // A model that can't be built fails the whole array, as an element that isn't an object does.
            throw new JSONException(String.valueOf(e.getCause()));
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return newModels;
    }
}
