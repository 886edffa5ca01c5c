/*
 * Edits one product row of the item table through a form. onCreate applies the saved theme before
 * inflating the layout, reads the intent extras into the fields and the category state, and only
 * then fills the spinner. The photo is held as text in photoBase64, which the picker callback,
 * loadPhoto and the photo dialog all write and saveProduct stores in the image column. catId,
 * catName and colorId start from the extras and are replaced by the spinner's selection at save
 * time. Saving writes through a writable database and then finishes the activity.
 */
package com.solviren.lite;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * Product form. With the extra update set it fills the fields from the extras and the photo from
 * the row of "id", and saving updates that row; otherwise saving inserts a new row. The category is
 * chosen from the category table, and its catid, name and colorid are stored with the product.
 */
public class AddEditActivity extends AppCompatActivity {

    /**
     * Assigned by loadPhoto and again by saveProduct, which closes it after writing.
     */
    SQLiteDatabase database;
    PriceListDatabase dbHelper;
    SharedPreferences preferences;
    /**
     * Rows from getCategories, each read here by the keys catid, name and colorid. Spinner
     * positions index this list directly, so it must stay in the order loadCategories sorted it
     * into.
     */
    ArrayList<HashMap<String, String>> categories;
    EditText nameInput, sizeWeightInput, quantityInput, costInput, saleInput, upcInput, descriptionInput;
    Spinner categorySpinner;
    ImageView photoView;
    Button saveButton;
    /**
     * itemId is set only in update mode, so it is null when inserting. The three category strings
     * hold the extras until saveProduct overwrites them from the spinner.
     */
    String themeName, itemId, catId, catName, colorId;
    /**
     * The photo as Base64 text, the way DisplayActivity reads the image column; null means none.
     */
    String photoBase64 = null;
    /**
     * From the update extra, defaulting to false. It selects the edit title and prefill in
     * onCreate, and update versus insert in saveProduct.
     */
    boolean update;

