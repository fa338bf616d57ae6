package islamic.apps.full.quran.download;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import islamic.apps.full.mp3.quran.offline.quran.reading.R;

/**
 * Starts the app as Android would (ApplicationMain, then the launcher QuranActivity) with
 * {@link Host} doing the host's part, and prints what the first screen shows. Run it with
 * mvn -B -q test -Dtest=AppStart (it is not in the default test set).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        ActivityController<QuranActivity> controller = Robolectric.buildActivity(QuranActivity.class).setup();
        host.pump();
        QuranActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.list);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter) list.getAdapter();
        StringBuilder screen = new StringBuilder(activity.getTitle() + "\n");
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            screen.append(row(holder.itemView)).append('\n');
        }
        View bar = activity.findViewById(R.id.player_bar);
        screen.append(String.format("player bar: %s  %s / %s  [%s]%n", text(bar, R.id.sura_plaing_name),
                text(bar, R.id.start_time), text(bar, R.id.end_time), icon(bar.findViewById(R.id.play))));
        System.out.print(screen);
        controller.pause().stop().destroy();
        host.close();
    }

    static String row(View row) {
        boolean highlighted = ((ColorDrawable) row.getBackground()).getColor() != 0;
        return String.format("%s%3s  %-16s %-10s [%s]", highlighted ? ">" : " ", text(row, R.id.txtReference),
                text(row, R.id.surah_name), text(row, R.id.surah_name_arabic), icon(row.findViewById(R.id.playButton)));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String icon(ImageView view) {
        return view.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
