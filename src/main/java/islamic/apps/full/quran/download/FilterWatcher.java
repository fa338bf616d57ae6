package islamic.apps.full.quran.download;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Filterable;

/**
 * Filters a list as the user types in its search field.
 */
class FilterWatcher implements TextWatcher {
    private final Filterable list;

    FilterWatcher(Filterable list) {
        this.list = list;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        list.getFilter().filter(s);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
