/*
 * Supplies Places autocomplete predictions to a text field's dropdown. The filter runs on Filter's
 * worker thread and blocks for up to 60 seconds on a GeoDataApi request for the typed text. It
 * adds each prediction from the result buffer to a list and then releases the buffer.
 * publishResults then replaces the adapter's rows on the UI thread. Both the rows and the text
 * placed in the field after a pick come from the prediction's full text. With a null client,
 * filtering gives an empty list.
 */
package adaptador;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * List of Places predictions for an AutoCompleteTextView. Its filter asks
 * Places.GeoDataApi.getAutocompletePredictions for the typed text; each row shows a prediction's
 * full text, and getItem returns the prediction.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> {
    /**
     * Client the filter queries; when it is null, performFiltering returns no rows.
     */
    private GoogleApiClient mGoogleApiClient;

    public PlaceAutocompleteAdapter(Context context, GoogleApiClient googleApiClient) {
        // Starts with an empty, growable list so that clear and addAll in publishResults can
        // change it; the root of simple_list_item_1 is a TextView, which is why getView can cast
        // it.
        super(context, android.R.layout.simple_list_item_1, new ArrayList<AutocompletePrediction>());
        mGoogleApiClient = googleApiClient;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates or reuses the row and sets the item's toString, which the next
        // step replaces with the full text.
        TextView fila = (TextView) super.getView(position, convertView, parent);
        fila.setText(getItem(position).getFullText(null));
        return fila;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<AutocompletePrediction> predicciones = new ArrayList<>();
                if (constraint != null && mGoogleApiClient != null) {
                    // await blocks the filtering thread, which is not the UI thread, for at most
                    // 60 seconds; the null bounds and null filter put no area bias or type
                    // restriction on the query.
                    AutocompletePredictionBuffer buffer = Places.GeoDataApi.getAutocompletePredictions(mGoogleApiClient,
                            constraint.toString(), null, null).await(60, TimeUnit.SECONDS);
                    if (buffer.getStatus().isSuccess()) {
                        for (AutocompletePrediction prediccion : buffer) {
                            predicciones.add(prediccion);
                        }
                    }
                    // Released whether the status succeeded or not, so each query frees its
                    // buffer.
                    buffer.release();
                }
                results.values = predicciones;
                results.count = predicciones.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Clearing comes before the null check, so a null result empties the list instead
                // of keeping stale rows.
                clear();
                if (results != null && results.values != null) {
                    addAll((ArrayList<AutocompletePrediction>) results.values);
                }
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Without this, picking a row would put the prediction's toString into the field.
                return resultValue instanceof AutocompletePrediction
                        ? ((AutocompletePrediction) resultValue).getFullText(null) : super.convertResultToString(resultValue);
            }
        };
    }
}
