/*
 * Loads DataModel's template into the editor and lists the loaded file's column titles beside it.
 * Saving writes the text back to DataModel, records it in the history and closes the screen.
 */
package ir.torlavia.smssender.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import ir.torlavia.smssender.R;
import ir.torlavia.smssender.data.DataModel;

/**
 * Edits the message template of the loaded file; its column titles are listed beside it.
 */
public class EditActivity extends AppCompatActivity {

    public static void openEditor(Context context) {
        // No extras are passed; the screen reads all it needs from DataModel's static state.
        context.startActivity(new Intent(context, EditActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        MaterialToolbar toolbar = findViewById(R.id.toolbar_edit);
        toolbar.setNavigationOnClickListener(v -> finish());

        EditText template = findViewById(R.id.et_template);
        template.setText(DataModel.getTemplate());
        // The titles are null when no file is loaded, and then the column list is left blank.
        String[] titles = DataModel.getTitles();
        ((TextView) findViewById(R.id.tv_columns)).setText(getString(R.string.editor_columns,
                titles == null ? "" : TextUtils.join(", ", titles)));

        findViewById(R.id.btn_save_template).setOnClickListener(v -> {
            // The template must be set before saveAsHistory runs, because saveAsHistory reads it
            // from DataModel; otherwise the history keeps the old text.
            DataModel.setTemplate(template.getText().toString());
            DataModel.saveAsHistory(this);
            finish();
        });
    }
}
