/*
 * Renumbers the songs of a repertorio so that their positions run 0, 1, 2 and so on, keeping their
 * current relative order. It subclasses RepertorioDao and uses RepertorioRepository for the reads
 * and writes.
 */
package app.dao;

import android.content.Context;

import app.data.RepertorioDao;
import app.model.SetlistSong;
import app.model.Repertorio;

import java.util.List;

public class RepertorioOrderer extends RepertorioDao {
    public RepertorioOrderer(Context context) {
        super(context);
        
        // db and context are inherited fields, set here after the super constructor runs.
        this.db = DatabaseHelper.getDatabase(context);
        this.context = context;
    }

    @Override
    public void renumberMusicas(Repertorio bean) {
        try {
            RepertorioRepository dao = new RepertorioRepository(context);
            
            List<SetlistSong> listaMusicas = dao.listByRepertorio(bean);
            
            for(int i = 0; i < listaMusicas.size(); i++) {
                SetlistSong item = listaMusicas.get(i);
                // The list arrives sorted by remu_vl_ordem, so the gaps close without reordering.
                // Example: stored positions 0, 2 and 5 become 0, 1 and 2.
                item.setOrder(i);
                
                dao.update(item);
            }
        } catch(Exception e) {
            // The wrapped exception leaves this method unchecked, so the override needs no throws
            // clause.
            throw sneakyThrow(new Exception(e));
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