    /**
     * Registered in a field initializer, before the activity starts. A null uri (cancelled pick)
     * keeps the current photo.
     */
    ActivityResultLauncher<String> pickImageLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri imageUri) {
                    if (imageUri != null) {
                        try {
                            InputStream stream = getContentResolver().openInputStream(imageUri);
                            // decodeStream returns null for content it cannot decode as an image,
                            // which leaves the current photo as it was.
                            Bitmap picked = BitmapFactory.decodeStream(stream);
                            stream.close();
                            if (picked != null) {
                                // Scaled to at most 600 pixels high before encoding, so the stored
                                // text stays small. For example, a 3000x4000 photo becomes
                                // 450x600.
                                Bitmap scaled = scaleBitmap(picked, 600);
                                photoBase64 = encodeBitmapToBase64(scaled);
                                photoView.setImageBitmap(scaled);
                            }
                        } catch (Exception e) {
                            // Any failure to open or decode the image is only logged, and the form
                            // keeps its previous photo.
                            Log.e("PHOTO", "Could not read the picked image", e);
                        }
                    }
                }
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // When the preference is missing it falls back to the dark label, so the first run gets
        // the dark theme.
        themeName = preferences.getString("theme_info", getString(R.string.lbl_dark));

        // setTheme has to run before setContentView, or the inflated views would not take this
        // theme.
        setTheme(themeName.equals(getString(R.string.lbl_dark)) ? R.style.AppTheme : R.style.AppThemeLight);
        setContentView(R.layout.addedit_activity);

        dbHelper = new PriceListDatabase(this);
        nameInput = findViewById(R.id.et_name);
        sizeWeightInput = findViewById(R.id.et_sizeweight);
        quantityInput = findViewById(R.id.et_quantity);
        costInput = findViewById(R.id.et_cost);
        saleInput = findViewById(R.id.et_sale);
        upcInput = findViewById(R.id.et_upc);
        descriptionInput = findViewById(R.id.et_description);
        categorySpinner = findViewById(R.id.spinner_category);
        photoView = findViewById(R.id.iv_photo);
        saveButton = findViewById(R.id.btn_save);

        update = getIntent().getBooleanExtra("update", false);
        catId = getIntent().getStringExtra("catid");
        catName = getIntent().getStringExtra("catname");
        colorId = getIntent().getStringExtra("colorid");

        if (update) {
            setTitle(getString(R.string.addedit_title_edit));
            itemId = getIntent().getStringExtra("id");
            nameInput.setText(getIntent().getStringExtra("name"));
            sizeWeightInput.setText(getIntent().getStringExtra("sizeweight"));
            quantityInput.setText(getIntent().getStringExtra("quantity"));
            costInput.setText(getIntent().getStringExtra("cost"));
            saleInput.setText(getIntent().getStringExtra("sale"));
            upcInput.setText(getIntent().getStringExtra("upc"));
            descriptionInput.setText(getIntent().getStringExtra("description"));
            // Must run after itemId is read, because the query matches on it.
            loadPhoto();
        } else {
            setTitle(getString(R.string.addedit_title_add));
        }

        // Runs after catId is read from the extras, so the spinner can preselect that category.
        loadCategories();

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no photo, a tap opens the image picker. With a photo, it opens the
                // full-size dialog, where the photo can be deleted.
                if (photoBase64 == null) {
                    pickImageLauncher.launch("image/*");
                } else {
                    showPhotoDialog();
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveProduct();
            }
        });
    }

    /**
     * Fills the spinner with the categories sorted by name and selects the one of the catid extra.
     */
    private void loadCategories() {
        // Sorted just below, because the adapter and the save step both map spinner positions
        // straight onto this list.
        categories = dbHelper.getCategories(null);

        Collections.sort(categories, new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> first, HashMap<String, String> second) {
                // Lowercasing both names makes the order case-insensitive, so "apple" sorts before
                // "Banana".
                return first.get("name").toLowerCase().compareTo(second.get("name").toLowerCase());
            }
        });

        // Each spinner entry shows only the name value of its row.
        SimpleAdapter categoryAdapter = new SimpleAdapter(this, categories,
                android.R.layout.simple_spinner_item, new String[]{"name"}, new int[]{android.R.id.text1});
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(categoryAdapter);

        // When no row matches, as with a null catId on insert, the spinner stays at its default
        // first entry.
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).get("catid").equals(catId)) {
                categorySpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Reads the stored photo of the edited row. Like DisplayActivity, text of 10 characters or
     * fewer counts as no photo.
     */
    private void loadPhoto() {
        database = dbHelper.getReadableDatabase();
        // Only the image column is queried, because the other fields were already filled from the
        // extras.
        Cursor cursor = database.rawQuery("SELECT image FROM " + PriceListDatabase.itemTable + " WHERE id = ?",
                new String[]{itemId});
        if (cursor.moveToFirst()) {
            String base64 = cursor.getString(0);
            if (base64 != null && base64.length() > 10) {
                byte[] imageAsBytes = Base64.decode(base64, Base64.DEFAULT);
                photoView.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
                // Keeps the stored text as it is rather than re-encoding it, so saving without
                // touching the photo writes the same value back.
                photoBase64 = base64;
            }
        }
        cursor.close();
    }

    /**
     * Shows the photo full size; the delete button removes it from the form.
     */
    public void showPhotoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View photoDialog = getLayoutInflater().inflate(R.layout.photo_dialog, null);
        Button deleteButton = photoDialog.findViewById(R.id.btn_deletephoto);
        ImageView fullPhoto = photoDialog.findViewById(R.id.iv_photo_dlog);
        // Reuses the drawable already shown in the form instead of decoding the text again.
        fullPhoto.setImageDrawable(photoView.getDrawable());
        builder.setView(photoDialog);
        final AlertDialog dialog = builder.create();
        dialog.show();
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text makes the next save write null to image and makes the next tap
                // on the photo open the picker.
                photoBase64 = null;
                photoView.setImageResource(android.R.drawable.ic_menu_camera);
                dialog.dismiss();
            }
        });
    }

    /**
     * Refuses an empty name. An empty cost or sale is stored as 0. The date text says Created or
     * Updated with the time, and dateadded/dateupdated hold the same time in seconds.
     */
    private void saveProduct() {
        String name = nameInput.getText().toString().trim();
        // The check runs after trim, so a name made only of spaces is refused too.
        if (name.length() < 1) {
            Toast.makeText(this, "Please enter product name", Toast.LENGTH_SHORT).show();
            return;
        }

        int position = categorySpinner.getSelectedItemPosition();
        // Guards against an out-of-range position, such as -1 when the list is empty. In that case
        // the category values from the extras are kept.
        if (position >= 0 && position < categories.size()) {
            catId = categories.get(position).get("catid");
            catName = categories.get(position).get("name");
            colorId = categories.get(position).get("colorid");
        }

        String cost = costInput.getText().toString().trim();
        String sale = saleInput.getText().toString().trim();

        // A single Calendar reading feeds both the display text and the seconds, so the two always
        // agree.
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        long seconds = cal.getTimeInMillis() / 1000L;
        // Formats day/month/two-digit year, followed by a 12-hour time with an AM/PM marker.
        String dateText = DateFormat.format("dd/MM/yy hh:mm a", cal).toString();

        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("sizeweight", sizeWeightInput.getText().toString().trim());
        values.put("quantity", quantityInput.getText().toString().trim());
        values.put("cost", cost.length() < 1 ? "0" : cost);
        values.put("sale", sale.length() < 1 ? "0" : sale);
        values.put("catid", catId);
        values.put("catname", catName);
        values.put("colorid", colorId);
        values.put("upc", upcInput.getText().toString().trim());
        values.put("description", descriptionInput.getText().toString().trim());
        // Null when there is no photo, so an update clears the stored image.
        values.put("image", photoBase64);

        database = dbHelper.getWritableDatabase();
        // An update moves only dateupdated and leaves dateadded as it was. An insert sets both to
        // the same second.
        if (update) {
            values.put("date", "Updated: " + dateText);
            values.put("dateupdated", seconds);
            // Matches on the id extra. If no row has that id, nothing is written and no error is
            // shown.
            database.update(PriceListDatabase.itemTable, values, "id = ?", new String[]{itemId});
        } else {
            values.put("date", "Created: " + dateText);
            values.put("dateadded", seconds);
            values.put("dateupdated", seconds);
            database.insert(PriceListDatabase.itemTable, null, values);
        }
        database.close();
        // DisplayActivity reloads the list in onResume.
        finish();
    }

    private String encodeBitmapToBase64(Bitmap imageBitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Encodes as JPEG at quality 90. JPEG keeps no alpha channel, so any transparency in the
        // picked image is lost.
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Keeps the aspect ratio; a bitmap no taller than targetHeight is returned as it is.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int targetHeight) {
        if (bitmap.getHeight() <= targetHeight) return bitmap;
        // The width follows the original aspect ratio and is truncated to an int. For example,
        // 1000x1500 scaled to height 600 gives 600 * (1000 / 1500) = 400 wide.
        int targetWidth = (int) (targetHeight * ((float) bitmap.getWidth() / bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
    }
}
