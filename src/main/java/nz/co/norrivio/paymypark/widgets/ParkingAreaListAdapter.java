package nz.co.norrivio.paymypark.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.models.ParkingAreaSummary;
import nz.co.norrivio.paymypark.utils.AppHelper;
import nz.co.norrivio.paymypark.utils.AreaHelper;

/**
 * Area picker rows for spinners and the area search field. The items are the area names, so a
 * picked suggestion fills the search field with the name and a spinner item reads back as the
 * name; each row is drawn as a tile in the area's own colours.
 */
public class ParkingAreaListAdapter extends ArrayAdapter<String> {

    private final int resource;
    private final List<ParkingAreaSummary> areas;

    /**
     * A null entry in the list (a "nothing chosen yet" placeholder) becomes an empty row.
     */
    public ParkingAreaListAdapter(Context context, int resource, List<ParkingAreaSummary> areas) {
        super(context, resource, toNames(areas));
        this.resource = resource;
        this.areas = areas;
    }

    private static List<String> toNames(List<ParkingAreaSummary> areas) {
        List<String> names = new ArrayList<>();
        for (ParkingAreaSummary area : areas) {
            names.add(area != null ? area.name : "");
        }
        return names;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindRow(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindRow(position, convertView, parent);
    }

    /**
     * Looks the area up by name rather than by position, because the search field's filter
     * renumbers the rows it shows.
     */
    private ParkingAreaSummary findArea(String name) {
        for (ParkingAreaSummary area : areas) {
            if (area != null && area.name.equals(name)) {
                return area;
            }
        }
        return null;
    }

    /**
     * Colours the tile like the selected-area tiles of the purchase screens: the background takes
     * the area colour (yellow when it has none) and the texts its font colour (black when none).
     * The large layout may lack the title or the tile, so each view is optional.
     */
    private View bindRow(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        String name = getItem(position);
        ParkingAreaSummary area = findArea(name);

        LinearLayout background = (LinearLayout) row.findViewById(R.id.ll_bg_area_list_item);
        if (background != null) {
            background.setBackgroundResource(R.drawable.parking_area_background);
            // mutate() keeps one row's colour from spreading to the other rows sharing the drawable.
            ((GradientDrawable) background.getBackground().mutate()).setColor(area != null ? AppHelper.getColour(area.backgroundColour, Color.YELLOW) : Color.TRANSPARENT);
        }
        int fontColour = area != null ? AppHelper.getColour(area.fontColour, Color.BLACK) : Color.BLACK;
        TextView title = (TextView) row.findViewById(R.id.tv_title);
        if (title != null) {
            title.setText(AreaHelper.getAreaTitleText(getContext(), "Parking Area"));
            title.setTextColor(fontColour);
        }
        TextView value = (TextView) row.findViewById(R.id.tv_value);
        value.setText(name);
        value.setTextColor(fontColour);
        return row;
    }
}
