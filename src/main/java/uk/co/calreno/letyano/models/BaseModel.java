package uk.co.calreno.letyano.models;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the app's models. Models are Serializable so they can travel as Intent extras.
 */
public class BaseModel implements Serializable {

    public BaseModel() {
    }

    /**
     * Sets every public field whose name is a key of modelData. Numbers, booleans and strings are
     * read by field type; a field whose type is a model with a JSONObject constructor is built
     * from the nested object. Lists and maps are left to the subclass. An absent key or a JSON
     * null leaves the field as it is, and so does a value that doesn't fit the field.
     */
    protected void hydrate(JSONObject modelData) throws JSONException, IllegalAccessException {
        for (Field field : getClass().getFields()) {
            String key = field.getName();
            if (modelData.isNull(key)) {
                continue;
            }

            Class<?> type = field.getType();
            try {
                if (type == Integer.class || type == int.class) {
                    field.set(this, modelData.getInt(key));
                } else if (type == Long.class || type == long.class) {
                    field.set(this, modelData.getLong(key));
                } else if (type == Double.class || type == double.class) {
                    field.set(this, modelData.getDouble(key));
                } else if (type == Boolean.class || type == boolean.class) {
                    field.set(this, modelData.getBoolean(key));
                } else if (type == String.class) {
                    field.set(this, modelData.getString(key));
                } else if (BaseModel.class.isAssignableFrom(type)) {
                    field.set(this, type.getConstructor(JSONObject.class).newInstance(modelData.getJSONObject(key)));
                }
            } catch (Exception e) {
                // The value doesn't fit this field (or the model can't be built from it): leave it.
            }
        }
    }
}
