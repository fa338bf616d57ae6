package islamic.apps.full.quran.download;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import islamic.apps.full.mp3.quran.offline.quran.reading.R;
import islamic.apps.full.quran.download.adapter.ReciterAdapter;

/**
 * Lists the reciters; a tap saves the choice and returns it to QuranActivity.
 */
public class ReciterActivity extends Activity {

    public View noResultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_list);
        noResultView = findViewById(R.id.no_result);
        ReciterAdapter adapter = new ReciterAdapter(this);
        ((RecyclerView) findViewById(R.id.list)).setAdapter(adapter);
        ((EditText) findViewById(R.id.search)).addTextChangedListener(new FilterWatcher(adapter));
    }
}
