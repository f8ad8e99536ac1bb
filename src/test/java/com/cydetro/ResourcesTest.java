/*
 * Checks that every resource in src/main/res/layout and src/main/res/menu inflates with the app's
 * theme under Robolectric. It also checks that the list popup menu keeps the item order the
 * adapters rely on. The file names listed on disk are turned into resource ids by name through
 * getIdentifier. Layouts whose view classes cannot be loaded are skipped.
 */
package com.cydetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's layouts and menus inflate with the app's theme (a plain Application: only resources are tried). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    /**
     * Layouts that name view classes which are not all in the build yet, with those classes. Each
     * layout joins the test as soon as its classes are in the build.
     */
    private static final Map<String, String> WAITING_FOR_CLASS = Map.of(
            "item_ad_native", "com.google.android.ads.nativetemplates.TemplateView",
            "item_ad_native_maior", "com.google.android.ads.nativetemplates.TemplateView",
            "layout_dicionario", "com.google.android.ads.nativetemplates.TemplateView",
            "layout_dicionario_dinamico", "com.google.android.ads.nativetemplates.TemplateView",
            "layout_download", "com.google.android.ads.nativetemplates.TemplateView",
            "layout_pesquisar_ad", "com.google.android.ads.nativetemplates.TemplateView",
            "dialog_salvar_arquivo", "com.altadex.AltaDexView com.rengwuxian.materialedittext.MaterialEditText",
            "list_vantagem", "com.gardetix.modelo.CustomTextViewVantagem",
            "layout_visualizador", "com.gardetix.modelo.GestureScrollView");

    /**
     * The theme wrapper lets theme attributes in the layouts resolve. Without it, views that read
     * AppTheme attributes would fail to inflate.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void everyLayoutInflates() {
        for (String name : names("layout")) {
            // A layout is skipped only while at least one of its classes cannot be loaded. For
            // example, dialog_salvar_arquivo needs both of its classes before it is inflated.
            if (WAITING_FOR_CLASS.containsKey(name) && !inBuild(WAITING_FOR_CLASS.get(name))) {
                continue;
            }
            int id = context.getResources().getIdentifier(name, "layout", context.getPackageName());
            // The view is inflated against a FrameLayout parent so that its layout params resolve,
            // without attaching it. The layout name is the failure message.
            assertNotNull(name, LayoutInflater.from(context).inflate(id, new FrameLayout(context), false));
        }
    }

    @Test
    public void everyMenuInflates() {
        for (String name : names("menu")) {
            MenuBuilder menu = new MenuBuilder(context);
            new SupportMenuInflater(context).inflate(context.getResources().getIdentifier(name, "menu", context.getPackageName()), menu);
            // Every menu file must yield at least one item once inflated into a MenuBuilder.
            assertTrue(name, menu.size() > 0);
        }
        // the list adapters show the popup's items by index
        MenuBuilder popup = new MenuBuilder(context);
        new SupportMenuInflater(context).inflate(R.menu.menu_list_popup, popup);
        int[] order = {R.id.menu_favoritos, R.id.menu_atualizar_musicas, R.id.menu_excluir_favorito, R.id.menu_excluir,
                R.id.menu_baixar_musica, R.id.menu_baixar_todas, R.id.menu_editar_cifra, R.id.menu_compartilhar,
                R.id.menu_renomear, R.id.menu_favoritar_artista, R.id.menu_alterar_genero, R.id.menu_exibir_artista,
                R.id.menu_ordenar_musicas, R.id.menu_ordenar_artistas_musicas};
        // The count is checked first, so an added or removed item fails here before the index loop
        // runs.
        assertEquals(order.length, popup.size());
        for (int i = 0; i < order.length; i++) {
            // The index i is the failure message, so a mismatch names the position that moved.
            assertEquals(i, order[i], popup.getItem(i).getItemId());
        }
    }

    /**
     * Lists the file names of a resource folder with .xml removed. The path is relative to the
     * working directory, so the tests must run from the module's root.
     */
    private static List<String> names(String folder) {
        List<String> names = new ArrayList<>();
        for (String file : new File("src/main/res/" + folder).list()) {
            names.add(file.replace(".xml", ""));
        }
        return names;
    }

    /**
     * Takes one or more class names separated by spaces. It returns true only if every one of them
     * loads; the first missing class makes it return false.
     */
    private static boolean inBuild(String classNames) {
        try {
            for (String className : classNames.split(" ")) {
                Class.forName(className);
            }
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
