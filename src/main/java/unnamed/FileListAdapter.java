/*
 * List adapter for files and folders. Each row shows the name with a folder or file icon, a size
 * for files, a last-modified date, and a highlight for the selected position or any file held in
 * selectedItems. The constructor does not set the icons, DATE_FORMAT, selectionFilter or
 * selectedItems, so they must be assigned before the first getView.
 */
package unnamed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cyralix.medlist.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public final class FileListAdapter extends ArrayAdapter<File> {
    public Drawable fileIcon;
    public Drawable folderIcon;
    public static SimpleDateFormat DATE_FORMAT;

    public LinkedList history;
    public PorterDuffColorFilter selectionFilter;
    public SparseArray<File> selectedItems;

    public int selectedPosition;

    /**
     * The file's hashCode serves as its id, the same key that selectedItems is looked up by.
     */
    @Override
    public final long getItemId(int position) {
        return getItem(position).hashCode();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup view = (ViewGroup) super.getView(position, convertView, parent);
        TextView nameView = view.findViewById(R.id.text);
        TextView sizeView = view.findViewById(R.id.txt_size);
        TextView dateView = view.findViewById(R.id.txt_date);
        // The date is made visible first because a recycled row may still have it hidden from an
        // earlier directory row.
        dateView.setVisibility(View.VISIBLE);
        File file = this.getItem(position);
        if (file == null) {
            return view;
        } else {
            nameView.setText(file.getName());
            Drawable icon;
            DecimalFormat sizeFormat;
            String text;
            String unit;
            long length;
            if (file.isDirectory()) {
                // Each row gets its own drawable from the shared constant state, so the
                // hidden-file tint below does not change the shared icon.
                icon = folderIcon.getConstantState().newDrawable();
                sizeView.setText("");
                // A zero lastModified means no date is known, so the date line is hidden.
                if (file.lastModified() != 0L) {
                    text = DATE_FORMAT.format(new Date(file.lastModified()));
                    dateView.setText(text);
                } else {
                    dateView.setVisibility(View.GONE);
                }
            } else {
                icon = fileIcon.getConstantState().newDrawable();
                unit = "";
                length = file.length();
                sizeFormat = new DecimalFormat("###.#");
                float size = 0.0F;
                // The length is divided by 1024 using integer division, then divided by 1024 up to
                // twice more while it stays above 1024. For example, 5,242,880 bytes gives 5120,
                // then 5.0, which "###.#" formats as "5". Lengths up to 1024 leave size at 0.
                if (length > 1024L) {
                    size = (float) (length / 1024L);
                    float factor = 1024.0F;
                    if (size > factor) {
                        size /= factor;
                        if (size > factor) {
                            size /= factor;
                            unit = "";
                        } else {
                            unit = "";
                        }
                    } else {
                        unit = "";
                    }
                }

                text = sizeFormat.format(size);
                StringBuilder sizeText = new StringBuilder();
                sizeText.append(text);
                sizeText.append(unit);
                sizeView.setText(sizeText.toString());
                text = DATE_FORMAT.format(new Date(file.lastModified()));
                dateView.setText(text);
            }

            if (file.isHidden()) {
                // half-transparent white tint for hidden files
                PorterDuffColorFilter filter = new PorterDuffColorFilter(-2130706433, PorterDuff.Mode.SRC_ATOP);
                icon.mutate().setColorFilter(filter);
            }

            nameView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            View root = view.findViewById(R.id.root);
            Object selected = selectedItems.get(file.hashCode(), null);
            // Every branch either sets or clears the filter, because a recycled row's background
            // may still carry the highlight from another position.
            if (selected == null) {
                if (position == selectedPosition) {
                    root.getBackground().setColorFilter(selectionFilter);
                } else {
                    root.getBackground().clearColorFilter();
                }
            } else {
                root.getBackground().setColorFilter(selectionFilter);
            }

            return view;
        }
    }

    public FileListAdapter(Context context, int layoutId, int textViewId, List<File> files) {
        super(context, layoutId, textViewId, files);
    }
}
