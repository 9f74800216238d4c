/*
 * Binds item_header, whose root is itself a TextView. bind does no child lookup and only checks
 * and casts the root, so header and getRoot() return the same view.
 */
package app.fenvovo.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import app.fenvovo.android.R;

/**
 * View binding for the item_header layout.
 */
public final class ItemHeaderBinding implements ViewBinding {
    private final TextView rootView;
    public final TextView header;

    private ItemHeaderBinding(TextView rootView, TextView header) {
        this.rootView = rootView;
        this.header = header;
    }

    @Override
    public TextView getRoot() {
        return rootView;
    }

    public static ItemHeaderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemHeaderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        View root = inflater.inflate(R.layout.item_header, parent, false);
        if (attach) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemHeaderBinding bind(View rootView) {
        // Without this check, casting null would succeed and yield a binding whose fields are both
        // null.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // Throws ClassCastException if the root is not a TextView. The same object then fills both
        // constructor arguments.
        TextView tv = (TextView) rootView;
        return new ItemHeaderBinding((TextView) rootView, tv);
    }
}
