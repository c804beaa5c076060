/*
 * One test seeds the signed-in account's orders through the product API and marks some of them
 * paid. It then opens the history screen and reads its two lists and its total. Paid rentals are
 * counted and the unpaid one is left out. Tapping a rental row starts the details screen for that
 * title.
 */
package com.ralvivo.pad.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;
import com.tellato.xmedia.acpi.APIXMediaProduct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import testing.AppState;
import testing.Screens;

public class TransactionHistoryActivityTest extends PurchaseScreens {

    /** P12: paid subscriptions, paid rentals (not the unpaid one) with their total; a rental opens its title (V3). */
    @Test
    public void p12_subscriptionsRentalsAndTotal() {
        AppState.signInNew(SERVER);
        APIXMediaProduct api = new APIXMediaProduct();
        // The premium subscription is paid, so it should appear in the purchased-products list.
        SERVER.server().markPaid(api.purchase("premium", "", "", "ralvivo", "").orderId);
        SERVER.server().markPaid(api.purchase("rent-48h", "s1", "vod", "ralvivo", "").orderId);
        // This first m1 rental is never marked paid. The next line orders m1 again and pays that
        // order, so m1 appears only once.
        api.purchase("rent-48h", "m1", "vod", "ralvivo", "");
        SERVER.server().markPaid(api.purchase("rent-48h", "m1", "vod", "ralvivo", "").orderId);
        TransactionHistoryActivity activity = Robolectric.buildActivity(TransactionHistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TransactionHistoryActivity.class)).setup().get();
        Screens.settle();
        View root = activity.getWindow().getDecorView();
        assertEquals("[Premium, 19,900 MNT]", Screens.texts(row(root, R.id.purchased_product_list, 0)).subList(0, 2).toString());
        // There are two paid rentals (s1 and the second m1), so the list holds two rows. The
        // unpaid m1 order adds none.
        assertEquals(2, ((RecyclerView) root.findViewById(R.id.all_product_list)).getAdapter().getItemCount());
        assertEquals("[City Lights, 3,500 MNT]", Screens.texts(row(root, R.id.all_product_list, 0)).subList(0, 2).toString());
        // The total is 2 × 3,500 = 7,000 from the paid rentals alone. The 19,900 subscription is
        // not included.
        assertEquals("7,000MNT", text(root, R.id.total_amount));
        // Row 0 shows City Lights, the s1 rental, so its tap must open details with contentId
        // "s1".
        tapRow(root, R.id.all_product_list, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VodDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("s1", next.getStringExtra("contentId"));
    }
}
