package com.alnolia.anime.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alnolia.anime.app.KankanApplication;
import com.alnolia.anime.image.ImageLoader;
import com.alnolia.anime.widget.ErrorView;

/**
 * Base of the app's fragments. emptyView exists from onCreate on, so a subclass can hang it under
 * its list in onCreateView; when the list shows it, the OnEmptyListener is told, and its refresh
 * button calls onRefresh.
 */
public class BaseFragment extends Fragment {

    /**
     * Told when the empty view comes into sight, which is when a tab's list has nothing to show.
     */
    public static interface OnEmptyListener {
        public void onEmpty(boolean visible);
    }

    protected ErrorView emptyView;

    private OnEmptyListener emptyListener;

    private ImageLoader imageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Options items added by subclasses (FeedbackFragment) show only with this set.
        setHasOptionsMenu(true);
        // Made once per fragment, so it outlives each view of the pager page.
        emptyView = new EmptyView(getActivity());
        emptyView.setOnRefreshListener(new ErrorView.RefreshListener() {
            @Override
            public void onRefresh() {
                // Qualified because RefreshListener has its own onRefresh; an unqualified call
                // would call itself.
                BaseFragment.this.onRefresh();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view is made again when the pager comes back to this page, and the empty view is
        // then added to the new list's parent.
        if (emptyView != null && emptyView.getParent() instanceof ViewGroup) {
            ((ViewGroup) emptyView.getParent()).removeView(emptyView);
        }
    }

    public void setOnEmptyListener(OnEmptyListener listener) {
        this.emptyListener = listener;
    }

    /**
     * Called by the empty view's refresh button; subclasses load their data again.
     */
    protected void onRefresh() {
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            // Made on first use, one per fragment, over the application's shared image cache.
            imageLoader = new ImageLoader(KankanApplication.instance.getImageCache());
        }
        return imageLoader;
    }

    public View findView(int id) {
        View view = getView();
        // Null before onCreateView and after onDestroyView.
        return view != null ? view.findViewById(id) : null;
    }

    public void setTitle(CharSequence title) {
        // The activity is null once detached, and a late callback then does nothing.
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    public void setTitle(int resId) {
        if (getActivity() != null) {
            getActivity().setTitle(resId);
        }
    }

    public void showToast(String text, int duration) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), text, duration).show();
        }
    }

    public void showToast(int resId, int duration) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), resId, duration).show();
        }
    }

    public int getColor(int resId) {
        // The fragment must be attached; getResources throws otherwise.
        return getResources().getColor(resId);
    }

    public Drawable getDrawable(int resId) {
        return getResources().getDrawable(resId);
    }

    public void finish() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * The hosting screen, or null once this fragment is detached.
     */
    public BaseActivity getHostActivity() {
        FragmentActivity activity = getActivity();
        // Also null when the host is not a BaseActivity.
        return activity instanceof BaseActivity ? (BaseActivity) activity : null;
    }

    /**
     * Opens another fragment in this screen; the back key returns here.
     */
    public void startFragment(Class<? extends Fragment> fragmentClass, Bundle args) {
        BaseActivity activity = getHostActivity();
        // Does nothing while detached.
        if (activity != null) {
            activity.startFragment(fragmentClass, args);
        }
    }

    /**
     * Tells the listener each time it comes into sight: shown by its list and attached to the
     * window. A list fills its empty view before the listener is set, so the attach counts too.
     */
    private class EmptyView extends ErrorView {
        /**
         * The last reported state. It is reset on detach, so attaching again reports again.
         */
        private boolean shown;

        EmptyView(Context context) {
            super(context);
        }

        @Override
        public void setVisibility(int visibility) {
            super.setVisibility(visibility);
            report();
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            report();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Cleared without a call: the listener only ever hears onEmpty(true).
            shown = false;
        }

        private void report() {
            // The window token is null while detached.
            boolean nowShown = getVisibility() == View.VISIBLE && getWindowToken() != null;
            if (nowShown != shown) {
                shown = nowShown;
                // shown changes even with no listener, so a listener set later hears only the next
                // appearance.
                if (shown && emptyListener != null) {
                    emptyListener.onEmpty(true);
                }
            }
        }
    }
}
