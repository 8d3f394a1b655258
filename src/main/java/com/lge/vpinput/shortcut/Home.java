/*
 * Queries the package manager once for every MAIN/LAUNCHER activity and shows them in a grid, with
 * labels and icons redrawn at app icon size by getIcon. A tap on an app, or the Home and Remove
 * handlers, sets RESULT_OK with an Intent that carries only extras and then finishes; the caller
 * tells the choices apart by which extra is present.
 */
package com.lge.vpinput.shortcut;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.lge.vpinput.R;

import java.util.List;

/**
 * Shortcut picker. Returns "package" and "activity" for a launcher app, "home" for Home and
 * "cancel" to empty the slot; Back leaves RESULT_CANCELED.
 */
public class Home extends Activity {

	private List<ResolveInfo> mApps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		final PackageManager pm = getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The list is read once here and shared by the adapter and the click listener, which index
		// it by the same positions.
		mApps = pm.queryIntentActivities(mainIntent, 0);

		GridView grid = findViewById(R.id.all_apps);
		// The empty view takes the grid's place when no launcher activity is found.
		grid.setEmptyView(findViewById(android.R.id.empty));
		grid.setAdapter(new ArrayAdapter<ResolveInfo>(this, R.layout.application, R.id.label, mApps) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView inflates R.layout.application and fills R.id.label with the
				// ResolveInfo's toString; both the text and the top icon are replaced right after.
				TextView label = (TextView) super.getView(position, convertView, parent);
				ResolveInfo info = getItem(position);
				label.setText(info.loadLabel(pm));
				label.setCompoundDrawablesWithIntrinsicBounds(null,
						getIcon(Home.this, info.loadIcon(pm)), null, null);
				return label;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions match mApps because the adapter was built over the same list.
				ResolveInfo info = mApps.get(position);
				Intent data = new Intent();
				data.putExtra("package", info.activityInfo.applicationInfo.packageName);
				data.putExtra("activity", info.activityInfo.name);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	/**
	 * Public and taking a View, the signature a layout onClick attribute needs; onRemove is the
	 * same.
	 */
	public void onHome(View view) {
		finishWith("home");
	}

	public void onRemove(View view) {
		finishWith("cancel");
	}

	/**
	 * The key itself carries the choice and its value is always true; Remove, for example, yields
	 * an Intent with cancel set to true and no package extra.
	 */
	private void finishWith(String extra) {
		setResult(RESULT_OK, new Intent().putExtra(extra, true));
		finish();
	}

	/**
	 * Draws the drawable at the launcher's icon size into a new ARGB_8888 bitmap.
	 */
	public static BitmapDrawable getIcon(Context context, Drawable drawable) {
		// Icons of any source size are scaled into a square of app_icon_size pixels, for example a
		// 192-pixel drawable drawn into a 48-pixel bitmap when that dimension is 48.
		int size = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		// setBounds changes the passed drawable itself, so it keeps these bounds afterwards.
		drawable.setBounds(0, 0, size, size);
		drawable.draw(new Canvas(bitmap));
		return new BitmapDrawable(context.getResources(), bitmap);
	}
}
