/*
 * Wraps an inflated fragment_hub view tree in an object with one final, typed field per child
 * view, twelve in all, plus the root LinearLayout. The inflate methods build the tree, never
 * letting the inflater attach it, optionally add it to the parent themselves, and then hand the
 * root to bind. bind finds each child by id in a fixed order and stops with an exception at the
 * first one that is absent, so no binding ever exists with a null field. The fields are never
 * reassigned, so a binding belongs to one view tree, and a freshly inflated tree needs a new
 * binding.
 */
package app.fenvovo.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.fenvovo.android.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * View binding for the fragment_hub layout.
 */
public final class FragmentHubBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot, already typed as LinearLayout, so callers need no
     * cast.
     */
    private final LinearLayout rootView;

    /**
     * Each public field holds the view that bind found under the root with the matching id. None
     * is null, because bind throws instead of constructing when a lookup fails.
     */
    public final RecyclerView list;
    public final TextView notice;
    public final SwitchMaterial notifySwitch;
    public final MaterialButton selfAction;
    public final MaterialButton selfCancel;
    public final TextView selfMessage;
    public final LinearProgressIndicator selfProgress;
    public final TextView selfStatus;
    public final TextView selfTitle;
    public final MaterialCardView selfUpdate;
    public final SwipeRefreshLayout swipe;
    public final TextView title;

    /**
     * Private, so bind is the only way in, and bind passes only views it has already checked for
     * null.
     */
    private FragmentHubBinding(
            LinearLayout root,
            RecyclerView list,
            TextView notice,
            SwitchMaterial notifySwitch,
            MaterialButton selfAction,
            MaterialButton selfCancel,
            TextView selfMessage,
            LinearProgressIndicator selfProgress,
            TextView selfStatus,
            TextView selfTitle,
            MaterialCardView selfUpdate,
            SwipeRefreshLayout swipe,
            TextView title) {
        this.rootView = root;
        this.list = list;
        this.notice = notice;
        this.notifySwitch = notifySwitch;
        this.selfAction = selfAction;
        this.selfCancel = selfCancel;
        this.selfMessage = selfMessage;
        this.selfProgress = selfProgress;
        this.selfStatus = selfStatus;
        this.selfTitle = selfTitle;
        this.selfUpdate = selfUpdate;
        this.swipe = swipe;
        this.title = title;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Passing a null parent means the root's layout attributes have no parent to build layout
     * params from. Use the three-argument form when the target container is known.
     */
    public static FragmentHubBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * With attach true, parent must not be null, or addView throws NullPointerException.
     */
    public static FragmentHubBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        // attachToRoot is always false here, because with true the inflater returns the parent
        // instead of the inflated view, and bind would then search the wrong tree. Attaching is
        // done by hand below.
        View root = inflater.inflate(R.layout.fragment_hub, parent, false);
        if (attach) {
            parent.addView(root);
        }
        // bind runs after the optional addView, so a missing child is reported only after the root
        // is already inside parent.
        return bind(root);
    }

    /**
     * The lookups run in this order: list, notice, notify_switch, self_action, self_cancel,
     * self_message, self_progress, self_status, self_title, self_update, swipe, title. Any null
     * skips all the remaining nested checks.
     */
    public static FragmentHubBinding bind(View rootView) {
        // id is updated before every lookup, so when one fails it still holds the id that failed.
        // For example, if list and notice are found but notify_switch is not, the throw below
        // reports notify_switch.
        int id = R.id.list;
        RecyclerView list = ViewBindings.findChildViewById(rootView, id);
        if (list != null) {
            id = R.id.notice;
            TextView notice = ViewBindings.findChildViewById(rootView, id);
            if (notice != null) {
                id = R.id.notify_switch;
                SwitchMaterial notifySwitch = ViewBindings.findChildViewById(rootView, id);
                if (notifySwitch != null) {
                    id = R.id.self_action;
                    MaterialButton selfAction = ViewBindings.findChildViewById(rootView, id);
                    if (selfAction != null) {
                        id = R.id.self_cancel;
                        MaterialButton selfCancel = ViewBindings.findChildViewById(rootView, id);
                        if (selfCancel != null) {
                            id = R.id.self_message;
                            TextView selfMessage = ViewBindings.findChildViewById(rootView, id);
                            if (selfMessage != null) {
                                id = R.id.self_progress;
                                LinearProgressIndicator selfProgress = ViewBindings.findChildViewById(rootView, id);
                                if (selfProgress != null) {
                                    id = R.id.self_status;
                                    TextView selfStatus = ViewBindings.findChildViewById(rootView, id);
                                    if (selfStatus != null) {
                                        id = R.id.self_title;
                                        TextView selfTitle = ViewBindings.findChildViewById(rootView, id);
                                        if (selfTitle != null) {
                                            id = R.id.self_update;
                                            MaterialCardView selfUpdate = ViewBindings.findChildViewById(rootView, id);
                                            if (selfUpdate != null) {
                                                id = R.id.swipe;
                                                SwipeRefreshLayout swipe = ViewBindings.findChildViewById(rootView, id);
                                                if (swipe != null) {
                                                    id = R.id.title;
                                                    TextView title = ViewBindings.findChildViewById(rootView, id);
                                                    if (title != null) {
                                                        // The root is cast only after all twelve lookups
                                                        // succeed, so a root that is not a LinearLayout
                                                        // fails here with ClassCastException and not with
                                                        // the missing-view error.
                                                        return new FragmentHubBinding(
                                                                (LinearLayout) rootView,
                                                                list,
                                                                notice,
                                                                notifySwitch,
                                                                selfAction,
                                                                selfCancel,
                                                                selfMessage,
                                                                selfProgress,
                                                                selfStatus,
                                                                selfTitle,
                                                                selfUpdate,
                                                                swipe,
                                                                title);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only after a lookup returned null, with id still holding that lookup's id. The
        // message carries the full resource name, for example "Missing required view with ID:
        // app.fenvovo.android:id/notice".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
