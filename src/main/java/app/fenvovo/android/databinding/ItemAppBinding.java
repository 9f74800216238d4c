/*
 * Turns an inflated item_app tree, whose root is a MaterialCardView, into typed fields for its
 * parts. The inflate methods follow the same steps as the other bindings: inflate without
 * attaching, add to the parent if asked, then bind. bind looks up eight children by id and stops
 * at the first one missing. The card field is not looked up at all; it is the root itself.
 */
package app.fenvovo.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.fenvovo.android.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * View binding for the item_app layout.
 */
public final class ItemAppBinding implements ViewBinding {
    /**
     * Points to the same object as card, once through the private field and once through the
     * public one.
     */
    private final MaterialCardView rootView;

    public final MaterialButton action;
    public final MaterialButton cancel;
    /**
     * Filled from the cast root in bind, not from an id lookup, so card == getRoot() for every
     * binding.
     */
    public final MaterialCardView card;
    public final TextView message;
    public final TextView name;
    public final LinearProgressIndicator progress;
    public final TextView status;
    public final TextView summary;
    public final TextView tile;

    private ItemAppBinding(
            MaterialCardView rootView,
            MaterialButton action,
            MaterialButton cancel,
            MaterialCardView card,
            TextView message,
            TextView name,
            LinearProgressIndicator progress,
            TextView status,
            TextView summary,
            TextView tile) {
        this.rootView = rootView;
        this.action = action;
        this.cancel = cancel;
        this.card = card;
        this.message = message;
        this.name = name;
        this.progress = progress;
        this.status = status;
        this.summary = summary;
        this.tile = tile;
    }

    @Override
    public MaterialCardView getRoot() {
        return rootView;
    }

    public static ItemAppBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attach true with a null parent makes addView throw NullPointerException. Inflation itself
     * never attaches, so that bind receives the item view and not the parent.
     */
    public static ItemAppBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        View root = inflater.inflate(R.layout.item_app, parent, false);
        if (attach) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Order of lookups: action, cancel, message, name, progress, status, summary, tile. id tracks
     * the current one, so if action is found and cancel is not, the error names cancel.
     */
    public static ItemAppBinding bind(View rootView) {
        int id = R.id.action;
        MaterialButton action = ViewBindings.findChildViewById(rootView, id);
        if (action != null) {
            id = R.id.cancel;
            MaterialButton cancel = ViewBindings.findChildViewById(rootView, id);
            if (cancel != null) {
                // This cast runs after action and cancel are found but before the remaining
                // lookups. A root that is not a MaterialCardView throws ClassCastException here,
                // unless an earlier lookup has already failed.
                MaterialCardView card = (MaterialCardView) rootView;
                id = R.id.message;
                TextView message = ViewBindings.findChildViewById(rootView, id);
                if (message != null) {
                    id = R.id.name;
                    TextView name = ViewBindings.findChildViewById(rootView, id);
                    if (name != null) {
                        id = R.id.progress;
                        LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
                        if (progress != null) {
                            id = R.id.status;
                            TextView status = ViewBindings.findChildViewById(rootView, id);
                            if (status != null) {
                                id = R.id.summary;
                                TextView summary = ViewBindings.findChildViewById(rootView, id);
                                if (summary != null) {
                                    id = R.id.tile;
                                    TextView tile = ViewBindings.findChildViewById(rootView, id);
                                    if (tile != null) {
                                        return new ItemAppBinding(
                                                (MaterialCardView) rootView,
                                                action,
                                                cancel,
                                                card,
                                                message,
                                                name,
                                                progress,
                                                status,
                                                summary,
                                                tile);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only after a failed lookup. The message carries the full resource name of the
        // first view that was not found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
