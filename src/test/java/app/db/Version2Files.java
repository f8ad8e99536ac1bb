/*
 * Writes the version-2 fixture with plain SQLite calls: two database files in the given directory,
 * each created, filled and closed before any test reads it. Rows are linked by id: artist 1, song
 * 10 and its sheet 10 in the old base; artist 5 and song 50 in the extras, which favourites and
 * the setlist entry point to.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;

import app.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The files that version 2 left in the data directory: the old song base main.2000.<package>.obb
 * and the user's extras.obb (names stored shifted, sheets as zips holding cifra.txt). The old base
 * has Ana Lua's "Modinha"; the extras hold Zé da Viola's "Moda do Rio", a favourite artist (Ana
 * Lua, of the old base), a favourite song (Moda do Rio) and the setlist "Festa" with that song.
 */
public final class Version2Files {

	/**
	 * File names are appended to dir directly, so it must end with a separator. The create
	 * statements have no "if not exists", so writing twice into the same directory throws.
	 */
	public static void write(String dir) throws Exception {
		SQLiteDatabase songBase = SQLiteDatabase.openOrCreateDatabase(dir + "main.2000.com.cydetro.obb", null);
		songBase.execSQL("create table artista (arti_cd_artista integer primary key, arti_nm_artista text, arti_bl_download integer)");
		songBase.execSQL("create table musica (musi_cd_musica integer primary key, musi_nm_musica text, arti_cd_artista integer, musi_bl_download integer)");
		songBase.execSQL("create table musica_cifra (musi_cd_musica integer, muci_bb_cifra blob)");
		// Names go in as bound arguments, already shifted, which also avoids quoting.
		songBase.execSQL("insert into artista values (1, ?, 1)", new Object[] {AppUtils.shiftCharsForward("Ana Lua")});
		songBase.execSQL("insert into musica values (10, ?, 1, 1)", new Object[] {AppUtils.shiftCharsForward("Modinha")});
		songBase.execSQL("insert into musica_cifra values (10, ?)", new Object[] {sheet("<b>C</b>  <b>G</b>\nModinha antiga\n")});
		// Closed so the app's own helpers open the finished file.
		songBase.close();

		SQLiteDatabase extras = SQLiteDatabase.openOrCreateDatabase(dir + "extras.obb", null);
		extras.execSQL("create table artista_extra (arti_cd_artista integer primary key, arti_nm_artista text, arti_vl_tipo integer default (0))");
		extras.execSQL("create table musica_extra (musi_cd_musica integer primary key, arti_cd_artista numeric, musi_nm_musica text, musi_vl_tipo integer default (0))");
		extras.execSQL("create table musica_cifra_extra (musi_cd_musica integer not null, muci_bb_cifra blob not null)");
		extras.execSQL("create table favorito_artista (faar_cd_favorito integer primary key, arti_cd_artista integer, faar_vl_tipo_base integer not null)");
		extras.execSQL("create table favorito_musica (famu_cd_favorito integer primary key, arti_cd_artista integer, musi_cd_musica integer, famu_vl_tipo_base integer not null)");
		extras.execSQL("create table repertorio (repe_cd_repertorio integer primary key autoincrement, repe_nm_repertorio text not null unique)");
		extras.execSQL("create table repertorio_musica (remu_cd_codigo integer primary key autoincrement, repe_cd_repertorio integer not null, "
				+ "musi_cd_musica integer not null, remu_vl_tipo_base integer not null, remu_vl_ordem integer not null)");
		extras.execSQL("create table visualizador (musi_cd_musica integer not null, visu_vl_tipo_base integer not null, visu_vl_rolagem integer default (16), "
				+ "visu_vl_tamanho_fonte integer, visu_vl_mp3 text, visu_vl_anotacao text)");
		extras.execSQL("insert into artista_extra values (5, ?, 1)", new Object[] {AppUtils.shiftCharsForward("Zé da Viola")});
		// Type value 3; the tests read it back as salva.
		extras.execSQL("insert into musica_extra values (50, 5, ?, 3)", new Object[] {AppUtils.shiftCharsForward("Moda do Rio")});
		extras.execSQL("insert into musica_cifra_extra values (50, ?)", new Object[] {sheet("<b>D</b>\nDesce o rio\n")});
		// Favourite artist 7 points to artist 1 with base type 0, the artist of the old base.
		extras.execSQL("insert into favorito_artista values (7, 1, 0)");
		// Favourite song 8 is song 50 of artist 5, with base type 1 for the extras.
		extras.execSQL("insert into favorito_musica values (8, 5, 50, 1)");
		extras.execSQL("insert into repertorio values (1, 'Festa')");
		// Setlist 1 holds song 50 from the extras (base type 1) at order 0.
		extras.execSQL("insert into repertorio_musica values (1, 1, 50, 1, 0)");
		extras.close();
	}

	/**
	 * Closing the zip in try-with-resources writes its directory before the bytes are taken;
	 * reading them inside the block would give an incomplete archive.
	 */
	private static byte[] sheet(String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// A single UTF-8 entry named cifra.txt, the name the readers look for.
			zip.putNextEntry(new ZipEntry("cifra.txt"));
			zip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}
}
