package uk.co.calreno.letyano.lib;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import uk.co.calreno.letyano.R;

/**
 * Base of the screens whose toolbar shows getToolbarTitle() in text_toolbar_title. Up finishes
 * the screen unless the subclass handles it.
 */
public abstract class ToolbarNamedActivity extends AppCompatActivity {

	public abstract String getToolbarTitle();

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the subclass's onCreate, which sets the toolbar and what the title is built from.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((TextView) findViewById(R.id.text_toolbar_title)).setText(getToolbarTitle());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
