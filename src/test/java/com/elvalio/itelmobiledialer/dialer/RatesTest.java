package com.elvalio.itelmobiledialer.dialer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CountryData;
import com.gcc_phone.tolklite.R;

import java.net.URL;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.BillingServer;

@RunWith(RobolectricTestRunner.class)
public class RatesTest {
	private BillingServer billing;

	@Before
	public void startBilling() throws Exception {
		// The stub listens on the port of the configured billingUrl and answers from
		// stubs/rates.txt.
		billing = new BillingServer(new URL(SIPProvider.getConfig().billingUrl).getPort(), "stubs/rates.txt");
		billing.start();
		// AsyncTasks then run on the calling thread, so a screen's rates load during setup.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopBilling() {
		billing.stop();
	}

	private IntentForResult tap(NewRateActivity rate, int position) {
		shadowOf(rate.countryList).performItemClick(position);
		return shadowOf(rate).getNextStartedActivityForResult();
	}

	private RateDetailsActivity details(Intent intent) {
		RateDetailsActivity details = Robolectric.buildActivity(RateDetailsActivity.class, intent).setup().get();
		// Drains the main looper so that posted results reach the lists before the asserts.
		shadowOf(getMainLooper()).idle();
		return details;
	}

	private static String cell(ListView list, int row, String column) {
		// Each row is a Map from column name to its text.
		return (String) ((Map) list.getAdapter().getItem(row)).get(column);
	}

	@Test
	public void searchFiltersCountriesAndTapOpensThatCountry() {
		NewRateActivity rate = Robolectric.buildActivity(NewRateActivity.class).setup().get();
		assertEquals(CountryData.countryNames.length, rate.countryList.getCount());

		rate.searchField.setText("unit");
		// Lowercase "unit" still finds "United Kingdom" at position 1, so the filter ignores case.
		assertEquals(3, rate.countryList.getCount());
		IntentForResult started = tap(rate, 1);

		assertEquals(1, started.requestCode);
		assertEquals(RateDetailsActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("United Kingdom", started.intent.getStringExtra("countryName"));
	}

	@Test
	public void detailsShowTheBillingRatesOrTheEmptyTexts() {
		Intent intent = new Intent().putExtra("countryName", "Sweden");
		RateDetailsActivity sweden = details(intent);
		assertEquals("Sweden", sweden.countryNameView.getText().toString());
		assertEquals(2, sweden.ratesList.getCount());
		assertEquals("0.09", cell(sweden.ratesList, 1, "rate"));
		assertEquals("Mobile top-up", cell(sweden.mtuRatesList, 0, "name"));
		assertEquals("0.06", cell(sweden.smsRatesList, 0, "rate"));
		assertEquals(View.GONE, sweden.mtuEmptyListText.getVisibility());

		// putExtra replaces the name on the same intent. Accents and '&' in the name must still
		// find that country.
		RateDetailsActivity saoTome = details(intent.putExtra("countryName", "São Tomé & Príncipe"));
		assertEquals("0.45", cell(saoTome.ratesList, 0, "rate"));

		// A name the stub has no rates for shows all three empty texts.
		RateDetailsActivity atlantis = details(intent.putExtra("countryName", "Atlantis"));
		assertEquals(View.VISIBLE, atlantis.emptyListText.getVisibility());
		assertEquals(View.VISIBLE, atlantis.mtuEmptyListText.getVisibility());
		assertEquals(View.VISIBLE, atlantis.smsEmptyListText.getVisibility());

		billing.stop();
		// With the stub stopped, the request fails: a toast reports it and the empty text stays
		// hidden.
		RateDetailsActivity unreachable = details(intent.putExtra("countryName", "Sweden"));
		assertEquals(View.GONE, unreachable.emptyListText.getVisibility());
		assertEquals(unreachable.getString(R.string.rates_unavailable), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void detailsTabSwitchesTheParentTab() {
		RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
		NewRateActivity rate = Robolectric.buildActivity(NewRateActivity.class).setup().get();
		IntentForResult started = tap(rate, 0);
		RateDetailsActivity details = details(started.intent);

		details.findViewById(R.id.tab_more).performClick();
		// The parent is set after the click. The result goes to rate, whose parent root owns the
		// tabs.
		shadowOf(rate).setParent(root);
		shadowOf(rate).receiveResult(started.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());

		assertEquals("more", root.getTabHost().getCurrentTabTag());

		// a tablet without a call log app
		shadowOf(root.getApplication()).checkActivities(true);
		details.findViewById(R.id.tab_history).performClick();
		shadowOf(rate).receiveResult(started.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
	}
}
