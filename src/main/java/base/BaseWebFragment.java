package base;

import android.app.Fragment;
import android.view.View;
import android.widget.ProgressBar;

import io.reactivex.disposables.CompositeDisposable;

public class BaseWebFragment extends Fragment {

    /**
     * Disposed in onDestroy; anything added after that is disposed at once by CompositeDisposable.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    protected ProgressBar progress;

    public CompositeDisposable getDisposables() {
        return disposables;
    }

    /**
     * Shows or hides the progress indicator; before the view is made there is none to change.
     */
    public void setLoading(boolean loading, String url) {
        if (progress != null) {
            progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }
}
