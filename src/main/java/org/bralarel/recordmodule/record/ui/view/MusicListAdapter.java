/*
 * Lists a placeholder row followed by the given tracks and reports the bean of any clicked row,
 * null for the placeholder.
 */
package org.bralarel.recordmodule.record.ui.view;

import android.view.*;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.*;

import org.bralarel.recordmodule.R;
import org.bralarel.recordmodule.record.bean.MusicBean;

public class MusicListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<MusicBean> mData = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;

    public void setNewData(List<MusicBean> data) {
        mData.clear();
        // The null entry at position 0 is the no-music row, so track positions are shifted by one.
        mData.add(null);
        mData.addAll(data);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // ViewHolder is abstract, hence the empty subclass; the item layout's root must be a
        // TextView for the cast in onBindViewHolder.
        return new RecyclerView.ViewHolder(View.inflate(parent.getContext(), R.layout.item_music, null)) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MusicBean musicBean = mData.get(position);
        ((TextView) holder.itemView).setText(musicBean == null ? "无音乐" : musicBean.getName());
        // The click listener must be set before any row is clicked.
        holder.itemView.setOnClickListener(v -> mOnItemClickListener.onItemClick(musicBean));
    }

    @Override
    public int getItemCount() { return mData.size(); }

    public interface OnItemClickListener {
        void onItemClick(MusicBean musicBean);
    }
}
