/*
 * Lists the catalogue sets marked hidden through the preference flags hide_0 to hide_99, labelling
 * each with the "set" string plus its number. Choosing one clears that set's flag and rebuilds the
 * list. The preference is enabled only while at least one set is hidden.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.dorvifen.R;

import java.util.ArrayList;

public class CatalogListPreference extends ListPreference {

	public CatalogListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		
	}
	
	public CatalogListPreference(Context context) {
		super(context);
		init();
	}
	
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return 0;
    }

    /**
     * Left empty, so no persisted or default value is applied when the preference is created.
     */
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
    }
	
	private void init(){
		// Without a running Game instance the entries are never set.
		if (Game.Instance != null) {
			SharedPreferences prefs = Game.Instance.getPreferences(Context.MODE_PRIVATE);
			ArrayList<String> entries = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();

			for (int i = 0; i < 100; i++){
				if (prefs.getBoolean("hide_" + i, false)){
					entries.add(Game.r.getString(R.string.set) +i);
					values.add(i + "");
				}
			}
			if (entries.size() > 0){
				CharSequence[] aEntries = new CharSequence[entries.size()];
				CharSequence[] aValues = new CharSequence[values.size()];
				for (int i = 0; i < entries.size(); i++){
					aEntries[i] = entries.get(i);
					aValues[i] = values.get(i);
				}
				this.setEntries(aEntries);
				this.setEntryValues(aValues);
				this.setEnabled(true);
			}	else{
				this.setEnabled(false);
			}
		}
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult){
		super.onDialogClosed(positiveResult);
		// The chosen set's flag is cleared, then init runs again so that set drops out of the
		// list. If no hidden sets remain, the preference is disabled.
		if (positiveResult && this.getValue() != null){
			SharedPreferences prefs = Game.Instance.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("hide_" + this.getValue(), false);
			editor.commit();
			init();
		}
	}
}
