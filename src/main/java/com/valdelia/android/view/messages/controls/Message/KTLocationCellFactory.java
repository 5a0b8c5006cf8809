/*
 * Renders location messages as text cells. isBindable leaves type detection to the library's
 * LocationCellFactory, and createCellHolder builds one styled TextView per cell with a location
 * icon. bindCellHolder fills that view from the first part's JSON each time a cell is reused. The
 * holder keeps only the TextView, so the text and the click target are cleared and set again on
 * every bind. The click listener captures the parsed latitude, longitude and label, so a tap opens
 * the point of the message the cell currently shows.
 */
package com.valdelia.android.view.messages.controls.Message;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.util.DebugLog;
import com.layer.atlas.messagetypes.AtlasCellFactory;
import com.layer.atlas.messagetypes.location.LocationCellFactory;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.MessagePart;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Shows a location message (KTLocationSender's "location/coordinate" JSON) as a bubble with a pin
 * and the place, or the coordinates when it has no place name. Tapping it opens the point in a
 * maps app.
 */
public class KTLocationCellFactory extends AtlasCellFactory<KTLocationCellFactory.CellHolder> {
    private static final String TAG = "KTLocationCellFactory";

    /**
     * Used to start the maps activity on tap; the NEW_TASK flag added there lets the start work
     * even when this is not an Activity context.
     */
    private final Context context;

    /** The cell draws no map picture, so nothing is loaded through picasso. */
    public KTLocationCellFactory(Context context, Picasso picasso) {
        this.context = context;
    }

    @Override
    public boolean isBindable(Message message) {
        // Which messages land here follows the library's rule, not the JSON keys this class reads.
        return LocationCellFactory.isType(message);
    }

    @Override
    public CellHolder createCellHolder(ViewGroup cellView, boolean isMe, LayoutInflater layoutInflater) {
        View cell = layoutInflater.inflate(com.layer.atlas.R.layout.atlas_cell_text, cellView, true);
        TextView text = (TextView) cell.findViewById(R.id.cell_text);
        // Autolinking is off so the place or coordinate text isn't turned into links that compete
        // with the cell's own click listener.
        text.setAutoLinkMask(0);
        text.setBackgroundResource(isMe ? R.drawable.atlas_message_item_cell_me : R.drawable.atlas_message_item_cell_them);
        text.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_mylocation, 0, 0, 0);
        // Without a style the layout's own bubble and text look remain. The bubble drawables must
        // be GradientDrawables or the cast fails, and mutate() gives this cell its own copy so
        // colouring one bubble doesn't recolour others.
        if (mMessageStyle != null) {
            ((GradientDrawable) text.getBackground().mutate()).setColor(isMe ? mMessageStyle.getMyBubbleColor() : mMessageStyle.getOtherBubbleColor());
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, isMe ? mMessageStyle.getMyTextSize() : mMessageStyle.getOtherTextSize());
            text.setTextColor(isMe ? mMessageStyle.getMyTextColor() : mMessageStyle.getOtherTextColor());
            text.setTypeface(isMe ? mMessageStyle.getMyTextTypeface() : mMessageStyle.getOtherTextTypeface(),
                    isMe ? mMessageStyle.getMyTextStyle() : mMessageStyle.getOtherTextStyle());
        }
        return new CellHolder(text);
    }

    @Override
    public void bindCellHolder(CellHolder cellHolder, Message message) {
        MessagePart part = message.getMessageParts().get(0);
        // Holders are recycled, so both are cleared first: a message whose part isn't ready, or
        // whose JSON fails, must not show the previous message's place or open its map.
        cellHolder.textView.setText(null);
        cellHolder.textView.setOnClickListener(null);
        // A part that isn't ready leaves the cell blank and untappable until it is bound again.
        if (!part.isContentReady()) return;
        try {
            // The part must be a UTF-8 JSON object with "lat" and "lon". If either is missing or
            // can't be read as a number, this throws and the cell stays blank.
            JSONObject location = new JSONObject(new String(part.getData(), StandardCharsets.UTF_8));
            final double lat = location.getDouble("lat");
            final double lon = location.getDouble("lon");
            String place = location.optString("location", "");
            // The label falls back to the place, which itself falls back to "":
            // {"lat":1,"lon":2,"location":"Depot"} gives the label "Depot".
            final String label = location.optString("label", place);
            // With no place name, the text is the coordinates at five decimals with a dot
            // separator, whatever the device locale: lat 40.7128, lon -74.006 shows "40.71280,
            // -74.00600".
            cellHolder.textView.setText(place.isEmpty() ? String.format(Locale.US, "%.5f, %.5f", lat, lon) : place);
            cellHolder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String point = lat + "," + lon;
                    // The point serves both as the map centre and as the query, with the label
                    // percent-encoded in parentheses:
                    // geo:40.7128,-74.006?q=40.7128,-74.006(Depot).
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point + "(" + Uri.encode(label) + ")"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        // With no app for geo URIs, the tap only logs.
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        DebugLog.e(TAG, "No maps app");
                    }
                }
            });
        } catch (JSONException e) {
            DebugLog.e(TAG, "Bad location message: " + e);
        }
    }

    public static class CellHolder extends AtlasCellFactory.CellHolder {
        final TextView textView;

        CellHolder(TextView textView) {
            this.textView = textView;
        }
    }
}
