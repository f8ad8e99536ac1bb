/*
 * Manages repertorio_musica rows, each of which links a repertório to a song at a position held in
 * remu_vl_ordem. Most reads fetch only remu_cd_codigo and then call findById, which loads the full
 * row and resolves the repertório and the song through RepertorioDao and MusicaDao, so a list of n
 * entries costs further queries for each entry. New entries are appended after getMaxOrder unless
 * they carry their own order. deleteByMusica calls RepertorioDao.renumberMusicas to keep positions
 * contiguous from 0 after removals. The two sorted listings reorder the positional list in memory
 * by name and never touch the stored orders.
 */
package app.data;

import app.db.Database;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import app.model.Repertorio;
import app.model.RepertorioMusica;
import app.model.Song;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class RepertorioMusicaDao {

    protected Database            db;
    protected Context             context;

    /**
     * In this class only updateOrder uses the logger, to record a failure before rethrowing it.
     */
    protected static final Logger LOG   = Logger.getLogger( RepertorioMusicaDao.class );
    
    public RepertorioMusicaDao( Context context ) {
        this.db = DatabaseProvider.getDatabase( context );
        this.context = context;
    }

    /**
     * Unlike deleteByMusica, this method does not renumber. Removing the entry at order 1 from 0,
     * 1, 2 leaves 0, 2.
     */
    public void delete( RepertorioMusica repertorioMusica ) throws Exception {
        try {
            String sql = "delete from repertorio_musica where remu_cd_codigo = " + repertorioMusica.getId();
            db.executeUpdate( sql );
        } catch ( Exception e ) {
            throw new Exception( e );
        }
    }

    /**
     * Remover a música de todos os repertórios e preservar a numeração.
     * 
     * @param musicaId
     * @throws Exception
     */
    public void deleteByMusica( Integer musicaId ) throws Exception {
        Cursor c = null;
        List<Repertorio> list;
        
        try {
            // The affected repertórios are collected before the delete, because once the rows are
            // gone nothing links them to the song any more.
            c = db.query(
                    "repertorio_musica",
                    new String[] { "repe_cd_repertorio" },
                    "musi_cd_musica = ?",
                    new String[] { musicaId.toString() },
                    null,
                    null,
                    null,
                    null
            );
            
            list = new ArrayList<Repertorio>();
            
            // When no row references the song, nothing is deleted and nothing is renumbered.
            if ( c != null && c.getCount() > 0 ) {
                RepertorioDao repertorioDao = new RepertorioDao( context );
                c.moveToFirst();

                while ( !c.isAfterLast() ) {
                    list.add( repertorioDao.findById( c.getInt( 0 ) ));
                    c.moveToNext();
                }
                
                String sql = "delete from repertorio_musica where musi_cd_musica = " + musicaId;
                db.executeUpdate( sql );
                
                // fixar numeração dos repertórios
                repertorioDao = new RepertorioDao( context );
                // Deleting leaves gaps in remu_vl_ordem. Renumbering each affected repertório
                // restores orders 0..n-1. A repertório
                // holding the song twice appears twice in this list and is renumbered twice, with
                // the same result.
                for( Repertorio rep: list ) {
                    repertorioDao.renumberMusicas( rep );
                }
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
     * Checar se música existe em algum repertório.
     */
    public boolean existsMusica( Song musica ) throws Exception {
        Cursor c = null;

        try {
            // count(*) always yields one row. The method returns true when the song sits in at
            // least one repertório.
            String sql = "select count(*) from repertorio_musica where musi_cd_musica = " + musica.getId();

            c = db.executeQuery( sql );

            if ( c.moveToFirst() == false ) {
                return false;
            } else {
                if( c.getInt( 0 ) > 0 ) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch ( Exception e ) {
            throw new Exception( e );
        } finally {
            if ( ( c != null ) && ( c.isClosed() == false ) ) {
                c.close();
            }
        }
    }

    public boolean exists( RepertorioMusica repertorioMusica ) throws Exception {
        Cursor c = null;

        try {
            // Checks the repertório and song pair whatever its order, so it shows whether that
            // song is already in that repertório.
            String sql = "select count(*) from repertorio_musica where repe_cd_repertorio = " + repertorioMusica.getRepertorio().getId()
                    + " and musi_cd_musica = " + repertorioMusica.getSong().getId();

            c = db.executeQuery( sql );

            if ( c.moveToFirst() == false ) {
                return false;
            } else {
                if( c.getInt( 0 ) > 0 ) {
                    return true;
                } else {
                    return false;
                }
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
     * This gives the same count as countOfRepertorio, returned as an Integer.
     */
    public Integer sizeOfRepertorio( Repertorio repertorio ) throws Exception {
        Cursor c = null;

        try {
            String sql = "select count(*) from repertorio_musica where repe_cd_repertorio = " + repertorio.getId();

            c = db.executeQuery( sql );

            if ( c.moveToFirst() == false ) {
                return 0;
            } else {
                return c.getInt( 0 );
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
     * The highest remu_vl_ordem of the repertório, or -1 when it is empty, so that the next song
     * goes at this value + 1.
     */
    public Integer getMaxOrder( Repertorio repertorio ) throws Exception {
        Cursor c = null;

        try {
            // max over no rows is NULL, so ifnull turns that into -1. The method has no catch, so
            // its exceptions reach the caller without being wrapped, unlike the other methods
            // here.
            c = db.rawQuery( "select ifnull(max(remu_vl_ordem), -1) from repertorio_musica where repe_cd_repertorio = ?",
                    new String[] { repertorio.getId().toString() } );
            c.moveToFirst();
            return c.getInt( 0 );
        } finally {
            if ( ( c != null ) && ( c.isClosed() == false ) ) {
                c.close();
            }
        }
    }

    public RepertorioMusica findFirstByRepertorio( Repertorio repertorio ) throws Exception {
        Cursor c = null;

        try {
            // Picks the entry with the lowest remu_vl_ordem. It returns null when the repertório
            // is empty, and otherwise loads the full entry through findById with a second query.
            String sql = "select remu_cd_codigo from repertorio_musica where repe_cd_repertorio = " + repertorio.getId()
                    + " order by remu_vl_ordem limit 1";
            c = db.executeQuery( sql );

            if ( c.moveToFirst() == false ) {
                return null;
            } else {
                return findById( c.getInt( 0 ) );
            }
        } catch ( Exception e ) {
            throw new Exception( e );
        } finally {
            if ( ( c != null ) && ( c.isClosed() == false ) ) {
                c.close();
            }
        }
    }
    
    public int countOfRepertorio( Repertorio repertorio ) throws Exception {
        Cursor c = null;

        try {
            String sql = "select count(*) from repertorio_musica where repe_cd_repertorio = " + repertorio.getId();

            c = db.executeQuery( sql );

            // Returns 0 when no row comes back, otherwise the count as a primitive int.
            if ( c.moveToFirst() == false ) {
                return 0;
            } else {
                return c.getInt( 0 );
            }
        } catch ( Exception e ) {
            throw new Exception( e );
        } finally {
            if ( ( c != null ) && ( c.isClosed() == false ) ) {
                c.close();
            }
        }
    }

    public RepertorioMusica findById( Integer id ) throws Exception {
        Cursor c = null;

        try {
            // The projection fixes the column indexes used below: 0 is the entry id, 1 the
            // repertório, 2 the song and 3 the order.
            c = db.query(
                    "repertorio_musica",
                    new String[] { "remu_cd_codigo", "repe_cd_repertorio", "musi_cd_musica", "remu_vl_ordem" },
                    "remu_cd_codigo = ?",
                    new String[] { id.toString() },
                    null,
                    null,
                    null,
                    null
            );

            MusicaDao musicaDao = new MusicaDao( context );

            if ( c.moveToFirst() == false ) {
                return null;
            } else {
                // The repertório and the song are each loaded by their own DAO, so one entry needs
                // three queries. The method returns null when the id is not found.
                RepertorioDao repertorioDao = new RepertorioDao( context );

                return new RepertorioMusica(
                        c.getInt( 0 ),
                        repertorioDao.findById( c.getInt( 1 ) ),
                        musicaDao.findById( c.getInt( 2 ) ),
                        c.getInt( 3 )
                );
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
     * Selecionar os repertórios de uma música.
     * 
     * @param musicaId
     * @return a lista, ou null se a música não estiver em nenhum repertório
     * @throws Exception
     */
    public List<RepertorioMusica> listByMusica( Integer musicaId ) throws Exception {
        Cursor c = null;
        List<RepertorioMusica> list = null;
        
        try {
            // No orderBy is given, so the entries come back in whatever order the database returns
            // them. Each id is then resolved through findById.
            c = db.queryDistinct(
                    true,
                    "repertorio_musica",
                    new String[] { "remu_cd_codigo" },
                    "musi_cd_musica = ?",
                    new String[] { musicaId.toString() },
                    null,
                    null,
                    null,
                    null
            );

            if( c != null && c.getCount() > 0 ) {
                list = new ArrayList<RepertorioMusica>();
                
                c.moveToFirst();

                while( !c.isAfterLast() ) {
                    list.add(
                            findById( c.getInt( 0 ) )
                    );
                    c.moveToNext();
                }
            }
        } catch ( Exception e ) {
            throw new Exception( e );
        } finally {
            if ( ( c != null ) && ( c.isClosed() == false ) ) {
                c.close();
            }
        }

        return list;
    }
    
    /**
     * Returns an empty list, not null, when the repertório has no entries, unlike listByMusica.
     * The remu_vl_ordem ordering is what renumberMusicas and both sorted listings start from.
     */
    public List<RepertorioMusica> listByRepertorio( Repertorio repertorio ) throws Exception {
        Cursor c = null;
        List<RepertorioMusica> list = null;

        try {
            list = new ArrayList<RepertorioMusica>();

            c = db.query(
                    "repertorio_musica",
                    new String[] { "remu_cd_codigo" },
                    "repe_cd_repertorio = ?",
                    new String[] { repertorio.getId().toString() },
                    null,
                    null,
                    "remu_vl_ordem",
                    null
            );

            if ( c != null && c.getCount() > 0 ) {
                c.moveToFirst();

                while ( !c.isAfterLast() ) {
                    list.add( findById( c.getInt( 0 ) ) );
                    c.moveToNext();
                }
            }
        } catch ( Exception e ) {
            throw new Exception( e );
        } finally {
            if ( ( c != null ) && ( c.isClosed() == false ) ) {
                c.close();
            }
        }

        return list;
    }

    /**
     * Listar os repertórios ordenados na forma:
     * - banda em ordem alfabética,
     * - musica em ordem alfabética. 
     */

    public List<RepertorioMusica> listSortedByRepertorio( Repertorio repertorio ) throws Exception {
        try {
            List<RepertorioMusica> list = listByRepertorio( repertorio );
            List<RepertorioMusica> listSorted = new ArrayList<RepertorioMusica>();
            
            if( list.size() == 0 ) {
                return listSorted;
            }
            
            // This is an insertion sort over the positional list. Worked example with (band/song)
            // entries B/y, A/z, B/x: the list becomes [B/y], then A goes in front of B to give
            // [A/z, B/y], then B/x passes A/z, matches the band of B/y and goes in front of it,
            // giving [A/z, B/x, B/y]. Entries with the same band and the same song name keep their
            // positional order, because an entry is only inserted in front of one that is strictly
            // greater.
            for( RepertorioMusica remu: list ) {
                String nomeMusica = remu.getSong().getName();
                String nomeBanda  = remu.getSong().getArtist().getName();
                
                boolean inserted = false;
                // Each entry is placed in front of the first listed one whose band sorts after its
                // own, ignoring case. When the bands match, it goes in front of the first of that
                // band's songs whose name sorts after its own. Entries not placed in the loop go at
                // the end.
                for( int i = 0; !inserted && i < listSorted.size(); i++ ) {
                    String nomeMusicaListed = listSorted.get( i ).getSong().getName();
                    String nomeBandaListed  = listSorted.get( i ).getSong().getArtist().getName();
                    
                    if( nomeBanda.toUpperCase().compareTo( nomeBandaListed.toUpperCase() ) < 0 ) {
                        listSorted.add( i, remu );
                        inserted = true;
                    } else if( nomeBanda.equalsIgnoreCase( nomeBandaListed ) ) {
                        if( nomeMusica.toUpperCase().compareTo( nomeMusicaListed.toUpperCase() ) < 0 ) {
                            listSorted.add( i, remu );
                            inserted = true;
                        }
                    }
                }
                
                if( !inserted ) {
                    listSorted.add( remu );
                }
            }

            return listSorted;
        } catch( Exception e ) {
            throw new Exception ( e );
        }
    }

    /**
     * Listar os repertórios ordenados na forma:
     * - musica em ordem alfabética. 
     */
    public List<RepertorioMusica> listSortedByMusica( Repertorio repertorio ) throws Exception {
        try {
            List<RepertorioMusica> list = listByRepertorio( repertorio );
            List<RepertorioMusica> listSorted = new ArrayList<RepertorioMusica>();
            
            if( list.size() == 0 ) {
                return listSorted;
            }
            
            // Same insertion as listSortedByRepertorio, but on the song name only. With names b,
            // a, B the list becomes [b], then [a, b], and B is not less than either, so it is
            // appended to give [a, b, B]. Names that are equal ignoring case keep their positional
            // order.
            for( RepertorioMusica remu: list ) {
                String nomeMusica = remu.getSong().getName();
                
                boolean inserted = false;
                for( int i = 0; !inserted && i < listSorted.size(); i++ ) {
                    String nomeMusicaListed = listSorted.get( i ).getSong().getName();

                    if( nomeMusica.toUpperCase().compareTo( nomeMusicaListed.toUpperCase() ) < 0 ) {
                        listSorted.add( i, remu );
                        inserted = true;
                    }
                }
                
                if( !inserted ) {
                    listSorted.add( remu );
                }
            }

            return listSorted;
        } catch( Exception e ) {
            throw new Exception ( e );
        }
    }
    
    public void insert( RepertorioMusica repertorioMusica ) throws Exception {
        try {
            ContentValues cv = new ContentValues();

            cv.put( "repe_cd_repertorio", repertorioMusica.getRepertorio().getId() );
            cv.put( "musi_cd_musica", repertorioMusica.getSong().getId() );
            // Without an explicit order the entry is appended after the highest order, so with
            // orders 0, 1, 3 the new row gets 4.
            cv.put( "remu_vl_ordem", repertorioMusica.getOrder() != null ? repertorioMusica.getOrder() : getMaxOrder( repertorioMusica.getRepertorio() ) + 1 );

            this.db.insert( "repertorio_musica", cv );
            // The generated id is stored back on the object, which lets updateOrder and delete
            // address this row later.
            repertorioMusica.setId( this.db.getLastInsertId( "repertorio_musica", "remu_cd_codigo" ) );
        } catch ( Exception e ) {
            throw new Exception( e );
        }
    }

    /**
     * Writes the order and the song id of the row matched by entry id, leaving its repertório
     * unchanged. A failure is logged through LOG and then rethrown wrapped.
     */
    public void updateOrder( RepertorioMusica repertorioMusica ) throws Exception {
        try {
            ContentValues cv = new ContentValues();

            cv.put( "remu_vl_ordem", repertorioMusica.getOrder() );
            cv.put( "musi_cd_musica", repertorioMusica.getSong().getId() );

            this.db.update(
                    "repertorio_musica",
                    cv,
                    "remu_cd_codigo = ?",
                    new String[] { repertorioMusica.getId().toString() }
            );
        } catch ( Exception e ) {
            LOG.error( e.getMessage(), e );
            throw new Exception( e );
        }
    }
}
