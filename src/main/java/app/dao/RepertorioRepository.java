/*
 * Maps SetlistSong objects to link-table rows through the Database from DatabaseHelper. loadItem
 * rebuilds one full object from its row id, and listByRepertorio, listByMusica and findFirst call
 * it once per matching row. insert appends after getMaxOrder when no position is given, and
 * deleteByMusica renumbers each affected repertorio through RepertorioOrderer. Most methods wrap
 * any failure in a new checked Exception with the original as cause. The two sorted lists
 * insertion-sort the position-ordered list in memory.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.gardetix.ApplicationCifrasOffline;
import com.cydetro.R;

import app.cifras.BaseType;
import app.data.MusicaDao;
import app.data.RepertorioDao;
import app.db.Database;
import app.model.SetlistSong;
import app.model.Repertorio;
import app.model.Song;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads and writes the repertorio_musica link table: one row per song in a repertorio, with the
 * song's source stored as an BaseType ordinal and its position in remu_vl_ordem.
 */
public class RepertorioRepository {

    /**
     * Only update logs through this logger.
     */
    protected static final Logger logger = Logger.getLogger(RepertorioRepository.class);

    /**
     * Passed on to the DAOs that deleteByMusica and loadItem create.
     */
    protected Context context;
    protected Database db;

    public RepertorioRepository(Context context) {
        this.db = DatabaseHelper.getDatabase(context);
        this.context = context;
    }

    /**
     * A song and its id are required, while the repertorio is read without a check. When the call
     * succeeds, the bean's id is replaced with the generated row key.
     */
    public void insert(SetlistSong bean) throws Exception {
        try {

            if(bean.getSong() == null) {
                throw new Exception(ApplicationCifrasOffline.getAppContext().getString(R.string.musica_null_repertorio));
            }

            if(bean.getSong().getId() == null) {
                throw new Exception(ApplicationCifrasOffline.getAppContext().getString(R.string.musica_null_repertorio));
            }

            ContentValues values = new ContentValues();
            values.put("repe_cd_repertorio", bean.getRepertorio().getId());
            values.put("musi_cd_musica", bean.getSong().getId());
            // The enum ordinal is stored, and loadItem maps it back with
            // AppUtils.getChordSourceFromOrdinal. Reordering BaseType constants would therefore
            // change how existing rows read back.
            values.put("remu_vl_tipo_base", bean.getType().ordinal());
            // A null ordem puts the song after those already linked. Example: 3 rows ordered 0, 1
            // and 2 give a highest ordem of 2, so the new row is 3 and last.
            values.put("remu_vl_ordem", (bean.getOrder() != null ?  bean.getOrder() : getMaxOrder(bean.getRepertorio()) + 1));
            db.insert("repertorio_musica", values);
            // The generated key is read back so that later update or delete calls on the same
            // object can find its row.
            bean.setId(db.getLastInsertId("repertorio_musica", "remu_cd_codigo"));
        } catch(Exception e) {
            // The validation exceptions above are wrapped too, so the caller sees them as the
            // cause.
            throw new Exception(e);
        }
    }

    /**
     * Rewrites the position, song and type of the row whose key is the bean's id. The repertorio
     * link is not changed, and the bean's id must be set.
     */
    public void update(SetlistSong bean) throws Exception {
        try {

            if(bean.getSong() == null) {
                throw new Exception(ApplicationCifrasOffline.getAppContext().getString(R.string.musica_null_repertorio));
            }

            if(bean.getSong().getId() == null) {
                throw new Exception(ApplicationCifrasOffline.getAppContext().getString(R.string.musica_null_repertorio));
            }


            ContentValues values = new ContentValues();
            values.put("remu_vl_ordem", bean.getOrder());
            values.put("musi_cd_musica", bean.getSong().getId());
            values.put("remu_vl_tipo_base", bean.getType().ordinal());
            db.update("repertorio_musica", values, "remu_cd_codigo = ?", new String[]{bean.getId().toString()});
        } catch(Exception e) {
            // Unlike the other methods, this one logs before wrapping.
            logger.error(e.getMessage(), e);
            throw new Exception(e);
        }
    }

