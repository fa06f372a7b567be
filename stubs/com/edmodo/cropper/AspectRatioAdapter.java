// Stand-in for the cropper's aspect-ratio list adapter, which the served cropper 1.0.1 AAR does not
// hold: free and a few fixed ratios; a tap picks one.
package com.edmodo.cropper;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

public class AspectRatioAdapter extends RecyclerView.Adapter<AspectRatioAdapter.Holder> {

    /** Told which ratio was picked. */
    public interface Listener {
        void onRatioSelected(Item item);
    }

    /** One ratio: aspectRatioX by aspectRatioY when fixed, any shape otherwise. */
    public static final class Item {

        private final String label;
        private final int x;
        private final int y;
        private final boolean fixed;

        Item(String label, int x, int y, boolean fixed) {
            this.label = label;
            this.x = x;
            this.y = y;
            this.fixed = fixed;
        }

        public int getAspectRatioX() {
            return x;
        }

        public int getAspectRatioY() {
            return y;
        }

        public boolean isFixed() {
            return fixed;
        }
    }

    public static final class Holder extends RecyclerView.ViewHolder {
        Holder(TextView view) {
            super(view);
        }
    }

    private final List<Item> items = Arrays.asList(
            new Item("自由", 1, 1, false),
            new Item("1:1", 1, 1, true),
            new Item("3:4", 3, 4, true),
            new Item("4:3", 4, 3, true),
            new Item("9:16", 9, 16, true),
            new Item("16:9", 16, 9, true));

    private int selected;
    private int selectedColor = Color.BLACK;
    private Listener listener;

    /** Colour of the picked item's label. */
    public void setSelectedColor(int color) {
        selectedColor = color;
        notifyDataSetChanged();
    }

    public void setOnRatioSelectedListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        float density = parent.getResources().getDisplayMetrics().density;
        TextView view = new TextView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int h = (int) (16 * density);
        int v = (int) (10 * density);
        view.setPadding(h, v, h, v);
        final Holder holder = new Holder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                int position = holder.getBindingAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                int previous = selected;
                selected = position;
                notifyItemChanged(previous);
                notifyItemChanged(position);
                if (listener != null) {
                    listener.onRatioSelected(items.get(position));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        TextView view = (TextView) holder.itemView;
        view.setText(items.get(position).label);
        view.setTextColor(position == selected ? selectedColor : Color.GRAY);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
