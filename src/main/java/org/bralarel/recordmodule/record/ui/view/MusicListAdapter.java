package org.bralarel.recordmodule.record.ui.view;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.bralarel.recordmodule.R;
import org.bralarel.recordmodule.record.bean.MusicBean;

/**
 * The track list. Its first item is "no music", reported to the listener as null.
 */
public class MusicListAdapter extends RecyclerView.Adapter<MusicListAdapter.Holder> {
    private final List<MusicBean> mData = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;

    public void setNewData(List<MusicBean> data) {
        mData.clear();
        mData.add(null);
        mData.addAll(data);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder((TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        MusicBean musicBean = mData.get(position);
        holder.name.setText(musicBean == null ? "无音乐" : musicBean.getName());
        holder.name.setOnClickListener(v -> mOnItemClickListener.onItemClick(musicBean));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public interface OnItemClickListener {
        void onItemClick(MusicBean musicBean);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;

        Holder(TextView itemView) {
            super(itemView);
            name = itemView;
        }
    }
}
