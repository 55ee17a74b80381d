/*
 * An adapter delegate that claims FileItem entries and shows each one in the dialog_list_row
 * layout with a database icon, the file name, its last-modified time and its size in kilobytes.
 * The time and size are read from the item's File on every bind, so they reflect the file system
 * when the row is drawn. A tap passes the item and its position to the OnListItemClickListener
 * given to the constructor, as in DirectoryItemDelegate.
 */
package ru.bellania.trainnote.adapters.delegate;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hannesdorfmann.adapterdelegates4.AdapterDelegate;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.adapters.OnListItemClickListener;
import ru.bellania.trainnote.model.delegatemodel.DisplayableItem;
import ru.bellania.trainnote.model.delegatemodel.FileItem;

public class FileItemDelegate extends AdapterDelegate<List<DisplayableItem>> {
    private LayoutInflater inflater;
    private OnListItemClickListener onClickListener;

    public FileItemDelegate(Activity activity, OnListItemClickListener onClickListener) {
        inflater = activity.getLayoutInflater();
        this.onClickListener = onClickListener;
    }

    @Override
    protected boolean isForViewType(@NonNull List<DisplayableItem> items, int position) {
        return items.get(position) instanceof FileItem;
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.dialog_list_row, parent, false);
        return new FileListViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(@NonNull List<DisplayableItem> items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads) {
        FileListViewHolder viewHolder = (FileListViewHolder) holder;
        viewHolder.icon.setImageResource(R.drawable.ic_database_24);
        final FileItem item = (FileItem) items.get(position);
        // File.lastModified returns 0 for a file that does not exist, so such a row shows the
        // start of the epoch.
        Date date = new Date(item.getFile().lastModified());
        // The formatter is created on every bind. Month names follow the default locale, and the
        // dot after the month is a literal character in the pattern.
        DateFormat df = new SimpleDateFormat("dd MMM. yyyy, HH:mm:ss", Locale.getDefault());
        String dateString = df.format(date);
        // Integer division truncates: 1500 bytes show as 1 KB, and anything under 1024 bytes shows
        // as 0 KB, as does a missing file, whose length is 0.
        int fileSizeInKB = (int) (item.getFile().length() / 1024);
        viewHolder.textView.setText(item.getName());
        viewHolder.dateText.setText(dateString);
        viewHolder.sizeText.setText(fileSizeInKB + " KB");
        // The listener is called without a null check, so it must be set before rows can be
        // tapped.
        viewHolder.itemView.setOnClickListener(v -> onClickListener.itemClick(item, position));
    }

    private class FileListViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView textView;
        TextView dateText;
        TextView sizeText;

        FileListViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon_dialog);
            textView = itemView.findViewById(R.id.text_dialog);
            dateText = itemView.findViewById(R.id.text_date);
            sizeText = itemView.findViewById(R.id.text_file_size);
        }
    }
}
