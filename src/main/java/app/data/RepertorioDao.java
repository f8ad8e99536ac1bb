/*
 * Reads and writes rows of the repertorio table through the Database obtained from
 * DatabaseProvider, mapping the id and name columns into Repertorio objects. The lookups by id or
 * by name return null when no row matches, and exists is built on the name lookup. delete removes
 * a repertório's repertorio_musica entries before its own row, while renumberMusicas hands off to
 * RepertorioMusicaDao to rewrite the positions of its entries. Failures inside the query and
 * update methods are rethrown wrapped in a new Exception.
 */
package app.data;

import app.db.Database;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import app.model.Repertorio;
import app.model.RepertorioMusica;

import java.util.ArrayList;
import java.util.List;

public class RepertorioDao {

    /**
     * db comes from DatabaseProvider for the given context. context is kept so that
     * renumberMusicas can build a RepertorioMusicaDao on the same context.
     */
    protected Database db;
    protected Context  context;

    public RepertorioDao( Context context ) {
        this.db = DatabaseProvider.getDatabase( context );
        this.context = context;
    }

    public void delete( Repertorio repertorio ) throws Exception {
        try {
            // The entries are removed before the repertório row itself, so no repertorio_musica
            // row is left pointing at an id that no longer exists.
            String sql = "delete from repertorio_musica where repe_cd_repertorio = " + repertorio.getId();
            db.executeUpdate( sql );

            sql = "delete from repertorio where repe_cd_repertorio = " + repertorio.getId();
            db.executeUpdate( sql );
        } catch ( Exception e ) {
            throw new Exception( e );
        }
    }

    /**
     * The match ignores case through findByName, so asking for "rock" finds an existing "ROCK".
     */
    public boolean exists( String name ) throws Exception {
        return findByName( name ) != null;
    }

    /**
     * Localizar repertório pelo ID.
     */
    public Repertorio findById( Integer id ) throws Exception {
        Cursor c = null;

        try {
            c = db.query(
                    "repertorio",
                    new String[] { "repe_cd_repertorio", "repe_nm_repertorio" },
                    "repe_cd_repertorio = ?",
                    new String[] { id.toString() },
                    null,
                    null,
                    null,
                    null
            );

            // A false moveToFirst means no row has that id. Otherwise only the first row is
            // mapped.
            if ( c.moveToFirst() == false ) {
                return null;
            } else {
                return new Repertorio( c.getInt( 0 ), c.getString( 1 ) );
            }
        } catch ( Exception e ) {
            throw new Exception( e );
        } finally {
            // The finally block closes the cursor on both return paths and when the query throws.
            if ( ( c != null ) && ( c.isClosed() == false ) ) {
                c.close();
            }
        }
    }

    /**
     * Localizar repertório pelo nome, sem diferenciar maiúsculas e minúsculas.
     */
    public Repertorio findByName( String name ) throws Exception {
        Cursor c = null;

        try {
            // UPPER is applied to both the column and the parameter, which makes the comparison
            // ignore case. If several names differ only in case, only the first row returned is
            // used.
            c = db.query(
                    "repertorio",
                    new String[] { "repe_cd_repertorio", "repe_nm_repertorio" },
                    "UPPER(repe_nm_repertorio) = UPPER(?)",
                    new String[] { name },
                    null,
                    null,
                    null,
                    null
            );

            if ( c.moveToFirst() == false ) {
                return null;
            } else {
                return new Repertorio( c.getInt( 0 ), c.getString( 1 ) );
            }
        } catch ( Exception e ) {
            throw new Exception( e );
        } finally {
            if ( ( c != null ) && ( c.isClosed() == false ) ) {
                c.close();
            }
        }
    }

    /**
     * Returns an empty list, not null, when the table has no rows. The rows are ordered by
     * repe_nm_repertorio.
     */
    public List<Repertorio> listAll() throws Exception {
        List<Repertorio> list = null;
        Cursor c = null;

        try {
            list = new ArrayList<Repertorio>();

            c = db.query(
                    "repertorio",
                    new String[] { "repe_cd_repertorio", "repe_nm_repertorio" },
                    null,
                    null,
                    null,
                    null,
                    "repe_nm_repertorio",
                    null
            );

            if( c != null && c.getCount() > 0 ) {
                c.moveToFirst();

                while( !c.isAfterLast() ) {
                    list.add(
                            new Repertorio( c.getInt( 0 ), c.getString( 1 ) )
                    );
                    c.moveToNext();
                }
            }
        } catch ( Exception e ) {
            throw new Exception(e );
        } finally {
            if ( c != null && c.isClosed() == false ) {
                c.close();
            }
        }

        return list;
    }

    /**
     * listByRepertorio yields the entries ordered by remu_vl_ordem, so writing each entry's list
     * index keeps their relative order and closes the gaps. Orders 0, 2, 5 become 0, 1, 2. Every
     * entry is written back with updateOrder, including those whose order does not change.
     */
    public void renumberMusicas( Repertorio repertorio ) throws Exception {
        try {
            RepertorioMusicaDao remuDao = new RepertorioMusicaDao( context );
            List<RepertorioMusica> list = remuDao.listByRepertorio( repertorio );
            
            for( int i = 0; i < list.size(); i++ ) {
                RepertorioMusica remu = list.get( i );
                remu.setOrder( i );
                remuDao.updateOrder( remu );
            }
        } catch ( Exception e ) {
            throw new Exception( e );
        }
    }
    
    public void insert( Repertorio repertorio ) throws Exception {
        try {
            ContentValues cv = new ContentValues();

            cv.put( "repe_nm_repertorio", repertorio.getName() );

            this.db.insert( "repertorio", cv );
            // The generated id is read back and stored on the object, so the caller can use it at
            // once, for example to add entries.
            repertorio.setId( this.db.getLastInsertId( "repertorio", "repe_cd_repertorio" ) );
        } catch ( Exception e ) {
            throw new Exception( e );
        }
    }

    /**
     * Only the name is written. The row is matched by id, and when no row has that id nothing
     * changes.
     */
    public void update( Repertorio repertorio ) throws Exception {
        try {
            ContentValues cv = new ContentValues();

            cv.put( "repe_nm_repertorio", repertorio.getName() );

            this.db.update(
                    "repertorio",
                    cv,
                    "repe_cd_repertorio = ?",
                    new String[] { String.valueOf( repertorio.getId() ) }
            );
        } catch ( Exception e ) {
            throw new Exception( e );
        }
    }
}
