package nz.co.norrivio.paymypark.occupancy;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import nz.co.norrivio.paymypark.R;

/**
 * Grid of map filters, each an icon with a title that can be switched on and off. The on/off
 * state lives in the adapter, so it survives the rows being rebound.
 */
public class MapFilterAdapter extends RecyclerView.Adapter<MapFilterAdapter.ViewHolder> {

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view);
    }

    private final String[] titles;
    private final int[] imageResources;
    private final int[] checkedImageResources;
    private final boolean[] checked;
    private OnRecyclerViewItemClickListener onItemClickListener;

    /**
     * The three arrays run in parallel: filter i has titles[i], shows imageResources[i] while off
     * and checkedImageResources[i] while on. Every filter starts off.
     */
    public MapFilterAdapter(String[] titles, int[] imageResources, int[] checkedImageResources) {
        this.titles = titles;
        this.imageResources = imageResources;
        this.checkedImageResources = checkedImageResources;
        this.checked = new boolean[titles.length];
    }

    /**
     * The listener gets the tapped row's view; toggling the filter is left to it.
     */
    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_map_filter, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.title.setText(titles[position]);
        holder.showState(position, checked[position]);
        holder.itemView.setOnClickListener((View v) -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(v);
            }
        });
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView title;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_icon);
            title = itemView.findViewById(R.id.tv_title);
        }

        public boolean isChecked() {
            return checked[getAdapterPosition()];
        }

        public void setChecked(boolean isChecked) {
            checked[getAdapterPosition()] = isChecked;
            showState(getAdapterPosition(), isChecked);
        }

        private void showState(int position, boolean isChecked) {
            icon.setImageResource(isChecked ? checkedImageResources[position] : imageResources[position]);
        }
    }
}
