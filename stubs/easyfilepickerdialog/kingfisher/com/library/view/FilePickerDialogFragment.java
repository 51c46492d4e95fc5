// Stand-in for the easyfilepickerdialog library, which no registry serves: a dialog that lists the
// folders and the supported files of one folder, goes into a folder or up on a tap, and hands a
// tapped file to the listener as a one-element list.
package easyfilepickerdialog.kingfisher.com.library.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import easyfilepickerdialog.kingfisher.com.library.model.DialogConfig;
import easyfilepickerdialog.kingfisher.com.library.model.SupportFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FilePickerDialogFragment extends DialogFragment {

    public interface OnFilesSelectedListener {
        void onFilesSelected(List<File> files);
    }

    private DialogConfig config;
    private OnFilesSelectedListener listener;
    private File directory;
    private ArrayAdapter<File> adapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        adapter = new ArrayAdapter<File>(requireContext(), android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                File file = getItem(position);
                SupportFile type = supportFile(file);
                view.setText(file.equals(directory.getParentFile()) ? ".."
                        : file.isDirectory() ? file.getName() + "/" : file.getName());
                view.setCompoundDrawablesWithIntrinsicBounds(type == null ? 0 : type.getIconResource(), 0, 0, 0);
                return view;
            }
        };
        ListView list = new ListView(requireContext());
        list.setId(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            File file = adapter.getItem(position);
            if (file.isDirectory()) {
                showDirectory(file);
            } else {
                listener.onFilesSelected(Collections.singletonList(file));
                dismiss();
            }
        });
        Dialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(requireContext(), config.getTheme()))
                .setView(list)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        directory = new File(config.getInitialDirectory());
        fill(dialog);
        return dialog;
    }

    private void showDirectory(File folder) {
        directory = folder;
        fill(getDialog());
    }

    /** Lists the parent folder first, then the folders, then the supported files, each by name. */
    private void fill(Dialog dialog) {
        dialog.setTitle(directory.getAbsolutePath());
        List<File> folders = new ArrayList<>(), files = new ArrayList<>();
        File[] all = directory.listFiles();
        for (File file : all == null ? new File[0] : all) {
            if (file.isDirectory()) folders.add(file);
            else if (supportFile(file) != null) files.add(file);
        }
        Collections.sort(folders);
        Collections.sort(files);
        adapter.clear();
        if (directory.getParentFile() != null) adapter.add(directory.getParentFile());
        adapter.addAll(folders);
        adapter.addAll(files);
    }

    private SupportFile supportFile(File file) {
        if (file.isDirectory()) return null;
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (SupportFile type : config.getSupportFiles()) {
            if (name.endsWith(type.getExtension().toLowerCase(Locale.ROOT))) return type;
        }
        return null;
    }

    public static class Builder {

        private final FilePickerDialogFragment fragment = new FilePickerDialogFragment();

        public Builder configs(DialogConfig config) {
            fragment.config = config;
            return this;
        }

        public Builder onFilesSelected(OnFilesSelectedListener listener) {
            fragment.listener = listener;
            return this;
        }

        public FilePickerDialogFragment build() {
            return fragment;
        }
    }
}