    /**
     * Removes one row by key. The remaining rows keep their positions, so a gap can stay until
     * renumberMusicas runs.
     */
    public void delete(SetlistSong bean) throws Exception {
        try {
            String sql = "delete from repertorio_musica where remu_cd_codigo = " + bean.getId();

            db.executeUpdate(sql);
        } catch(Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Deletes every link of one song from one source, in all repertorios, and then renumbers each
     * repertorio that held it.
     */
    public void deleteByMusica(Integer musicId, BaseType chordSource) throws Exception {
        Cursor c = null;
        
        try {
            // The repertorio ids are collected before the delete, because afterwards the rows that
            // name them are gone.
            c = db.query("repertorio_musica", 
                                new String[]{"repe_cd_repertorio"}, 
                                "musi_cd_musica = ? and remu_vl_tipo_base = ?", 
                                new String[]{musicId.toString(), String.valueOf(chordSource.ordinal())}, 
                                null, null, null, null);
        
            //get repertorios
            List<Integer> repertorios = new ArrayList<Integer>();
        
            // With a null cursor, nothing is deleted or renumbered.
            if(c != null) {
                if(c.getCount() > 0) {
                    c.moveToFirst();
            
                    while(!c.isAfterLast()) {
                        repertorios.add(c.getInt(0));
                        c.moveToNext();
                    }
                }            
             
                String sql = "delete from repertorio_musica where musi_cd_musica = " + musicId + " and remu_vl_tipo_base = " + chordSource.ordinal();
                
                db.executeUpdate(sql);
                
                // If the song appeared twice in the same repertorio, that repertorio's id is
                // listed twice and renumbered twice, with the same result.
                RepertorioOrderer orderer = new RepertorioOrderer(context);
                
                for (Integer repertorioId : repertorios) {
                    Repertorio repertorio = orderer.findById(repertorioId);
                    orderer.renumberMusicas(repertorio);
                }
            }
        } catch(Exception e) {
            throw new Exception(e);
        } finally {
            // The cursor is closed even when the delete or the renumbering fails.
            if(c != null && !c.isClosed())
                c.close();
        }
    }

    /**
     * Returns null, not an empty list, when the song is in no repertorio.
     */
    public List<SetlistSong> listByMusica(Song bean, BaseType chordSource) throws Exception {
        List<SetlistSong> listaRepertorioMusica = null;
        Cursor c = null;
        
        try {
           
            c = db.queryDistinct(true,
                    "repertorio_musica", 
                    new String[]{"remu_cd_codigo"}, 
                    "musi_cd_musica = ? and remu_vl_tipo_base = ?", 
                    new String[]{bean.getId().toString(), String.valueOf(chordSource.ordinal())}, 
                    null, null, null, null); 
                
            if(c != null && c.getCount() > 0) {
                listaRepertorioMusica = new ArrayList<SetlistSong>();
            
                c.moveToFirst();
            
                while(!c.isAfterLast()) {
                    SetlistSong item = loadItem(c.getInt(0));
                    listaRepertorioMusica.add(item);
                    c.moveToNext();
                }
            }
            
        } catch(Exception e) {
            throw new Exception(e);
        } finally {
            if(c != null && !c.isClosed()) {
                c.close();
            }
        }
        
        return listaRepertorioMusica;
    }

    /**
     * True when at least one row links this repertorio, song and source type.
     */
    public boolean exists(SetlistSong bean) throws Exception {
        Cursor c = null;
        
        try {
            
            String sql = "select count(*) from repertorio_musica where repe_cd_repertorio = " + bean.getRepertorio().getId() + " and musi_cd_musica = " + bean.getSong().getId() + " and remu_vl_tipo_base = " + bean.getType().ordinal();
            c = db.executeQuery(sql);
            
            if(c.moveToFirst()) {
                if(c.getInt(0) > 0) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch(Exception e) {
            throw new Exception(e);
        } finally {
            if(c != null && !c.isClosed())
                c.close();
        }
        
        // Reached only if the count query yields no row.
        return false;
    }

    /**
     * Counts every link row of the repertorio, of any source type.
     */
    public Integer countByRepertorio(Repertorio bean) throws Exception {
        String sql = "";
        Cursor c = null;
        
        try {
            // The same query as countRepertorioMusicas, which returns a primitive int instead.
            sql = "select count(*) from repertorio_musica where repe_cd_repertorio = " + bean.getId();
            c = db.executeQuery(sql);
            
            if(c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch(Exception e) {
            throw new Exception(e);
        } finally {
            if(c != null && !c.isClosed())
                c.close();
        }
        
        return 0;
    }

    /**
     * The highest ordem in the repertorio, or -1 when it is empty, so that the next song goes at
     * this value + 1.
     */
    public Integer getMaxOrder(Repertorio bean) throws Exception {
        Cursor c = null;

        // Failures here are not wrapped and reach the caller as thrown.
        try {
            c = db.rawQuery("select ifnull(max(remu_vl_ordem), -1) from repertorio_musica where repe_cd_repertorio = ?",
                    new String[] { bean.getId().toString() });
            // An aggregate query without grouping returns one row even for an empty repertorio, so
            // the move is not checked.
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            if(c != null && !c.isClosed())
                c.close();
        }
    }

    /**
     * Returns the row with the lowest position, or null when the repertorio has no rows.
     */
    public SetlistSong findFirst(Repertorio bean) throws Exception {
        String sql = "";
        Cursor c = null;
        
        try {
            sql = "select remu_cd_codigo from repertorio_musica where repe_cd_repertorio = " + bean.getId() + " order by remu_vl_ordem limit 1";
            c = db.executeQuery(sql);
            
            if(c.moveToFirst()) {
                SetlistSong item = loadItem(c.getInt(0));
                return item;
            }
        } catch(Exception e) {
            throw new Exception(e);
        } finally {
            if(c != null && !c.isClosed())
                c.close();
        }
        
        return null;
    }

    public int countRepertorioMusicas(Repertorio repertorio) throws Exception {
        String sql = "";
        Cursor c = null;
        
        try {
            sql = "select count(*) from repertorio_musica where repe_cd_repertorio = " + repertorio.getId();
            c = db.executeQuery(sql);
            
            if(c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch(Exception e) {
            throw new Exception(e);
        } finally {
            if(c != null && !c.isClosed())
                c.close();
        }
        
        return 0;
    }

    /**
     * Rows come back ascending by remu_vl_ordem, and renumberMusicas depends on this order. The
     * result is empty, never null, when there are no rows.
     */
    public List<SetlistSong> listByRepertorio(Repertorio bean) throws Exception {
        List<SetlistSong> listaRepertorioMusica = new ArrayList<SetlistSong>();
        
        Cursor c = null;
        
        try {
            c = db.query("repertorio_musica", 
                         new String[]{"remu_cd_codigo"}, 
                         "repe_cd_repertorio = ?", 
                         new String[]{bean.getId().toString()}, 
                         null, null, "remu_vl_ordem", null); 
                
            if(c != null && c.getCount() > 0) {
                c.moveToFirst();
            
                while(!c.isAfterLast()) {
                    SetlistSong item = loadItem(c.getInt(0));
                    listaRepertorioMusica.add(item);
                    c.moveToNext();
                }
            }
            
        } catch(Exception e) {
            throw new Exception(e);
        } finally {
            if(c != null && !c.isClosed()) {
                c.close();
            }
        }
        
        return listaRepertorioMusica;
    }

    /**
     * Returns null when no row has this key. A row is turned into an object only when its type
     * maps to nativa or extra, and any other type gives null.
     */
    public SetlistSong loadItem(Integer codigo) throws Exception {
        SetlistSong bean = null;
        Cursor c = null;
        
        try {
            c = db.query("repertorio_musica", 
                         new String[]{"remu_cd_codigo", "repe_cd_repertorio", "musi_cd_musica", "remu_vl_tipo_base", "remu_vl_ordem"}, 
                         "remu_cd_codigo = ?", 
                         new String[]{codigo.toString()}, 
                         null, null, null, null);
            
            if(c.moveToFirst()) {                
                // A RepertorioOrderer serves here as the RepertorioDao that resolves the
                // repertorio id.
                RepertorioDao repertorioDao = new RepertorioOrderer(context);                
                
                if(AppUtils.getChordSourceFromOrdinal(c.getInt(3)) == BaseType.nativa) {
                    // Each source type reads the song id through its own DAO.
                    MusicaDao musicaDao = new MusicaDao(context);
                    
                    bean = new SetlistSong(c.getInt(0), 
                                         repertorioDao.findById(c.getInt(1)), 
                                         musicaDao.findById(c.getInt(2)),
                                         BaseType.nativa,
                                         c.getInt(4));
                } else if(AppUtils.getChordSourceFromOrdinal(c.getInt(3)) == BaseType.extra) {
                    MusicDao musicDao = new MusicDao(context);
                    
                    bean = new SetlistSong(c.getInt(0), 
                                         repertorioDao.findById(c.getInt(1)), 
                                         musicDao.findById(c.getInt(2)),
                                         BaseType.extra,
                                         c.getInt(4));
                }
                
                return bean;
            }
        } catch(Exception e) {
            throw new Exception(e);
        } finally {
            if(c != null && !c.isClosed())
                c.close();
        }
        
        return null;
    }

    /**
     * Each item is placed before the first already-placed item whose upper-cased title compares
     * greater, or else appended. Equal titles therefore keep their position order. Example: titles
     * b, A, c give [b], then [A, b] since A is less than B, then [A, b, c] by appending.
     */
    public List<SetlistSong> listSortedByTitle(Repertorio repertorio) throws Exception {
        try {
            List<SetlistSong> listaRepertorioInterno = listByRepertorio(repertorio);
            List<SetlistSong> listaRepertorioReordenado = new ArrayList<SetlistSong>();
            
            boolean inseriu;
            int cont;
            
            // Returns a new empty list rather than the one read.
            if(listaRepertorioInterno.size() == 0) {
                return listaRepertorioReordenado;
            }
            
            for(SetlistSong repertorioInterno : listaRepertorioInterno) {
                String titulo1 = repertorioInterno.getSong().getName();
                
                inseriu = false;
                cont = 0;
                
                // The loop ends as soon as the item is placed, so the increment after an insert
                // has no effect.
                while(!inseriu && cont < listaRepertorioReordenado.size()) {        
                    String titulo2 = listaRepertorioReordenado.get(cont).getSong().getName();
                    
                    // Upper-casing both titles makes the comparison ignore case.
                    if(AppUtils.compareAccentInsensitive(titulo1.toUpperCase(), titulo2.toUpperCase()) < 0) {
                        listaRepertorioReordenado.add(cont, repertorioInterno);
                        inseriu = true;
                    }
                    
                    cont++;
                }
                
                if(!inseriu) {
                    listaRepertorioReordenado.add(repertorioInterno);
                }
            }
            
            return listaRepertorioReordenado;
        } catch(Exception e) {
            throw new Exception(e);
        }
    }
    
    /**
     * The same insertion sort, keyed on artist name first and then title. Example: (X, b), (X, a),
     * (A, z) give [X b], then [X a, X b] since the artists tie and a is less than b, then [A z, X
     * a, X b] since A is less than X.
     */
    public List<SetlistSong> listSortedByArtistTitle(Repertorio repertorio) throws Exception {
        try {
            List<SetlistSong> listaRepertorioInterno = listByRepertorio(repertorio);
            List<SetlistSong> listaRepertorioReordenado = new ArrayList<SetlistSong>();
            
            boolean inseriu;
            int cont;
            
            if(listaRepertorioInterno.size() == 0) {
                return listaRepertorioReordenado;
            }
            
            for(SetlistSong repertorioInterno : listaRepertorioInterno) {
                String titulo1 = repertorioInterno.getSong().getName();
                String artista1 = repertorioInterno.getSong().getArtist().getName();
                
                inseriu = false;
                cont = 0;
                
                while(!inseriu && cont < listaRepertorioReordenado.size()) {        
                    String titulo2 = listaRepertorioReordenado.get(cont).getSong().getName();
                    String artista2 = listaRepertorioReordenado.get(cont).getSong().getArtist().getName();
                    
                    //has to put alphabetical order on artist first then song title
                    if(AppUtils.compareAccentInsensitive(artista1.toUpperCase(), artista2.toUpperCase()) < 0) {
                        listaRepertorioReordenado.add(cont, repertorioInterno);
                        inseriu = true;
                    } else if(AppUtils.compareAccentInsensitive(artista1.toUpperCase(), artista2.toUpperCase()) == 0) {
                        if(AppUtils.compareAccentInsensitive(titulo1.toUpperCase(), titulo2.toUpperCase()) < 0) {
                            listaRepertorioReordenado.add(cont, repertorioInterno);
                            inseriu = true;
                        }
                    }
                    
                    cont++;
                }
                
                // An item not less than any placed item goes last.
                if(!inseriu) {
                    listaRepertorioReordenado.add(repertorioInterno);
                }
            }
            
            return listaRepertorioReordenado;
        } catch(Exception e) {
            throw new Exception(e);
        }
    }
}
