/*
 * Opens the stand for a magazine user and taps the fourth recommended row to reach
 * SubMagazineInfoActivity, then waits for its issue grid. It checks the first cell's price and
 * button texts. It then rebinds that cell with a two-part title and back to the original, to show
 * that a reused cell clears its subtitle. Clicking the download button must grow DownloadService's
 * queue by one task with product id 2001, and stopDownloads halts the queue afterwards.
 */
package com.obvirio.epaper.stand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvirio.epaper.activities.SubMagazineInfoActivity;
import com.obvirio.epaper.activities.ViewSubscribeHomeActivity;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.service.DownloadService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: the magazine's issues in a grid, each with its price or free; downloading a free one queues it. */
@RunWith(RobolectricTestRunner.class)
public class MagazineInfoTest {

    @After
    public void stopDownloads() {
        Stand.stopDownloads();
    }

    @Test
    public void issuesShowFreeAndDownloadQueuesTheIssue() {
        // The binders are registered before the stand opens, so the info screen can bind the
        // service when it is built.
        final DownloadService service = Stand.bindDownloadService();
        final ViewSubscribeHomeActivity stand = Stand.open("magazine-user");
        Stand.waitUntil("recommended", () -> StandTabTest.rows(stand) == 4);
        ((ListView) Stand.current(stand).findViewById(R.id.online_paper_list)).performItemClick(null, 3, 0);
        final SubMagazineInfoActivity info = Stand.started(SubMagazineInfoActivity.class);
        final GridView grid = (GridView) info.findViewById(R.id.z_mag_grid);
        Stand.waitUntil("issues", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        assertEquals("City Magazine", ((TextView) info.findViewById(R.id.paper_name)).getText().toString());

        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("价格：限时免费", ((TextView) cell.findViewById(R.id.mag_grid_item_price)).getText().toString());
        TextView button = (TextView) cell.findViewById(R.id.mag_grid_item_btn);
        assertEquals("下载", button.getText().toString());
        // a cell that showed a two-part title, reused for a title of one part, shows no subtitle
        LocalPaperInfo issue = (LocalPaperInfo) grid.getAdapter().getItem(0);
        String title = issue.getPaperTitle();
        issue.setPaperTitle("City|Spring");
        // Passing the same cell back in as convertView makes the adapter reuse it, which is the
        // case the subtitle check needs.
        grid.getAdapter().getView(0, cell, grid);
        assertEquals("Spring", ((TextView) cell.findViewById(R.id.mag_grid_item_subtitle)).getText().toString());
        issue.setPaperTitle(title);
        grid.getAdapter().getView(0, cell, grid);
        assertEquals("", ((TextView) cell.findViewById(R.id.mag_grid_item_subtitle)).getText().toString());

        // The queue may still be null before any task was added, which counts as zero.
        int before = service.getDownloadQueue() == null ? 0 : service.getDownloadQueue().size();
        button.performClick();
        Stand.waitUntil("queued", () -> service.getDownloadQueue() != null && service.getDownloadQueue().size() == before + 1);
        boolean found = false;
        for (Object task : service.getDownloadQueue()) {
            // Any queued task with product 2001 passes, since the queue may hold other tasks too.
            found |= "2001".equals(((DownloadXebPaperTask) task).getProductId());
        }
        assertTrue(found);
    }
}
