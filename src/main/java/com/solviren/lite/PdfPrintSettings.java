/*
 * Lets the user choose one of five PDF header styles: "default", "custom", "logoonly", "textonly"
 * or "none". The user can also set a logo, a title and a subtitle. onCreate loads the saved values
 * from default preferences, and setupView applies the saved style and checks the matching radio
 * button. onRbClicked switches the style through applyHeaderType, which shows only the inputs that
 * style uses. A logo picked through the GetContent launcher is scaled to 100 px high and kept as
 * Base64 PNG text. onSaveClick checks what the chosen style needs, and saveSettings then writes
 * everything to preferences and also returns it to the caller as result extras.
 */
package com.solviren.lite;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;

public class PdfPrintSettings extends AppCompatActivity {

    LinearLayout customizeLayout;
    RadioButton defaultRadio,customRadio,logoOnlyRadio,textOnlyRadio,noneRadio;
    Button saveButton;
    RelativeLayout logoLayout,subtitleLayout;
    ImageView logoImageView;
    TextInputLayout titleInputLayout,subtitleInputLayout;
    AutoCompleteTextView titleEditText,subtitleEditText;
    /**
     * logoBase64 is what onSaveClick checks and savedLogo is what saveSettings writes; both are
     * set together, either when a logo is picked or when a saved one is restored in
     * applyHeaderType.
     */
    String logoBase64,theme,selectedHeader,headerType,savedLogo,savedTitle,savedSubtitle;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Registered in a field initializer, so it exists before the activity starts, which
     * registerForActivityResult requires.
     */
    ActivityResultLauncher<String> pickImageLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri imageUri) {
                    // A null URI means the picker was cancelled, so the current logo is kept.
                    if(imageUri != null) {
                        logoImageView.setImageURI(imageUri);
                        // setImageURI decodes the picked image, and its bitmap is read back from
                        // the view's drawable for scaling.
                        Bitmap pickedBitmap = ((BitmapDrawable) logoImageView.getDrawable()).getBitmap();
                        Bitmap scaledBitmap = scaleBitmap(pickedBitmap, 100);
                        savedLogo = encodeBitmapToBase64(scaledBitmap);
                    }
                }
            });

    private void onLogoLayoutClick(View view) {
        // The permission check runs only on API 23 to 29; on older versions and from Android 11
        // on, the picker opens directly.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (!hasStoragePermission()) {
                requestStoragePermission();
            } else {
                openImagePicker();
            }
        } else {
            openImagePicker();
        }
    }

    private void onSaveClick(View view) {

        // Each style matches at most one of these branches. "default" and "none" save without
        // checks, and an unrecognised value saves nothing.
        if(selectedHeader.equals("default") || selectedHeader.equals("none")){
            saveSettings();
        }

        if(selectedHeader.equals("custom")) {
            if (logoBase64 == null) {
                Toast toast = Toast.makeText(this, "Please choose logo", Toast.LENGTH_SHORT);
                toast.show();
            } else {
                // A title made only of spaces trims to length 0 and is rejected like an empty one.
                if (titleEditText.getText() == null || titleEditText.getText().toString().trim().length() < 1) {
                    Toast toast = Toast.makeText(this, "Please enter title", Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    saveSettings();
                }
            }
        }

        if(selectedHeader.equals("logoonly")){
            if(logoBase64 == null){
                Toast toast = Toast.makeText(this,"Please choose logo",Toast.LENGTH_SHORT);
                toast.show();
            }else{
                saveSettings();
            }
        }

        if(selectedHeader.equals("textonly")){
            if (titleEditText.getText() == null || titleEditText.getText().toString().trim().length() < 1) {
                Toast toast = Toast.makeText(this, "Please enter title", Toast.LENGTH_SHORT);
                toast.show();
            } else {
                saveSettings();
            }
        }
    }

    /**
     * All fields are stored whatever the style, so a title entered earlier is kept even when
     * "none" is saved. finish() follows setResult, so the caller receives these extras right away.
     */
    public void saveSettings() {
        prefsEditor = prefs.edit();
        prefsEditor.putString("pdf_logo", savedLogo);
        prefsEditor.putString("pdf_title", titleEditText.getText().toString());
        prefsEditor.putString("pdf_subtitle", subtitleEditText.getText().toString());
        prefsEditor.putString("pdf_header", selectedHeader);
        prefsEditor.apply();

        Intent returnIntent = new Intent();
        returnIntent.putExtra("logo_data", savedLogo);
        returnIntent.putExtra("title", titleEditText.getText().toString());
        returnIntent.putExtra("subtitle", subtitleEditText.getText().toString());
        returnIntent.putExtra("header", selectedHeader);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 102);
    }

    private boolean hasStoragePermission() {
        // From Android 11 on this asks about all-files access; onLogoLayoutClick calls it only
        // below that level, so from there only the READ_EXTERNAL_STORAGE branch runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect. Base64.DEFAULT output contains line
     * breaks, which the DEFAULT decode in applyHeaderType accepts. The method also sets logoBase64
     * as a side effect.
     */
    private String encodeBitmapToBase64(Bitmap imageBitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        logoBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
        return logoBase64;
    }

    public Bitmap scaleBitmap(Bitmap bitmap, int targetHeight) {
        // Keeps the aspect ratio: a 400x200 bitmap with targetHeight 100 gives 100 * (400/200) =
        // 200, so it is scaled to 200x100. The cast to int truncates any fraction.
        int targetWidth = (int) (targetHeight * ((float) bitmap.getWidth() / bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
    }

    /**
     * Hides all four inputs first and then shows only what the style uses, so "default" and "none"
     * leave them all hidden. Each call also restores the values loaded in onCreate, so if a saved
     * title exists, switching styles replaces text typed since.
     */
    public void applyHeaderType(String headerType){
        selectedHeader = headerType;
        customizeLayout.setVisibility(View.GONE);
        logoLayout.setVisibility(View.GONE);
        titleInputLayout.setVisibility(View.GONE);
        subtitleLayout.setVisibility(View.GONE);

        if(savedLogo != null){
            byte[] savedLogobytes = Base64.decode(savedLogo, Base64.DEFAULT);
            Bitmap savedLogoBitmap = BitmapFactory.decodeByteArray(savedLogobytes, 0, savedLogobytes.length);
            logoImageView.setImageBitmap(savedLogoBitmap);
            logoBase64 = savedLogo;
        }
        if(savedTitle != null){
            // With hint animation off, the label is already floated when setText fills the field,
            // instead of animating over the saved text.
            titleInputLayout.setHintAnimationEnabled(false);
            titleEditText.setText(savedTitle);
        }
        if(savedSubtitle != null){
            subtitleInputLayout.setHintAnimationEnabled(false);
            subtitleEditText.setText(savedSubtitle);
        }
        if(headerType.equals("custom")){
            customizeLayout.setVisibility(View.VISIBLE);
            logoLayout.setVisibility(View.VISIBLE);
            titleInputLayout.setVisibility(View.VISIBLE);
            subtitleLayout.setVisibility(View.VISIBLE);
        }
        if(headerType.equals("logoonly")){
            customizeLayout.setVisibility(View.VISIBLE);
            logoLayout.setVisibility(View.VISIBLE);
        }
        if(headerType.equals("textonly")){
            customizeLayout.setVisibility(View.VISIBLE);
            titleInputLayout.setVisibility(View.VISIBLE);
            subtitleLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setupView() {
        applyHeaderType(headerType);
        // A stored style that is not one of the five leaves every radio button unchecked.
        switch (headerType) {
            case "default":
                defaultRadio.setChecked(true);
                break;
            case "custom":
                customRadio.setChecked(true);
                break;
            case "logoonly":
                logoOnlyRadio.setChecked(true);
                break;
            case "textonly":
                textOnlyRadio.setChecked(true);
                break;
            case "none":
                noneRadio.setChecked(true);
                break;
        }
        logoLayout.setOnClickListener(this::onLogoLayoutClick);
        saveButton.setOnClickListener(this::onSaveClick);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        theme = prefs.getString("theme_info", getString(R.string.lbl_dark));
        this.setTheme(theme.equals(getString(R.string.lbl_dark)) ? R.style.AppTheme : R.style.AppThemeLight);
        setContentView(R.layout.activity_pdfprintsettings);
        saveButton = findViewById(R.id.btnSave);
        logoLayout = findViewById(R.id.rl_logo);
        logoImageView = findViewById(R.id.iv_logo);
        titleInputLayout = findViewById(R.id.text_input_title);
        subtitleInputLayout = findViewById(R.id.text_input_subtitle);
        subtitleLayout = findViewById(R.id.rl_subtitle);
        customizeLayout = findViewById(R.id.ll_customize);
        titleEditText = findViewById(R.id.et_title);
        subtitleEditText = findViewById(R.id.et_subtitle);
        defaultRadio = findViewById(R.id.rb_default);
        customRadio = findViewById(R.id.rb_custom);
        logoOnlyRadio = findViewById(R.id.rb_logoonly);
        textOnlyRadio = findViewById(R.id.rb_textonly);
        noneRadio = findViewById(R.id.rb_none);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults are "default" for the style and null for everything else; null means
        // applyHeaderType restores nothing for that field.
        headerType = prefs.getString("pdf_header","default");
        savedLogo = prefs.getString("pdf_logo",null);
        savedTitle = prefs.getString("pdf_title",null);
        savedSubtitle = prefs.getString("pdf_subtitle",null);
        setupView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onRbClicked(View view) {
        // Gets the clicked RadioButton and acts only when it is now checked, so a click on one
        // that is already checked just reapplies the same style.
        boolean checked = ((RadioButton) view).isChecked();
        switch(view.getId()) {
            case R.id.rb_default:
                if (checked)
                    // default
                    applyHeaderType("default");
                break;
            case R.id.rb_custom:
                if (checked)
                    // custom
                    applyHeaderType("custom");
                break;
            case R.id.rb_logoonly:
                if (checked)
                    // logo only
                    applyHeaderType("logoonly");
                break;
            case R.id.rb_textonly:
                if (checked)
                    // text only
                    applyHeaderType("textonly");
                break;
            case R.id.rb_none:
                if (checked)
                    // none
                    applyHeaderType("none");
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 102:
                // Only READ_EXTERNAL_STORAGE is requested with code 102, so grantResults[0] is its
                // result; an empty array (an interrupted request) counts as a denial.
                if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
                    openImagePicker();
                } else {
                    Toast.makeText(this, "Please allow this app to access photos, media and files on your device",Toast.LENGTH_SHORT).show();
                }
                break;
            default:super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void openImagePicker() {
        // The GetContent contract shows only images; the chosen URI, or null on cancel, goes to
        // the pickImageLauncher callback.
        pickImageLauncher.launch("image/*");
    }

}
