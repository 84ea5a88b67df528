package nz.co.norrivio.paymypark.occupancy;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * One car park lot on the occupancy map: its position, how many bays are free and how many it has.
 * The renderer turns these into the marker bitmap and the "vacant/bays" title.
 */
public class CustomMarker implements ClusterItem {

    /**
     * Free bays as reported by the server; it can be negative, so the renderer clamps it to 0.
     */
    public final int vacancyLabel;
    public final int bayCount;
    private final LatLng position;

    public CustomMarker(int vacant, int bayCount, double lat, double lon) {
        this.vacancyLabel = vacant;
        this.bayCount = bayCount;
        this.position = new LatLng(lat, lon);
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    /**
     * The renderer sets the marker title itself, so the item has none of its own.
     */
    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }
}
