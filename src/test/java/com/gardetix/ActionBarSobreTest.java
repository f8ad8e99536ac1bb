/*
 * Sets the light edition, builds the About screen and checks that it shows the edition's name and
 * the app's version.
 */
package com.gardetix;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import app.cifras.Edition;

import com.cydetro.R;
import com.gardetix.modelo.AppEdition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The About screen that the drawer opens shows the edition's name and the app's version. */
@RunWith(RobolectricTestRunner.class)
public class ActionBarSobreTest {

	@Test
	public void showsNameAndVersion() {
		// Set before setup, so the screen sees the light edition when it fills its views.
		AppEdition.getInstance2().setEdition(Edition.LIGHT);
		ActionBarSobre sobre = Robolectric.buildActivity(ActionBarSobre.class).setup().get();

		assertEquals("Cifras Offline Light", ((TextView) sobre.findViewById(R.id.textViewNomeApp)).getText().toString());
		assertEquals("Versão 3.1.0.19", ((TextView) sobre.findViewById(R.id.textViewVersao)).getText().toString());
	}
}
