/*
 * Builds the launcher activity through its whole lifecycle. It then prints the title and class
 * name and walks the visible view tree depth-first, printing one line per widget that shows
 * something.
 */
package com.pelnevex.apolo_taxi;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs the app from its launcher Inicio under Robolectric, with
 * the stand-ins of stubs/ set going, and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void iniciar() throws Exception {
        // Runs before buildActivity, so the activity's first lifecycle calls already see the
        // prepared environment.
        Entorno.preparar();
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        Entorno.idle();
        System.out.println("== " + inicio.getTitle() + " (" + inicio.getClass().getSimpleName() + ")");
        mostrar(inicio.getWindow().getDecorView());
    }

    /**
     * A hidden or gone view ends the walk for its whole subtree. The order of checks matters:
     * Spinner is tested before ViewGroup so its items aren't walked, and EditText before TextView
     * because it is one, so it prints as [hint: text]. A TextView with empty text prints nothing,
     * and buttons print their labels.
     */
    private static void mostrar(View vista) {
        if (vista.getVisibility() != View.VISIBLE) {
            return;
        }
        if (vista instanceof Spinner) {
            System.out.println("[" + ((Spinner) vista).getSelectedItem() + " ▾]");
        } else if (vista instanceof EditText) {
            System.out.println("[" + ((EditText) vista).getHint() + ": " + ((EditText) vista).getText() + "]");
        } else if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) {
            System.out.println(((TextView) vista).getText());
        } else if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                mostrar(((ViewGroup) vista).getChildAt(i));
            }
        }
    }
}
