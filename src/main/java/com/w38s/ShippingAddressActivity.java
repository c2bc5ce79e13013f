/*
 * Builds a form of six TextInputLayouts, fills the province dropdown from the JSON regional data
 * cached in the session, and replaces the city dropdown's list whenever a province is picked. On
 * save, the typed province and city texts are matched by exact name against that data, and every
 * field is checked at once. Only a complete form is written, as one row of the local
 * shipping_address table through DatabaseHelper. A failed insert shows an error toast and keeps
 * the screen open; a successful one shows a success toast and finishes.
 */
package com.w38s;

import utils.DatabaseHelper;
import utils.Toaster;

import android.content.ContentValues;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a shipping address (opened with "add" true): province and city come from the cached
 * regional data; saving inserts one shipping_address row.
 */
public class ShippingAddressActivity extends BaseActivity {
    /**
     * Parsed once in onCreate and never null afterwards; it is empty when nothing is cached or the
     * cached text doesn't parse.
     */
    private JSONArray provinces;
    private TextInputLayout nameLayout, phoneLayout, provinceLayout, cityLayout, postalLayout,
            addressLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipping_address);
        setTitle(R.string.shipping_form_title);

        nameLayout = findViewById(R.id.layout_name);
        phoneLayout = findViewById(R.id.layout_phone);
        provinceLayout = findViewById(R.id.layout_province);
        cityLayout = findViewById(R.id.layout_city);
        postalLayout = findViewById(R.id.layout_postal_code);
        addressLayout = findViewById(R.id.layout_address);
        AutoCompleteTextView provinceInput = findViewById(R.id.input_province);
        AutoCompleteTextView cityInput = findViewById(R.id.input_city);

        // Regional data: [{id, name, cities: [{id, name}]}]; none cached leaves the lists empty.
        try {
            String data = app.getRegionalData();
            // An empty cache becomes an empty list instead of a parse error.
            provinces = data.isEmpty() ? new JSONArray() : new JSONArray(data);
        } catch (JSONException e) {
            provinces = new JSONArray();
        }
        provinceInput.setAdapter(namesAdapter(provinces));
        // Typing filters the lists, so a pick is matched by its name, not by its position.
        provinceInput.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject province = find(provinces, (String) parent.getItemAtPosition(position));
            // Clears an earlier city, which may not belong to the new province; false stops the
            // dropdown from filtering on the cleared text.
            cityInput.setText("", false);
            // A province without a "cities" array, or a name that matches nothing, leaves the city
            // list empty, so save can't match any city.
            cityInput.setAdapter(namesAdapter(province != null ? province.optJSONArray("cities") : null));
        });

        findViewById(R.id.button_save).setOnClickListener(v -> save());
    }

    /**
     * Entries that aren't objects are skipped, and an entry without "name" is listed as "".
     */
    private ArrayAdapter<String> namesAdapter(JSONArray items) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                names.add(item.optString("name"));
            }
        }
        return new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names);
    }

    /**
     * The first exact, case-sensitive name match wins, so a name typed with different case matches
     * nothing; null is returned for no match or a null array.
     */
    private static JSONObject find(JSONArray items, String name) {
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && item.optString("name").equals(name)) {
                return item;
            }
        }
        return null;
    }

    private static String text(TextInputLayout layout) {
        // Trimmed, so a field holding only spaces counts as empty; a layout without an EditText
        // reads as "".
        return layout.getEditText() != null ? layout.getEditText().getText().toString().trim() : "";
    }

    /**
     * Shows the "{FIELD}" error on a field left empty (or naming no known region).
     */
    private boolean check(TextInputLayout layout, boolean filled) {
        // Passing null clears an earlier error once the field is filled; the hint supplies the
        // field's label, e.g. a hint "Phone" turns "{FIELD}" into "Phone".
        layout.setError(filled ? null : getString(R.string.field_incomplete)
                .replace("{FIELD}", String.valueOf(layout.getHint())));
        return filled;
    }

    private void save() {
        JSONObject province = find(provinces, text(provinceLayout));
        // The city is looked up only among the matched province's cities, so a city name from
        // another province fails the check.
        JSONObject city = province != null ? find(province.optJSONArray("cities"), text(cityLayout)) : null;
        // Non-short-circuit "&" marks every empty field at once.
        boolean valid = check(nameLayout, !text(nameLayout).isEmpty())
                & check(phoneLayout, !text(phoneLayout).isEmpty())
                & check(provinceLayout, province != null)
                & check(cityLayout, city != null)
                & check(postalLayout, !text(postalLayout).isEmpty())
                & check(addressLayout, !text(addressLayout).isEmpty());
        if (!valid) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("name", text(nameLayout));
        values.put("phone", text(phoneLayout));
        // The ids come from the matched JSON entries, not from the typed text; optInt gives 0 if
        // "id" is missing or not a number.
        values.put("province_id", province.optInt("id"));
        values.put("province", province.optString("name"));
        values.put("city_id", city.optInt("id"));
        values.put("city", city.optString("name"));
        values.put("postal_code", text(postalLayout));
        values.put("address", text(addressLayout));
        long rowId;
        // try-with-resources closes the helper, and its database with it, once the insert returns.
        try (DatabaseHelper helper = new DatabaseHelper(this)) {
            rowId = helper.getWritableDatabase().insert("shipping_address", null, values);
        }
        // SQLiteDatabase.insert reports failure by returning -1 instead of throwing.
        if (rowId == -1) {
            Toaster.make(context, getString(R.string.error), Toast.LENGTH_SHORT, Toaster.ERROR).show();
            return;
        }
        Toaster.make(context, getString(R.string.shipping_form_saved), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
        finish();
    }
}
