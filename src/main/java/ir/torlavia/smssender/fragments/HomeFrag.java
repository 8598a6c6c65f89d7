/*
 * Picks a file with the system content picker and turns the Uri into a local path with FileUtil.
 * The path goes to the host activity's loadData; the fragment itself only reads DataModel.
 * updateStatus redraws the status line and enables the edit button only while a file is loaded.
 * The host can call it again after a load.
 */
package ir.torlavia.smssender.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.File;

import ir.torlavia.smssender.R;
import ir.torlavia.smssender.activities.EditActivity;
import ir.torlavia.smssender.data.DataModel;
import ir.torlavia.smssender.util.FileUtil;

/**
 * Shows the loaded file and picks a new one. Loading is left to the activity, which must
 * implement DataLoader.
 */
public class HomeFrag extends Fragment {

    /**
     * If the host activity does not implement this, picking a file fails with a
     * ClassCastException.
     */
    public interface DataLoader {
        void loadData(String path);
    }

    private TextView tvStatus;
    private View btnEdit;

    private final ActivityResultLauncher<String> pickFile = registerForActivityResult(
            new ActivityResultContracts.GetContent(), uri -> {
                // A null uri means the picker was cancelled. The path passed on can still be null
                // if copying the document failed.
                if (uri != null) {
                    ((DataLoader) requireActivity())
                            .loadData(FileUtil.getFilePathFromContentUri(requireContext(), uri));
                }
            });

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        tvStatus = root.findViewById(R.id.tv_file_status);
        btnEdit = root.findViewById(R.id.btn_edit_template);
        root.findViewById(R.id.btn_open_file).setOnClickListener(v -> pickFile.launch("*/*"));
        btnEdit.setOnClickListener(v -> EditActivity.openEditor(requireContext()));
        updateStatus();
        return root;
    }

    /** File name, row count and number column of the loaded file. */
    public void updateStatus() {
        // Before onCreateView runs, the views are not bound, so this does nothing. onCreateView
        // calls it itself once the views exist.
        if (tvStatus == null) return;
        String path = DataModel.getPath();
        btnEdit.setEnabled(path != null);
        if (path == null) {
            tvStatus.setText(R.string.no_file_loaded);
            return;
        }
        String column = DataModel.getNumberColumn();
        // For example, contacts.csv with 120 rows and no column chosen shows contacts.csv, 120 and
        // "-".
        tvStatus.setText(getString(R.string.file_status, new File(path).getName(),
                DataModel.getRowCount(), column == null ? "-" : column));
    }
}
